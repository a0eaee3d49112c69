/*
 * Copies a string map of request parameters into SSH session settings, either into an SSHConfig
 * (toConfig) or into a Connection's SshOption (toConnection), which is created if absent. Both
 * apply the same defaults: port 22 and empty user and password. In both, an explicit sessionRecord
 * parameter overrides the gateway Config's recording level. Keyfile, terminal type, SFTP and
 * port-check values are copied only when their keys are present, so otherwise the target keeps its
 * earlier values. The string constants are the parameter keys.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.SshOption;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.handler.AbstractParameter;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHParameter extends AbstractParameter {
	public static final String VERSION = "0.1.00";
	public static final String binary = "binary";
	public static final String user = "user";
	public static final String cols = "cols";
	public static final String rows = "rows";
	public static final String charWidth = "charWidth";
	public static final String charHeight = "charHeight";
	public static final String fontSize = "fontSize";
	public static final String keyfile = "keyfile";
	public static final String keyfilePwd = "keyfilePwd";
	public static final String terminalType = "terminalType";

	private static final Logger logger = Logger.getLogger(SSHParameter.class
			.getName());
	
	


	/**
	 * Server, port, credentials, character cell size, width, height, cols and rows are assigned on
	 * every call; all other fields change only when their key is present.
	 */
	public static void toConfig(Map<String, String> parameter, SSHConfig cfg, Config config) {
		cfg.server = parameter.get("server");
		String port = parameter.get("port");
		// The default is set before parsing, so if parsing throws NumberFormatException (for
		// example on "22a"), the error is logged and the port stays 22.
		cfg.port = 22;
		if (port != null) {
			try {
				cfg.port = NumberUtil.parseInt(port);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		String value;

		cfg.pwd = parameter.get("pwd");
		cfg.username = parameter.get(SSHParameter.user);
		// After this method, username and pwd are never null; a missing key becomes an empty
		// string.
		if (cfg.username == null) {
			cfg.username = "";
		}
		if (cfg.pwd == null) {
			cfg.pwd = "";
		}

		// The character cell size is fixed at 10 by 20 here; only fontSize comes from the request.
		cfg.charWidth = 10;
		cfg.charHeight = 20;
		if ((value = parameter.get(fontSize)) != null) {
			try {
				cfg.fontSize = NumberUtil.parseInt(value);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}

		cfg.width = NumberUtil.parseInt(parameter.get("width"));
		cfg.height = NumberUtil.parseInt(parameter.get("height"));
		cfg.cols = NumberUtil.parseInt(parameter.get(cols));
		cfg.rows = NumberUtil.parseInt(parameter.get(rows));

		if (config != null) {
			// The gateway-wide recording level is the default, and a sessionRecord parameter
			// replaces it; that value goes through Integer.parseInt with no catch.
			cfg.sessionRecord = config.getRecording();
		}
		if ((value = parameter.get("sessionRecord")) != null) {
			cfg.sessionRecord = Integer.parseInt(value);
		}

		// ssh key and pwd
		if ((value = parameter.get(keyfile)) != null) {
			// keyfilePwd is read only together with keyfile; without keyfile, both fields keep
			// their previous values.
			cfg.keyfile = value;
			cfg.keyfilePwd = parameter.get(keyfilePwd);
		}

		if ((value = parameter.get(terminalType)) != null) {
			cfg.terminalType = value;
		}
		
		// sftp file manager
		if ((value = parameter.get("mapDisk")) != null) {
			// The mapDisk value decides through isTrue whether the SFTP file manager is enabled.
			cfg.enableSFTP = isTrue(value);
		}
		

		// check port
		if ((value = parameter.get("portCheckTimes")) != null) {
			// portCheckInterval is read only when portCheckTimes is given, so an interval on its
			// own is ignored.
			cfg.portCheckTimes = Integer.parseInt(value);
			if ((value = parameter.get("portCheckInterval")) != null) {
				cfg.portCheckInterval = Integer.parseInt(value);
			}
		}
	}
	

	/**
	 * Mirrors toConfig for the Connection model, but it puts the server on the Connection itself
	 * and sets no width, height, cols, rows or character size.
	 */
	public static void toConnection(Map<String, String> parameter,
			Connection cn, Config config) {
		if(cn.ssh == null){
			cn.ssh = new SshOption();
		}
		SshOption ssh = cn.ssh;
		
		
		cn.server = parameter.get("server");
		String port = parameter.get("port");
		ssh.port = 22;
		if (port != null) {
			try {
				ssh.port = NumberUtil.parseInt(port);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING,e.getMessage(), e);
			}
		}
		String value;
		ssh.password = parameter.get("pwd");
		ssh.username = parameter.get(SSHParameter.user);
		if (ssh.username == null) {
			ssh.username = "";
		}
		if (ssh.password == null) {
			ssh.password = "";
		}
		if ((value = parameter.get(SSHParameter.fontSize)) != null) {
			try {
				ssh.fontSize = NumberUtil.parseInt(value);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		if (config != null) {
			ssh.sessionRecord = config.getRecording();
		}
		if ((value = parameter.get("sessionRecord")) != null) {
			ssh.sessionRecord = Integer.parseInt(value);
		}

		// ssh key and pwd
		if ((value = parameter.get(keyfile)) != null) {
			ssh.keyfile = value;
			ssh.keyfilePwd = parameter.get(keyfilePwd);
		}

		if ((value = parameter.get(terminalType)) != null) {
			ssh.terminalType = value;
		}
		
		// sftp file manager
		if ((value = parameter.get("mapDisk")) != null) {
			ssh.enableSFTP = isTrue(value);
		}
		

		// check port
		if ((value = parameter.get("portCheckTimes")) != null) {
			ssh.portCheckTimes = Integer.parseInt(value);
			if ((value = parameter.get("portCheckInterval")) != null) {
				ssh.portCheckInterval = Integer.parseInt(value);
			}
		}
	}
	
	
	final static int SSH_MSG_CHANNEL_DATA = 94;
}
