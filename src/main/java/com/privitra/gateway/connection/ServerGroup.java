/*
 * Holds a named group of server IDs and picks one of them for a user through a pluggable
 * assignment handler. getServerIDsFromGroup turns the group's IDs into connections and takes a
 * snapshot of each one's connection count and per-user usage. It passes that list and the user's
 * email to the handler and returns the handler's answer. The handler is found by name. If none is
 * set when it is first needed, the name comes from the global config default. If the name finds
 * nothing, the random handler is used instead.
 */
package com.privitra.gateway.connection;

import com.privitra.ServerAssignmentHandler;
import com.privitra.ServerSelectable;
import com.privitra.gateway.Config;
import com.privitra.usage.ServerUsageInfo;
import com.privitra.websocket.handler.HandlerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerGroup implements GroupInterface, ServerSelectable, Cloneable {
	protected static transient Logger logger = Logger.getLogger(ServerGroup.class.getName());
	private String name;
	private List<String> servers = new ArrayList<String>();
	private String loadBalancing;
	
	/**
	 * Transient, so only the handler name survives serialization. A null here makes the next
	 * getServerIDsFromGroup look it up again.
	 */
	private transient ServerAssignmentHandler assignmentHandlerImpl = null;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getServerAssignmentHandler() {
		return loadBalancing;
	}
	
	@Override
	public void setServerAssignmentHandler(String loadBalancing) {
		// Only the first non-null name is kept, and a later call looks up the stored name again:
		// setting "A" and then "B" still looks up "A".
		if (this.loadBalancing==null) {
			this.loadBalancing = loadBalancing;
		}
		
		try {
			assignmentHandlerImpl =  HandlerManager.getHandlerByName(this.loadBalancing);
			if (assignmentHandlerImpl==null) {
				assignmentHandlerImpl = HandlerManager.getHandlerByName("SERVERASSIGNMENT_RANDOM");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not Instantiate a server assignment handler with name \""+this.loadBalancing+"\".", e);
		}
		
	}
	
	public List<String> getServers() {
		return servers;
	}
	
	public void setServers(List<String> servers) {
		this.servers = servers;
	}
	
	public boolean hasServer(String serverName) {
		if(servers == null || serverName == null) {
			return false;
		}
		return servers.contains(serverName);
	}

	public ServerAssignmentHandler getAssignmentHandlerImpl() {
		return assignmentHandlerImpl;
	}

	/**
	 * Sets the handler directly and leaves the stored name unchanged.
	 */
	public void setServerAssignmentHandler(
			ServerAssignmentHandler assignmentHandlerImpl) {
		this.assignmentHandlerImpl = assignmentHandlerImpl;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the same servers list and handler instance with this
		// group.
		return super.clone();
	}
	
	@Override
	public String getServerIDsFromGroup(String userEmail) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("AbstractServerList getServerFromGroup(): groupName="+name+", userEmail="+userEmail);
		}
		List<Connection> connections = UserDataManager.getServerList().getConnectionsByIds(servers);
		// The name setter keeps an existing name, so a name set earlier takes precedence over the
		// config default here.
		if (assignmentHandlerImpl==null) {
			setServerAssignmentHandler(Config.getInstance().getServerAssignmentHandler());
		}
		if (assignmentHandlerImpl != null) {
			List<ServerUsageInfo> serverStatus = getServerUsageInfos(connections);
			return assignmentHandlerImpl.assignServer(serverStatus, userEmail);
		} else {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("==== AbstractServerList getServerFromGroup(): no serverAssignmentHandler.");
			}
			// Reached when the handler could not be resolved, for example because the lookup
			// threw.
			return null;
		}
	}
	
	private List<ServerUsageInfo> getServerUsageInfos(
			List<Connection> serverInfos) {
		List<ServerUsageInfo> usageInfos = new ArrayList<ServerUsageInfo>();
		
		for (Connection serverInfo : serverInfos) {
			ServerUsageInfo usageInfo = buildServerUsageInfo(serverInfo);
			usageInfos.add(usageInfo);
		}
		return usageInfos;
	}
	
	
	/**
	 * Copies the connection's current count, server ID and user usages into a new snapshot for the
	 * handler to weigh.
	 */
	private ServerUsageInfo buildServerUsageInfo(Connection serverInfo) {
		ServerUsageInfo usageInfo = new ServerUsageInfo();
		usageInfo.setCurrentConnectionNumber(serverInfo.getCurrentConnectionNumber());
		usageInfo.setServerID (serverInfo.getServerID());
		usageInfo.setUserUsages(serverInfo.getUserUsages());
		return usageInfo;
	}

	@Override
	public String getId() {
		return name;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality rests on the name alone, so two groups with different server lists but the same
		// name are equal.
		return name.equals(((ServerGroup) obj).name);
	}
}
