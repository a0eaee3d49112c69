/*
 * Mutable holder of per-session connection settings, exposed as public fields with no methods;
 * defaults are port 3389, auto-reconnect and shadowing on, empty username and domain, and monitor
 * -1.
 */
package com.privitra.gateway;

import com.privitra.MonitorLayout;

public class SessionConfig {
	
	public String server;
	
	public int port = 3389;
	
	public boolean autoReconnect = true;
	
	public boolean shadowing = true;
	
	public String username = "";
	
	public String domain = "";
	
	public boolean displayControl;
	
	public int sessionRecord;
	
	public int width;
	
	public int height;
	
	public MonitorLayout monitors;
	
	public int monitor = -1;
	
	public String mac;
	
	public String macIP;
	
	public String recordingFileName;
	
	public String gatewayAddr;
	
	public String userEmailAddress;
	
	public String releaseDelay;
	
	public int portCheckTimes;
	
	public int portCheckInterval;
}
