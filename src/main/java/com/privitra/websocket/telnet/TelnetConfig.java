package com.privitra.websocket.telnet;

import com.privitra.gateway.SessionConfig;

/**
 * Settings of one Telnet session; cols, rows, terminal type and speed answer NAWS, TTYPE and TSPEED.
 */
public class TelnetConfig extends SessionConfig {
	public int fontSize;
	public int cols = 80;
	public int rows = 24;
	public String terminalType = "xterm";
	public String terminalSpeed = "38400,38400";

	public TelnetConfig() {
		port = 23;
	}

	/**
	 * The terminal geometry.
	 */
	public String toJson() {
		return "{\"cols\":" + cols + ",\"rows\":" + rows + ",\"width\":" + width + ",\"height\":" + height
				+ ",\"fontSize\":" + fontSize + "}";
	}
}
