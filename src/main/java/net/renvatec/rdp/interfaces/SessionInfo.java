package net.renvatec.rdp.interfaces;

/**
 * The logon the server reported (Save Session Info): the session id and auto-reconnect random
 * that the Client Info PDU sends back on reconnect, and who logged on.
 */
public class SessionInfo {

	public int logId;
	public byte[] random;
	public long time;
	public String userName;
	public String domain;
}
