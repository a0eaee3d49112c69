/*
 * Returns the websocket handler for a request path.
 */
package com.privitra;

import com.privitra.websocket.handler.HandlerInterface;

public interface HandlerFactory {
	HandlerInterface getHandler(String path) throws InstantiationException,
			IllegalAccessException;
}
