package com.privitra.gateway.connection;

import com.privitra.GroupStore;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The user groups: their members may reach the group's servers.
 */
public class UserGroupList extends GroupStore {
	public UserGroupList(File file) throws IOException {
		super(file, UserGroup.class);
	}

	public UserGroup getUserGroupByName(String name) {
		return (UserGroup) getByName(name);
	}

	/** The servers of all groups the user is in. */
	public Set<String> serversOf(String user) {
		Set<String> servers = new HashSet<String>();
		for (GroupInterface g : groups) {
			UserGroup group = (UserGroup) g;
			if (group.hasUser(user) && group.getServers() != null) {
				servers.addAll(group.getServers());
			}
		}
		return servers;
	}
}
