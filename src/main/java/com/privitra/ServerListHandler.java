package com.privitra;

import com.privitra.gateway.connection.ServerListEnhInterface;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.websocket.handler.AbstractHandler;

import java.util.Map;

public class ServerListHandler extends AbstractHandler {

	@Override
	public void processHandShake(String id, Map<String, String> props)
			throws Exception {
		UserListInterface std = UserDataManager.getUserList();
		ServerListInterface sl = UserDataManager.getServerList();
		String r = props.get("since");
		boolean force = false;
		String nc = props.get("noConnected");
		force = "true".equals(nc) || "on".equals(nc);

		boolean sendInfo = sl.isDisplay() && !std.hasUsers() ? true : false;
		if (sendInfo && force == false && r != null) {
			try {
				long since = Long.parseLong(r);
				sendInfo = sl.modifiedSince(since);
			} catch (NumberFormatException nfe) {
				// invalid timestamp, send the list
			}
		}
		if (sendInfo) {
			if (sl instanceof ServerListEnhInterface) {
				String protocol = props.get("protocol");
				if (protocol == null) {
					protocol = "rdp";
				}
				if (force) {
					out.send(((ServerListEnhInterface) sl)
							.toJsonNotConnected(protocol));
				} else {
					out.send(((ServerListEnhInterface) sl).toJson(protocol));
				}
			} else if (force) {
				out.send(sl.toJsonNotConnected());
			} else {
				out.send(sl.toJson());
			}
		} else {
			out.send("{}");
		}
		this.exit();
	}

	@Override
	public void onText(String msg) {
		
	}

	@Override
	public void onBinaryReceived(byte[] buf) {
	}

}
