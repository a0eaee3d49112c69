package com.privitra.gateway.connection;

import com.privitra.websocket.ssh.SSHConfig;

/**
 * A server's SSH settings from the server list; a field left null (or an empty name) is not set.
 */
public class SshOption {
	public Integer port;
	public String username;
	public String password;
	public String keyfile;
	public String keyfilePwd;
	public String terminalType;
	public Integer fontSize;
	public Boolean enableSFTP;
	public Integer sessionRecord;
	public Integer portCheckTimes;
	public Integer portCheckInterval;

	public void assignConfig(SSHConfig config) {
		if (port != null) config.port = port;
		if (RdpOption.notEmpty(username)) config.username = username;
		if (RdpOption.notEmpty(password)) config.pwd = password;
		if (RdpOption.notEmpty(keyfile)) {
			config.keyfile = keyfile;
			config.keyfilePwd = keyfilePwd;
		}
		if (terminalType != null) config.terminalType = terminalType;
		if (fontSize != null) config.fontSize = fontSize;
		if (enableSFTP != null) config.enableSFTP = enableSFTP;
		if (sessionRecord != null) config.sessionRecord = sessionRecord;
		if (portCheckTimes != null) config.portCheckTimes = portCheckTimes;
		if (portCheckInterval != null) config.portCheckInterval = portCheckInterval;
	}
}
