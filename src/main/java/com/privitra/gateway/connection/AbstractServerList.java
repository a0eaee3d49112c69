package com.privitra.gateway.connection;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An editable server list. type "restricted" lets sessions reach only the servers listed; any
 * other type lets them reach any host, the list being a choice for the login page, shown when
 * display is on.
 */
public abstract class AbstractServerList implements ServerListInterface, ServerListEnhInterface {
	public static final String RESTRICTED = "restricted";
	private static final String[] COLUMNS = { "id", "displayName", "server", "protocol" };

	public String type;
	public boolean display = true;
	protected List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	protected long lastModified;

	/** Writes the list out. */
	public abstract void persistent() throws IOException;

	public List<Connection> getConnections() {
		return connections;
	}

	public boolean add(Connection c) throws IOException {
		if (c.id == null || getConnectionById(c.id) != null) {
			return false;
		}
		connections.add(c);
		changed();
		return true;
	}

	public boolean update(Connection c) throws IOException {
		for (int i = 0; i < connections.size(); i++) {
			Connection old = connections.get(i);
			if (old.id.equals(c.id)) {
				if (old != c) {
					c.takeUsage(old);
					connections.set(i, c);
				}
				changed();
				return true;
			}
		}
		return false;
	}

	public boolean delete(String id) throws IOException {
		boolean removed = connections.removeIf(c -> c.id.equals(id));
		if (removed) {
			changed();
		}
		return removed;
	}

	private void changed() throws IOException {
		lastModified = System.currentTimeMillis();
		persistent();
	}

	@Override
	public Connection getConnectionById(String id) {
		for (Connection c : connections) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public Connection getConnectionByIdOrServer(String idOrServer) {
		Connection c = getConnectionById(idOrServer);
		if (c == null && idOrServer != null) {
			for (Connection s : connections) {
				if (idOrServer.equalsIgnoreCase(s.server)) {
					return s;
				}
			}
		}
		return c;
	}

	@Override
	public List<Connection> getConnectionsByIds(List<String> ids) {
		List<Connection> list = new ArrayList<Connection>();
		if (ids != null) {
			for (String id : ids) {
				Connection c = getConnectionById(id);
				if (c != null) {
					list.add(c);
				}
			}
		}
		return list;
	}

	@Override
	public boolean isAllowed(String server) {
		return !RESTRICTED.equals(type) || getConnectionByIdOrServer(server) != null;
	}

	@Override
	public boolean isDisplay() {
		return display;
	}

	@Override
	public boolean modifiedSince(long since) {
		return lastModified > since;
	}

	@Override
	public void updateServerUsageInfo(String email, String serverId, long releaseDelay, boolean connect) {
		Connection c = getConnectionById(serverId);
		if (c != null) {
			c.updateUsage(email, releaseDelay, connect);
		}
	}

	@Override
	public String toJson() {
		return toJson(null, false);
	}

	@Override
	public String toJsonNotConnected() {
		return toJson(null, true);
	}

	@Override
	public String toJson(String protocol) {
		return toJson(protocol, false);
	}

	@Override
	public String toJsonNotConnected(String protocol) {
		return toJson(protocol, true);
	}

	/** What the login page may see of a server: no host, no credentials. */
	static JsonObject brief(Connection c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("displayName", c.displayName == null ? c.id : c.displayName);
		o.addProperty("protocol", c.getProtocols());
		return o;
	}

	/** {"type":..,"modified":ms,"servers":[{"id","displayName","protocol"}..]}. */
	private String toJson(String protocol, boolean notConnected) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("modified", lastModified);
		JsonArray list = new JsonArray();
		for (Connection c : connections) {
			if (c.hasProtocol(protocol) && !(notConnected && c.getCurrentConnectionNumber() > 0)) {
				list.add(brief(c));
			}
		}
		o.add("servers", list);
		return JsonTable.GSON.toJson(o);
	}

	/** The admin table of the servers, of one protocol when protocol is not null. */
	public String toJsonTable(String protocol) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Connection c : connections) {
			if (c.hasProtocol(protocol)) {
				JsonObject row = JsonTable.row(c);
				row.addProperty("protocol", c.getProtocols());
				rows.add(row);
			}
		}
		return JsonTable.build(COLUMNS, rows);
	}
}
