package com.privitra.gateway.client;

/**
 * All licensed connections are in use.
 */
public class MaxNumberReachedException extends ClientException {
	private static final long serialVersionUID = 1L;

	public MaxNumberReachedException(int total) {
		super("Maximum number of connections reached: " + total);
	}
}
