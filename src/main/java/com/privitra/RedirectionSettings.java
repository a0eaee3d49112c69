package com.privitra;

/**
 * Callbacks for redirection: a short form with server and id, and a detailed form with user,
 * domain and flags.
 */
public interface RedirectionSettings
{
	public void onStatus(String server, int id);
	public void onDetailedStatus(String server, String username, String domain, int redirectFlags);
}
