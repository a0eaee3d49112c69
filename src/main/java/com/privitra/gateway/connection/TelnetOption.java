package com.privitra.gateway.connection;

import com.privitra.websocket.telnet.TelnetConfig;

/**
 * A server's Telnet settings from the server list; a field left null is not set.
 */
public class TelnetOption {
	public Integer port;
	public Integer fontSize;
	public Integer sessionRecord;
	public Integer portCheckTimes;
	public Integer portCheckInterval;

	public void assignConfig(TelnetConfig config) {
		if (port != null) config.port = port;
		if (fontSize != null) config.fontSize = fontSize;
		if (sessionRecord != null) config.sessionRecord = sessionRecord;
		if (portCheckTimes != null) config.portCheckTimes = portCheckTimes;
		if (portCheckInterval != null) config.portCheckInterval = portCheckInterval;
	}
}
