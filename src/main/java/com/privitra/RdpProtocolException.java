package com.privitra;

/**
 * Base checked exception for protocol errors, with or without a message.
 */
public class RdpProtocolException extends Exception {

	public RdpProtocolException() {
	}

	public RdpProtocolException(String msg) {
		super(msg);
	}
}
