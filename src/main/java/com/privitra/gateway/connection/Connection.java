package com.privitra.gateway.connection;

import com.privitra.usage.ServerUserUsageInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of the server list. Which of rdp, vnc, ssh and telnet is set tells the protocols the
 * server is reached by. The usage counts live only in memory.
 */
public class Connection {
	public String id;
	public String displayName;
	public String server;
	public RdpOption rdp;
	public VncOption vnc;
	public SshOption ssh;
	public TelnetOption telnet;

	private transient int currentConnections;
	private transient Map<String, Hold> holds = new LinkedHashMap<String, Hold>();

	/** A user's hold on the server: while connected, then for the release delay. */
	private static class Hold {
		final String email;
		int connections;
		long releaseDelay;
		long expireTime;

		Hold(String email) {
			this.email = email;
		}
	}

	/** A server posted without any protocol is an RDP server, as in AbstractParameter.toConnection. */
	public void processProtocols() {
		if (rdp == null && vnc == null && ssh == null && telnet == null) {
			rdp = new RdpOption();
		}
	}

	public boolean hasProtocol(String protocol) {
		if (protocol == null) {
			return true;
		}
		switch (protocol.toLowerCase()) {
		case "rdp":
			return rdp != null;
		case "vnc":
			return vnc != null;
		case "ssh":
			return ssh != null;
		case "telnet":
			return telnet != null;
		default:
			return false;
		}
	}

	public String getProtocols() {
		List<String> list = new ArrayList<String>();
		for (String p : new String[] { "rdp", "vnc", "ssh", "telnet" }) {
			if (hasProtocol(p)) {
				list.add(p);
			}
		}
		return String.join(",", list);
	}

	public String getServerID() {
		return id;
	}

	public synchronized int getCurrentConnectionNumber() {
		return currentConnections;
	}

	/** The users holding this server, those whose release delay has run out dropped. */
	public synchronized List<ServerUserUsageInfo> getUserUsages() {
		long now = System.currentTimeMillis();
		holds.values().removeIf(h -> h.connections == 0 && h.expireTime <= now);
		List<ServerUserUsageInfo> list = new ArrayList<ServerUserUsageInfo>();
		for (Hold h : holds.values()) {
			list.add(new ServerUserUsageInfo(h.email));
		}
		return list;
	}

	synchronized void updateUsage(String email, long releaseDelay, boolean connect) {
		if (connect) {
			currentConnections++;
		} else if (currentConnections > 0) {
			currentConnections--;
		}
		if (email == null) {
			return;
		}
		Hold h = holds.get(email.toLowerCase());
		if (connect) {
			if (h == null) {
				holds.put(email.toLowerCase(), h = new Hold(email));
			}
			h.connections++;
			h.releaseDelay = releaseDelay;
		} else if (h != null && h.connections > 0 && --h.connections == 0) {
			h.expireTime = System.currentTimeMillis() + h.releaseDelay;
		}
	}

	synchronized void takeUsage(Connection old) {
		currentConnections = old.currentConnections;
		holds = old.holds;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Connection && id != null && id.equals(((Connection) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
