package com.privitra.usage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Load of one server of a group, for the server assignment handlers.
 */
public class ServerUsageInfo {
	/** Fewest current connections first. */
	public static final Comparator<ServerUsageInfo> WEIGHT_COMPARATOR = Comparator.comparingInt(s -> s.currentConnectionNumber);

	private String serverID;
	private int currentConnectionNumber;
	private List<ServerUserUsageInfo> userUsages = new ArrayList<ServerUserUsageInfo>();

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public void setCurrentConnectionNumber(int currentConnectionNumber) {
		this.currentConnectionNumber = currentConnectionNumber;
	}

	public List<ServerUserUsageInfo> getUserUsages() {
		return userUsages;
	}

	public void setUserUsages(List<ServerUserUsageInfo> userUsages) {
		this.userUsages = userUsages;
	}
}
