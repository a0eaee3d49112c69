package com.privitra;

/**
 * Something a connection may target instead of a single server: it picks the servers itself.
 */
public interface ServerSelectable {
	String getId();

	/** Comma-separated server ids, best first. */
	String getServerIDsFromGroup(String email);

	void setServerAssignmentHandler(String name);
}
