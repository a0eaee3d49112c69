package com.privitra.gateway.connection;

import com.privitra.websocket.vnc.VncConfig;

/**
 * A server's VNC settings from the server list; a field left null is not set.
 */
public class VncOption {
	public Integer port;
	public String password;
	public Integer color;
	public Integer encoding;
	public Boolean share;
	public String repeaterHost;
	public Integer repeaterPort;
	public String repeaterMagic;
	public Boolean ignoreCursor;
	public Boolean trackCursorLocally;
	public String gatewayAddr;
	public Integer sessionRecord;
	public Integer portCheckTimes;
	public Integer portCheckInterval;

	public void assignConfig(VncConfig config) {
		if (port != null) config.port = port;
		if (password != null) config.pwd = password;
		if (color != null) config.server_bpp = color;
		if (encoding != null) config.encoding = encoding;
		if (share != null) config.share = share;
		if (repeaterHost != null) config.repeaterHost = repeaterHost;
		if (repeaterPort != null) config.repeaterPort = repeaterPort;
		if (repeaterMagic != null) config.repeaterMagic = repeaterMagic;
		if (ignoreCursor != null) config.ignoreCursor = ignoreCursor;
		if (trackCursorLocally != null) config.trackCursorLocally = trackCursorLocally;
		if (gatewayAddr != null) config.gatewayAddr = gatewayAddr;
		if (sessionRecord != null) config.sessionRecord = sessionRecord;
		if (portCheckTimes != null) config.portCheckTimes = portCheckTimes;
		if (portCheckInterval != null) config.portCheckInterval = portCheckInterval;
	}
}
