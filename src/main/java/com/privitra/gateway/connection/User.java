package com.privitra.gateway.connection;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A gateway user from the user list. servers holds the ids of the servers the user may reach
 * ("*" for all); the user's groups add theirs. A user imported from a directory has no password
 * here and signs in against its LDAP server (ldap, dn). The fields after those are the sign-in
 * session, kept in memory only.
 */
public class User implements Cloneable {
	private static final SecureRandom random = new SecureRandom();

	public String name;
	public String password;
	public List<String> servers = new ArrayList<String>();
	/** The user's own credentials go on to the remote desktop. */
	public boolean transferCredential;
	/** Minutes without any session before the sign-in lapses; 0 for never. */
	public int sessionTimeout;
	public String ldap;
	public String dn;

	public transient String agent;
	public transient String cookie;
	public transient String ip;
	public transient String session;
	public transient long startTime;
	private transient long lastActive;
	private transient Set<String> sessions = new HashSet<String>();

	public String getPassword() {
		return password;
	}

	public boolean isTransferCredential() {
		return transferCredential;
	}

	/** A new sign-in: a new random session id. */
	public void startSession() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		session = s.toString();
		startTime = lastActive = System.currentTimeMillis();
	}

	/** The session comes from this user's sign-in, from its address, and may reach the server. */
	public boolean verifyUser(String session, String serverId, String ip) {
		if (this.session == null || !this.session.equals(session)) {
			return false;
		}
		if (this.ip != null && ip != null && !this.ip.equals(ip)) {
			return false;
		}
		return canAccess(serverId);
	}

	public boolean canAccess(String serverId) {
		if (serverId == null) {
			return false;
		}
		ServerListInterface list = UserDataManager.getServerList();
		Connection c = list == null ? null : list.getConnectionByIdOrServer(serverId);
		Set<String> allowed = new HashSet<String>();
		if (servers != null) {
			allowed.addAll(servers);
		}
		UserGroupList groups = UserDataManager.getUserGroupList();
		if (groups != null) {
			allowed.addAll(groups.serversOf(name));
		}
		return allowed.contains("*") || allowed.contains(serverId) || (c != null && allowed.contains(c.id));
	}

	public synchronized boolean isSessionTimeout() {
		return sessionTimeout > 0 && sessions.isEmpty()
				&& System.currentTimeMillis() - lastActive > sessionTimeout * 60000L;
	}

	public synchronized void sessionConnected(String id) {
		sessions.add(id);
	}

	public synchronized void sessionDisconnected(String id) {
		sessions.remove(id);
	}

	public synchronized void resetIdleTimer() {
		lastActive = System.currentTimeMillis();
	}

	/** What the login page gets: the name, the session to connect with and the user's servers. */
	public String toJson() {
		JsonObject o = new JsonObject();
		o.addProperty("name", name);
		o.addProperty("session", session);
		JsonArray list = new JsonArray();
		ServerListInterface sl = UserDataManager.getServerList();
		if (sl instanceof AbstractServerList) {
			for (Connection c : ((AbstractServerList) sl).getConnections()) {
				if (canAccess(c.id)) {
					list.add(AbstractServerList.brief(c));
				}
			}
		}
		o.add("servers", list);
		return JsonTable.GSON.toJson(o);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		User u = (User) super.clone();
		u.sessions = new HashSet<String>(sessions);
		return u;
	}
}
