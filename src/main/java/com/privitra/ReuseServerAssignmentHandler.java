/*
 * Chooses servers for a user, preferring the server where that email already has a session. It
 * scans each server's user usages and returns the first server in list order whose user usage
 * matches the email, ignoring case. Without a match, it shuffles the caller's list in place, or
 * sorts it by weight, and returns all IDs joined with commas.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;
import com.privitra.usage.ServerUserUsageInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ReuseServerAssignmentHandler extends ServerAssignmentHandler
{

	/**
	 * Chooses between the shuffled order and the weight-sorted order when no existing session
	 * matches the email.
	 */
	private boolean randomFallback = true;

	private static String joinServerIds(List<ServerUsageInfo> servers)
	{
		// For servers A, B and C this gives "A,B,C"; an empty list gives null.
		String serverIds = null;
		for (ServerUsageInfo info : servers)
		{
			if (serverIds == null)
				serverIds = info.getServerID();
			else
				serverIds += "," + info.getServerID();
		}
		return serverIds;
	}

	@Override
	public final String assignServer(List<ServerUsageInfo> serverUsageList, String email)
	{
		Iterator<ServerUsageInfo> iterator = serverUsageList.iterator();
		while (iterator.hasNext())
		{
			ServerUsageInfo info = iterator.next();
			List<ServerUserUsageInfo> userUsages = info.getUserUsages();
			for (ServerUserUsageInfo serverUserUsageInfo : userUsages)
			{
				// A null email never matches, so it always falls through to the full list.
				if ((email != null) && email.equalsIgnoreCase(serverUserUsageInfo.getEmailAddress()))
				{
					// this user already has a session, assign the same server
					String originalServerName = info.getServerID();
					System.out.println(
							"==== ServerAssignmentReuseHandler assignServer(): originalServerName=" + originalServerName);
					// A match returns one server ID, not a comma list.
					return originalServerName;
				}
			}

		}

		if (randomFallback)
		{
			Collections.shuffle(serverUsageList);
			String randomServerIds = joinServerIds(serverUsageList);
			System.out.println("==== ServerAssignmentReuseHandler assignServer(): could not find original server, return randomServerIDs=" + randomServerIds);
			return randomServerIds;
		}
		Collections.sort(serverUsageList, ServerUsageInfo.WEIGHT_COMPARATOR);
		String weightedServerIds = joinServerIds(serverUsageList);
		System.out.println("==== ServerAssignmentReuseHandler assignServer(): could not find original server, return weightedServerIDs=" + weightedServerIds);
		return weightedServerIds;
	}

}
