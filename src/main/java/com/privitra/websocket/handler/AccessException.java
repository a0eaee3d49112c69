package com.privitra.websocket.handler;

/**
 * A join, shadowing or control request that is not allowed.
 */
public class AccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public AccessException(String message) {
		super(message);
	}
}
