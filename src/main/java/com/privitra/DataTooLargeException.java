package com.privitra;

/**
 * A request header longer than the reader accepts; handled as a bad request.
 */
public class DataTooLargeException extends BadRequestException {
	private static final long serialVersionUID = 1L;

	public DataTooLargeException(String message) {
		super(message);
	}
}
