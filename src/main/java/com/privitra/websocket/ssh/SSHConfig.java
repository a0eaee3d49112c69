package com.privitra.websocket.ssh;

import com.privitra.gateway.SessionConfig;

/**
 * Settings of one SSH session: sign-in, terminal and its size.
 */
public class SSHConfig extends SessionConfig {
	public String pwd;
	public String keyfile;
	public String keyfilePwd;
	public String terminalType = "xterm";
	public int charWidth;
	public int charHeight;
	public int fontSize;
	public int cols = 80;
	public int rows = 24;
	public boolean enableSFTP;
	/**
	 * Protocol version from the server's identification string, e.g. 2.0; set by SSHWrapper.
	 */
	float serverVersion = 2;

	public SSHConfig() {
		port = 22;
	}

	public float getServerVersion() {
		return serverVersion;
	}

	/**
	 * The terminal geometry.
	 */
	public String toJson() {
		return "{\"cols\":" + cols + ",\"rows\":" + rows + ",\"width\":" + width + ",\"height\":" + height
				+ ",\"fontSize\":" + fontSize + ",\"charWidth\":" + charWidth + ",\"charHeight\":" + charHeight + "}";
	}
}
