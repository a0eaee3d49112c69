package com.privitra.usage;

/**
 * One user's hold on a server: kept while the user is connected and, after the user has left, for
 * the release delay given at connection time.
 */
public class ServerUserUsageInfo {
	private String emailAddress;
	private long releaseDelay;
	private long expireTime;
	private int connections;

	public ServerUserUsageInfo(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void connect(long releaseDelay) {
		connections++;
		this.releaseDelay = releaseDelay;
		expireTime = 0;
	}

	public void disconnect() {
		if (connections > 0) {
			connections--;
		}
		if (connections == 0) {
			expireTime = System.currentTimeMillis() + releaseDelay;
		}
	}

	public boolean isExpired(long now) {
		return connections == 0 && expireTime <= now;
	}
}
