package com.privitra;

/**
 * A request that cannot be read as HTTP; the connection is refused.
 */
public class BadRequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadRequestException(String message) {
		super(message);
	}
}
