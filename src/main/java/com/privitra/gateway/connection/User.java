package com.privitra.gateway.connection;

/**
 * A user of the gateway's user list, as a session refers to it (SessionInformation.getUser).
 */
public class User {
	public String name;
}
