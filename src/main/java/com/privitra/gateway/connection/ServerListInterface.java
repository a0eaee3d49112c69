package com.privitra.gateway.connection;

import java.util.List;

/**
 * The servers the gateway knows.
 */
public interface ServerListInterface {
	Connection getConnectionById(String id);

	/** By id, or else by host name. */
	Connection getConnectionByIdOrServer(String idOrServer);

	/** The connections for the ids that exist, in the order given. */
	List<Connection> getConnectionsByIds(List<String> ids);

	/** Whether a session may go to this server id or host. */
	boolean isAllowed(String server);

	/** Whether the login page shows the list. */
	boolean isDisplay();

	boolean modifiedSince(long since);

	/** The list for the login page. */
	String toJson();

	/** The list for the login page without the servers that have sessions. */
	String toJsonNotConnected();

	/** Counts a session to (connect) or from (!connect) the server; see Connection.getUserUsages. */
	void updateServerUsageInfo(String email, String serverId, long releaseDelay, boolean connect);
}
