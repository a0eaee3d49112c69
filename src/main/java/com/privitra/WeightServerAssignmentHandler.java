/*
 * Orders servers by weight: it sorts the caller's list in place with the weight comparator and
 * joins the server IDs with commas.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;

import java.util.Collections;
import java.util.List;

public class WeightServerAssignmentHandler extends ServerAssignmentHandler
{

	@Override
	public final String assignServer(List<ServerUsageInfo> serverUsageList, String email)
	{
		// The order comes from ServerUsageInfo.WEIGHT_COMPARATOR, and the first ID is the one that
		// sorts first.
		Collections.sort(serverUsageList, ServerUsageInfo.WEIGHT_COMPARATOR);
		String weightedServerIDs = null;
		for (ServerUsageInfo sInfo : serverUsageList)
		{
			// For sorted servers A and B this gives "A,B"; an empty list gives null.
			if (weightedServerIDs == null)
				weightedServerIDs = sInfo.getServerID();
			else
				weightedServerIDs += "," + sInfo.getServerID();
		}
		System.out.println("==== ServerAssignmentWeightHandler assignServer(): weightedServerIDs=" + weightedServerIDs);
		return weightedServerIDs;
	}

}
