/*
 * Picks servers in random order: it shuffles the caller's list in place and joins the server IDs
 * with commas, so the list order is also changed for the caller.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;

import java.util.Collections;
import java.util.List;

public class RandomServerAssignmentHandler extends ServerAssignmentHandler
{

	@Override
	public final String assignServer(List<ServerUsageInfo> serverUsageList, String email)
	{		
		String randomServerIDs = null;
		Collections.shuffle(serverUsageList);
		for (ServerUsageInfo sInfo : serverUsageList)
		{
			// The first ID starts the string and later ones get a comma prefix, so A, B, C
			// shuffled to B, C, A gives "B,C,A", and an empty list returns null.
			if (randomServerIDs == null)
				randomServerIDs = sInfo.getServerID();
			else
				randomServerIDs += "," + sInfo.getServerID();
		}
		System.out.println("==== ServerAssignmentRandomHandler assignServer(): randomServerIDs=" + randomServerIDs);
		return randomServerIDs;
	}

}
