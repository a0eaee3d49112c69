/*
 * Answers a handshake with the server list as JSON, then exits without handling any further client
 * messages. The list is sent only when display is enabled and no user list entries exist. A
 * "since" timestamp can suppress it when nothing changed. The "noConnected" flag selects a
 * not-connected variant and bypasses the timestamp check. Servers with the enhanced interface get
 * a protocol-specific rendering, with "rdp" as the default.
 */
package com.privitra;

import com.privitra.gateway.connection.ServerListEnhInterface;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.websocket.handler.AbstractHandler;

import java.util.Map;

public class ServerListHandler extends AbstractHandler {

	@Override
	public void processHandShake(String path, Map<String, String> props)
			throws Exception {
		UserListInterface userList = UserDataManager.getUserList();
		ServerListInterface serverList = UserDataManager.getServerList();
		String sinceParam = props.get("since");
		boolean force = false;
		String noConnected = props.get("noConnected");
		// Only the literal values "true" or "on" set force; any other value, or no value, leaves
		// it false.
		force = "true".equals(noConnected) || "on".equals(noConnected);

		boolean sendInfo = serverList.isDisplay() && !userList.hasUsers();
		// The since check runs only while sending is still on and force is off. For example,
		// since=1000 with no change after it gives "{}".
		if (sendInfo && force == false && sinceParam != null) {
			try {
				long since = Long.parseLong(sinceParam);
				sendInfo = serverList.modifiedSince(since);
			} catch (NumberFormatException nfe) {
				// invalid timestamp, send the list
			}
		}
		// Every path sends exactly one message, either a list or "{}", before exit.
		if (sendInfo) {
			if (serverList instanceof ServerListEnhInterface) {
				String protocol = props.get("protocol");
				if (protocol == null) {
					protocol = "rdp";
				}
				if (force) {
					out.send(((ServerListEnhInterface) serverList)
							.toJsonNotConnected(protocol));
				} else {
					out.send(((ServerListEnhInterface) serverList).toJson(protocol));
				}
			} else if (force) {
				out.send(serverList.toJsonNotConnected());
			} else {
				out.send(serverList.toJson());
			}
		} else {
			out.send("{}");
		}
		this.exit();
	}

	/**
	 * Input after the handshake is ignored, since the handler exits once the list is sent.
	 */
	@Override
	public void onText(String msg) {
		
	}

	@Override
	public void onBinaryReceived(byte[] buf) {
	}

}
