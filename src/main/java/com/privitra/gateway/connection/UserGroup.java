package com.privitra.gateway.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Users who share access to the same servers.
 */
public class UserGroup implements GroupInterface, Cloneable {
	private String name;
	private List<String> users = new ArrayList<String>();
	private List<String> servers = new ArrayList<String>();

	@Override
	public String getId() {
		return name;
	}

	public boolean hasUser(String user) {
		return users != null && user != null && users.stream().anyMatch(user::equalsIgnoreCase);
	}

	public List<String> getServers() {
		return servers;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
