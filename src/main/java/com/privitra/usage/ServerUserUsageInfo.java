package com.privitra.usage;

/**
 * One user's use of a server.
 */
public class ServerUserUsageInfo {
	private final String emailAddress;

	public ServerUserUsageInfo(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}
}
