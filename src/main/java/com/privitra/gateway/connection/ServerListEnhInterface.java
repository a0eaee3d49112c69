package com.privitra.gateway.connection;

/**
 * A server list that can limit the login page's list to one protocol.
 */
public interface ServerListEnhInterface {
	String toJson(String protocol);

	String toJsonNotConnected(String protocol);
}
