/*
 * Base type for strategies that turn server usage data and an email into server IDs.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;

import java.util.List;

public abstract class ServerAssignmentHandler
{

	// select Server ID
	public abstract String assignServer(List<ServerUsageInfo> serverUsageList, String email);

}
