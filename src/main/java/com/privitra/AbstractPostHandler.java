package com.privitra;

import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

/**
 * An HTTP handler that takes its parameters from the query or from a form body; a new instance
 * answers each request.
 */
public abstract class AbstractPostHandler {
	protected abstract void handleRequest(HttpRequest request, HttpResponse response) throws HandlerException;
}
