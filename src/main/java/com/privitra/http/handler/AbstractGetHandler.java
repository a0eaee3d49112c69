package com.privitra.http.handler;

import com.privitra.HandlerException;
import com.privitra.http.RequestHeader;

/**
 * An HTTP handler; a new instance answers each request.
 */
public abstract class AbstractGetHandler {
	protected RequestHeader header;
	protected String clientIp;

	protected abstract void doGet(HttpRequest request, HttpResponse response) throws HandlerException;

	/**
	 * Called by the dispatcher: sets the request's header and client address, then runs doGet.
	 */
	public final void handle(RequestHeader header, String clientIp, HttpRequest request, HttpResponse response)
			throws HandlerException {
		this.header = header;
		this.clientIp = clientIp;
		doGet(request, response);
	}
}
