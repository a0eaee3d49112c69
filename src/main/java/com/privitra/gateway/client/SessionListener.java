package com.privitra.gateway.client;

/**
 * Observer of a client session (set with SessionInformation.setListener).
 */
public interface SessionListener {
	void onClientDisconnected(SessionInformation session);
}
