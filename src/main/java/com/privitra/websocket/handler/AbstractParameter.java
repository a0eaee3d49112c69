/*
 * Static helpers for connection parameters: a flag parser, a dispatcher that hands a parameter map
 * to the converter for its protocol, and a check on recording file names.
 */
package com.privitra.websocket.handler;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.websocket.ssh.SSHParameter;
import com.privitra.websocket.telnet.TelnetParameter;
import com.privitra.websocket.vnc.VncParameter;

import java.util.Map;

public class AbstractParameter implements ParameterInterface {
	/**
	 * Matching is exact and case-sensitive. "on" and "true" give true, while null, "ON", "True"
	 * and "1" give false.
	 */
	public static final boolean isTrue(String s) {
		if (s == null) {
			return false;
		}
		return s.equals("on") || s.equals("true");
	}

	/**
	 * The protocol name must be lowercase to match. Null, an empty string or any other name, such
	 * as "VNC", falls through to the RDP converter.
	 */
	public static final void toConnection(Map<String, String> params, Connection con, Config config, String protocol) {
		if ("vnc".equals(protocol)) {
			VncParameter.toConnection(params, con, config);
		} else if ("ssh".equals(protocol)) {
			SSHParameter.toConnection(params, con, config);
		} else if ("telnet".equals(protocol)) {
			TelnetParameter.toConnection(params, con, config);
		} else {
			RdpParameter.toConnection(params, con, config);
		}
	}

	/**
	 * A name containing '/' or '\' throws a RuntimeException. Null and plain names are returned as
	 * they are.
	 */
	public static String verifyRecordingFileName(String recording_name) {
		if (recording_name != null && (recording_name.indexOf('\\') != -1 || recording_name.indexOf('/') != -1)) {
			throw new RuntimeException("Invalid file name:" + recording_name);
		}
		return recording_name;
	}
}
