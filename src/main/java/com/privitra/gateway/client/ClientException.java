package com.privitra.gateway.client;

/**
 * An error reported to the client that ends its connection.
 */
public class ClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}
}
