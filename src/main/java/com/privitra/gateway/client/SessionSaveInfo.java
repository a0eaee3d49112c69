package com.privitra.gateway.client;

/**
 * A request to keep a session alive after its client leaves: the session id, whether to save it,
 * and for how long.
 */
public class SessionSaveInfo {
	public String id;
	public boolean save;
	public int timeout;
}
