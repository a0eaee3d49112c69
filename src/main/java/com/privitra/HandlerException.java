package com.privitra;

/**
 * Thrown by an HTTP handler when it cannot answer the request.
 */
public class HandlerException extends Exception {
	private static final long serialVersionUID = 1L;

	public HandlerException(String message) {
		super(message);
	}
}
