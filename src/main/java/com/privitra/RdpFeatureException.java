package com.privitra;

/**
 * Protocol exception subtype that takes only a message.
 */
public final class RdpFeatureException extends RdpProtocolException {

	public RdpFeatureException(String msg) {
		super(msg);
	}
}
