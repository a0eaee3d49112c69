package com.privitra.gateway.connection;

import com.privitra.GroupStore;

import java.io.File;
import java.io.IOException;

/**
 * The server groups that RDP sessions with connectToGroup pick their servers from.
 */
public class ServerGroupList extends GroupStore {
	public ServerGroupList(File file) throws IOException {
		super(file, ServerGroup.class);
	}

	public ServerGroup getGroupByID(String id) {
		return (ServerGroup) getByName(id);
	}
}
