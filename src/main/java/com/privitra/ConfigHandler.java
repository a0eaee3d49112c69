/*
 * Runs the configuration API as a websocket handler. processHandShake checks access first, from a
 * password match with remote management enabled, a local caller address, or the "CONFIG" TCP rule.
 * It then answers reads and deletes at once from the handshake parameters. Writes ("put", "post"
 * or any other non-get action on single-item types) only record requestType, action and callback,
 * so the next text message, handled by onText, carries the JSON body. onText turns that body into
 * the matching model with Gson, stores it in the list from UserDataManager, replies with the
 * callback and clears the pending fields.
 */
package com.privitra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerGroup;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserGroup;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.license.License;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.AbstractHandler;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each handler instance keeps per-connection state between the handshake and the following text
 * message, so the handshake must run before onText.
 */
public class ConfigHandler extends AbstractHandler {

	/**
	 * Set only in processHandShake after the access check passes, and only for write requests. It
	 * picks the onText branch, and null makes onText just log an invalid type.
	 */
	private String requestType;
	/**
	 * In onText, "post" means add and any other stored action means update; the gateway branch
	 * ignores it.
	 */
	private String action;
	/**
	 * Read from the "callback" handshake parameter and echoed as the first JSON member of every
	 * reply, so it must survive from the handshake until onText answers.
	 */
	private String callback;
	/**
	 * Taken from the "__host" handshake parameter and used only in log lines.
	 */
	private String host;
	/**
	 * True only when both the entered and the configured password are non-null and byte-equal in
	 * UTF-8. It is used only inside processHandShake.
	 */
	private boolean authorized;
	private static Logger logger = Logger.getLogger(ConfigHandler.class
			.getName());

	/**
	 * Accepts a license only when LicenseReader parses it and it has not expired. Any exception is
	 * printed and counted as invalid instead of propagating, so a bad license in a gateway update
	 * just leaves licenseChanged false.
	 */
	private static boolean isLicenseValid(String licenseLine) {
		try {
			License license = LicenseReader.read(licenseLine);
			if (license.isExpired()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onBinaryReceived(byte[] data) {
	}

	private static boolean isLocalAddress(String ip) {

		ip = ip.trim();
		// Matches the expanded IPv6 loopback "0:0:0:0:0:0:0:1" by prefix.
		if (ip.startsWith("0:0:0:0:0:0:0") || "127.0.0.1".equals(ip)) {
			return true;
		}

		try {
			String localhost = InetAddress.getLocalHost().getHostName();
			InetAddress[] addrs = InetAddress.getAllByName(localhost);
			for (int i = 0; i < addrs.length; i++) {
				if (ip.equals(addrs[i].getHostName().trim())) {
					logger.info("Local ip" + ip
							+ " is accessing config.html, hostAddress:"
							+ addrs[i].getHostAddress());
					return true;
				}

				// The host-address comparison cuts off any suffix after '/' or, only when there is
				// no '/', after '%'. For example, "fe80:0:0:0:0:0:0:1%eth0" is compared as
				// "fe80:0:0:0:0:0:0:1".
				String hostAddress = addrs[i].getHostAddress().trim();
				int pos = hostAddress.indexOf('/');
				if (pos == -1) {
					pos = hostAddress.indexOf('%');
				}

				// Case-insensitive because IPv6 hex digits can be written in either case.
				if (ip.equalsIgnoreCase(pos != -1 ? hostAddress.substring(0,
						pos) : hostAddress)) {
					logger.info("Local ip" + ip
							+ " is accessing config.html, hostAddress:"
							+ addrs[i].getHostAddress());
					return true;
				}
			}
		} catch (UnknownHostException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Handles the JSON body of a write that the handshake queued. Each branch replies with
	 * {"callback":...} and closes on success, or sends an error reply with the callback on
	 * failure.
	 */
	@Override
	public void onText(String data) throws Exception {

		// HTML escaping is off so characters such as '<' or '=' in stored values are written as-is
		// instead of as unicode escapes.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		if ("gateway".equals(requestType)) {
			Config config = gson.fromJson(data, Config.class);
			Config currentConfig = Config.getInstance();

			boolean licenseChanged = false;
			String licenseLine = config.getBase64LicenseFile();

			// A license counts as changed only when one is present, differs from the current one,
			// and passes isLicenseValid.
			if (licenseLine != null
					&& !licenseLine.equals(currentConfig.getBase64LicenseFile())
					&& isLicenseValid(licenseLine)) {
				licenseChanged = true;
			}

			// Unless the new license was accepted, the license is stripped from the incoming
			// config before it is merged into the live one.
			if (!licenseChanged) {
				config.remove("licenseFile");
			}

			// assign merges the incoming values into the singleton config and returns whether a
			// restart is needed; that flag is returned to the client.
			boolean restart = currentConfig.assign(config);

			// The config is saved before the license is re-checked. An IOException sends an error
			// reply and returns, so neither the license check nor the success reply happens.
			try {
				currentConfig.saveToFile();

				if (licenseChanged) {
					LicenseManager.checkLicense(true);
				}

				logger.info("Connections from " + host
						+ " changed gateway.conf.");
			} catch (IOException e) {
				sendError(Information.ERROR_GENERAL, e.getMessage(), callback);
				logger.log(Level.SEVERE, e.getMessage(), e);
				return;
			}
			// For callback "cb1" and restart true, this sends {"callback":"cb1","restart":true}.
			out.send("{\"callback\":\"" + this.callback + "\",\"restart\":"
					+ restart + "}");
			out.close(null, null);

		} else if ("server".equals(requestType)) {
			// "post" adds a new entry; any other stored action updates an existing one.
			boolean isNew = this.action.equals("post");
			Connection connection = gson.fromJson(data, Connection.class);
			connection.processProtocols();

			ServerListInterface list = UserDataManager.getServerList();
			// Only AbstractServerList exposes add and update, so other list types get an error
			// reply and nothing is stored.
			if (!(list instanceof AbstractServerList)) {
				sendError(Information.ERROR_GENERAL,
						("Operation is not supported type=" + this.requestType)
								+ " action=" + this.action);
				logger.severe("Operation is not supported");
				return;
			}
			boolean isSuccess = isNew ? ((AbstractServerList) list)
					.add(connection) : ((AbstractServerList) list)
					.update(connection);

			if (isSuccess) {
				out.send("{\"callback\":\"" + this.callback + "\"}");
				out.close(null, null);
			} else {
				sendError(Information.ERROR_GENERAL, "Failed to save",
						this.callback);
			}

		} else if ("user".equals(requestType)) {
			boolean isNew = this.action.equals("post");
			final User user = gson.fromJson(data, User.class);

			UserListInterface list = UserDataManager.getUserList();
			// The same type gate as for servers: only AbstractUserList can be edited here.
			if (!(list instanceof AbstractUserList)) {
				sendError(Information.ERROR_GENERAL,
						("Operation is not supported type=" + this.requestType)
								+ " action=" + this.action);
				logger.severe("Operation is not supported");
				return;
			}
			boolean isSuccess = isNew ? ((AbstractUserList) list).add(user)
					: ((AbstractUserList) list).update(user);

			if (isSuccess) {
				out.send("{\"callback\":\"" + this.callback + "\"}");
				out.close(null, null);
			} else {
				sendError(Information.ERROR_GENERAL, "Failed to save",
						this.callback);
			}

		} else if ("symlink".equals(requestType)) {

			boolean isNew = this.action.equals("post");

			// Symlinks use a separate Gson that reads Date fields as epoch milliseconds. A JSON
			// value of 1000 becomes one second after the epoch.
			GsonBuilder gsonBuilder = new GsonBuilder().disableHtmlEscaping();
			gsonBuilder.registerTypeAdapter(Date.class,
					new JsonDeserializer<Date>() {
						public Date deserialize(JsonElement jsonElement,
								Type type,
								JsonDeserializationContext jsonDeserializationContext)
								throws JsonParseException {
							return new Date(jsonElement.getAsJsonPrimitive()
									.getAsLong());
						}
					});
			gson = gsonBuilder.create();
			SymLink symLink = gson.fromJson(data, SymLink.class);
			AbstractSymLinkList list = UserDataManager.getSymLinkList();
			boolean isSuccess = isNew ? list.add(symLink) : list
					.update(symLink);

			if (isSuccess) {
				out.send("{\"callback\":\"" + this.callback + "\"}");
				out.close(null, null);
			} else {
				sendError(Information.ERROR_GENERAL, "Failed to save",
						this.callback);
			}

		} else if ("userGroup".equals(requestType)) {

			boolean isNew = this.action.equals("post");
			UserGroup userGroup = gson.fromJson(data, UserGroup.class);
			GroupStore group = UserDataManager.getUserGroupStore();
			// When no user group store exists yet, loadUserGroupList(true) is called to obtain one
			// before adding or updating.
			if (group == null) {
				group = UserDataManager.loadUserGroupList(true);
			}
			boolean isSuccess = isNew ? group.add(userGroup) : group
					.update(userGroup);

			if (isSuccess) {
				out.send("{\"callback\":\"" + this.callback + "\"}");
				out.close(null, null);
			} else {
				sendError(Information.ERROR_GENERAL, "Failed to save",
						this.callback);
			}

		} else if ("serverGroup".equals(requestType)) {

			boolean isNew = this.action.equals("post");
			ServerGroup serverGroup = gson.fromJson(data, ServerGroup.class);
			GroupStore group = UserDataManager.getServerGroupStore();
			// The server group store is obtained the same way when it is still null.
			if (group == null) {
				group = UserDataManager.loadServerGroupList(true);
			}
			boolean isSuccess = isNew ? group.add(serverGroup) : group
					.update(serverGroup);

			if (isSuccess) {
				out.send("{\"callback\":\"" + this.callback + "\"}");
				out.close(null, null);
			} else {
				sendError(Information.ERROR_GENERAL, "Failed to save",
						this.callback);
			}
		} else {
			// An unknown or absent requestType is only logged; no reply is sent and the connection
			// stays open.
			logger.severe("Invalid type for ConfigHandler:" + this.requestType);
		}

		// Clearing the pending request means a later text message without a new handshake falls to
		// the invalid-type branch instead of repeating the write.
		this.callback = null;
		this.requestType = null;
		this.action = null;
	}

	/**
	 * Adds the callback as the first member by dropping the leading character of json. For json
	 * {"a":1} and callback cb, tail is ","a":1} and the result is {"callback":"cb","a":1}. A null
	 * json or one shorter than three characters, such as "{}", gives {"callback":"cb"}.
	 */
	public static String buildCallbackJson(String json, String callback) {

		final String tail;
		if (json != null && json.length() >= 3) {
			tail = "\"," + json.substring(1);
		} else {
			tail = "\"}";
		}
		return "{\"callback\":\"" + callback + tail;
	}

	/**
	 * Checks access, then either answers a read or delete right away or queues a write for onText.
	 * Remove, servers_h and notify requests send no reply.
	 */
	@Override
	public void processHandShake(String path, Map<String, String> params)
			throws Exception {
		this.host = params.get("__host");
		boolean allowRemoteManage = Config.getInstance().allowRemoteManage();
		logger.info("Connections from " + host
				+ " is trying to change configuraiton. + allowRemoteManage:"
				+ allowRemoteManage);

		String remoteIp = params.get("__ip");
		String enteredPwd = params.get("gwPwd");
		String currentPwd = Config.getInstance().getPassword();
		// MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first difference;
		// a missing password on either side leaves authorized false.
		this.authorized = enteredPwd != null
				&& currentPwd != null
				&& MessageDigest.isEqual(
						enteredPwd.getBytes(StandardCharsets.UTF_8),
						currentPwd.getBytes(StandardCharsets.UTF_8));

		boolean trustIp = isLocalAddress(remoteIp);

		// A matching password counts only when remote management is enabled, while a local caller
		// needs no password. If both fail, the "CONFIG" TCP connection rule for the remote IP can
		// still allow access.
		boolean isAllow = (authorized && allowRemoteManage) || trustIp;

		if (!isAllow) {
			if (UserDataManager.allowTcpConnection("CONFIG",
					remoteIp, 0, true)) {
				isAllow = true;
			}
		}

		// The callback is read before the refusal branch so the error reply can carry it.
		this.callback = params.get("callback");

		if (!isAllow) {
			// With a password configured, the refusal reports an auth error; with none, it reports
			// that only local hosts may connect.
			int error = (currentPwd != null) ? Information.ERROR_AUTH
					: Information.ERROR_LOCAL_HOST_ONLY;
			sendError(error, null, this.callback);
			logger.warning("Aeccesing config.html refused, from:" + remoteIp);
			return;
		}

		String type = params.get("type");
		String action = params.get("action");
		// For "gateway", "get" sends the config JSON built with the callback, "put" queues the
		// body for onText, and any other action is only logged.
		if ("gateway".equals(type)) {
			if ("get".equals(action)) {

				out.send(Config.getInstance().toJson(this.callback));
				out.close(null, null);

			} else if ("put".equals(action)) {
				this.requestType = "gateway";
				this.action = "put";
			} else {
				logger.severe("Invalid action:" + action);
			}

		} else if ("servers".equals(type)) {
			if ("get".equals(action)) {
				String json;
				ServerListInterface list = UserDataManager.getServerList();
				// If the list is not an AbstractServerList, "{}" is sent, which buildCallbackJson
				// turns into just {"callback":"..."}.
				if (list instanceof AbstractServerList) {
					json = ((AbstractServerList) list).toJsonTable(null);
				} else {
					json = "{}";
				}
				json = buildCallbackJson(json, this.callback);
				out.send(json);
				out.close(null, null);

			} else if ("remove".equals(action)) {
				String id = params.get("id");
				// Without an id the request ends silently; otherwise the entry is deleted with no
				// reply.
				if (id == null) {
					return;
				}
				ServerListInterface list = UserDataManager.getServerList();
				if (list instanceof AbstractServerList) {
					((AbstractServerList) list).delete(id);
				}
			}
		} else if ("server".equals(type)) {
			if ("get".equals(action)) {
				ServerListInterface list = UserDataManager.getServerList();
				String id = params.get("id");

				Connection c = list.getConnectionById(id);
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				String json = gson.toJson(c, Connection.class);
				json = buildCallbackJson(json, this.callback);
				out.send(json);
				out.close(null, null);

			} else {
				this.requestType = "server";
				this.action = action;
			}
		} else if ("servers_h".equals(type)) {

			// Stores the "sType" value and a display flag on the server list and persists it. The
			// flag is true only for "true" or "on"; no reply is sent.
			final String serverType = params.get("sType");

			String displayCmd = params.get("display");
			final boolean isDisplay = displayCmd != null
					&& (displayCmd.equals("true") || displayCmd.equals("on"));
			ServerListInterface list = UserDataManager.getServerList();
			if (list instanceof AbstractServerList) {
				((AbstractServerList) list).type = serverType;
				((AbstractServerList) list).display = isDisplay;
				((AbstractServerList) list).persistent();
			}

		} else if ("users".equals(type)) {

			if ("get".equals(action)) {
				String json;
				UserListInterface list = UserDataManager.getUserList();
				if (list instanceof AbstractUserList) {
					json = ((AbstractUserList) list).toJsonTable();
				} else {
					json = "{}";
				}
				json = buildCallbackJson(json, this.callback);

				out.send(json);
				out.close(null, null);

			} else if ("remove".equals(action)) {
				String username = params.get("name");
				if (username == null) {
					return;
				}
				UserListInterface list = UserDataManager.getUserList();
				if (list instanceof AbstractUserList) {
					((AbstractUserList) list).delete(username);
				}
			} else if ("import".equals(action)) {

				// Imports directory users using the given credentials, domain, server, OU and
				// servers, then persists the list.
				String userName = params.get("user");
				String pwd = params.get("pwd");
				String domain = params.get("domain");
				String server = params.get("server");
				String ou = params.get("ou");
				String servers = params.get("servers");
				UserListInterface list = UserDataManager.getUserList();

				if (list instanceof AbstractUserList) {
					try {
						((AbstractUserList) list).importADUser(userName, pwd, domain,
								server, ou, servers);
						((AbstractUserList) list).persistent();
					} catch (Exception e) {
						// An import failure is sent as a Message JSON wrapped with the callback,
						// and the method returns before the success reply.
						Message message = new Message(2,
								Information.ERROR_GENERAL, e.getMessage());
						String json = message.toJSON();
						out.send(buildCallbackJson(json, this.callback));
						out.close(null, null);
						return;
					}
				}

				// On success "{}" is shorter than three characters, so the reply is just
				// {"callback":"..."}.
				out.send(buildCallbackJson("{}", this.callback));
				out.close(null, null);

			}

		} else if ("user".equals(type)) {

			if ("get".equals(action)) {

				UserListInterface list = UserDataManager.getUserList();
				String id = params.get("id");
				// The "id" parameter is used as the user name for the lookup.
				final User user = list.getUserByName(id);
				final Gson gson = new GsonBuilder().disableHtmlEscaping()
						.create();
				String json = gson.toJson(user, User.class);
				json = buildCallbackJson(json, this.callback);
				out.send(json);
				out.close(null, null);

			} else {
				this.requestType = "user";
				this.action = action;
			}
		} else if ("symlinks".equals(type)) {

			if ("get".equals(action)) {

				AbstractSymLinkList list = UserDataManager.getSymLinkList();
				String json = list.toJsonTable();
				json = buildCallbackJson(json, this.callback);
				out.send(json);
				out.close(null, null);

			} else if ("remove".equals(action)) {
				String linkName = params.get("id");
				if (linkName == null) {
					return;
				}
				UserDataManager.getSymLinkList().delete(linkName);
			}
		} else if ("symlink".equals(type)) {
			if ("get".equals(action)) {
				AbstractSymLinkList list = UserDataManager.getSymLinkList();
				String linkName = params.get("id");

				SymLink symLink = list.getSymLink(linkName);
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				String json = gson.toJson(symLink, SymLink.class);
				json = buildCallbackJson(json, this.callback);
				out.send(json);
				out.close(null, null);
			} else {
				this.requestType = "symlink";
				this.action = action;
			}
		} else if ("sessions".equals(type)) {
			if ("get".equals(action)) {

				String json = ClientManager.getInstance().toJsonTable();
				json = buildCallbackJson(json, this.callback);
				out.send(json);
				out.close(null, null);

			} else if ("remove".equals(action)) {

				String id = params.get("id");
				if (id == null) {
					return;
				}
				ClientManager.getInstance().terminateSession(id);

			} else if ("notify".equals(action)) {
				// "sendTo" is split on commas into session ids, so "a,b" gives ["a","b"]. A
				// missing or empty value passes null ids to notify.
				String msg = params.get("msg");
				String sendTo = params.get("sendTo");
				String ids[] = null;
				if (sendTo != null && sendTo.length() > 0) {
					ids = sendTo.split(",");
				}
				ClientManager.getInstance().notify(msg, ids);
			}
		} else if ("userGroups".equals(type)) {
			// The store can be null: "get" then answers "{}" and "remove" returns without action.
			GroupStore store = UserDataManager.getUserGroupStore();
			if ("get".equals(action)) {
				String json;

				if (store == null) {
					json = "{}";
				} else {
					json = store.toJsonTable(GroupQuery.all);
				}
				json = buildCallbackJson(json, this.callback);
				out.send(json);
				out.close(null, null);
			} else if ("remove".equals(action)) {
				String groupName = params.get("name");
				if (groupName == null || store == null) {
					return;
				}
				store.delete(groupName);
			}

		} else if ("userGroup".equals(type)) {
			if ("get".equals(action)) {
				String id = params.get("id");
				UserGroup group = UserDataManager.getUserGroupList()
						.getUserGroupByName(id);
				final Gson gson = new GsonBuilder().disableHtmlEscaping()
						.create();
				String json = gson.toJson(group, UserGroup.class);
				json = buildCallbackJson(json, this.callback);
				out.send(json);
				out.close(null, null);
			} else {
				this.requestType = "userGroup";
				this.action = action;
			}
		} else if ("serverGroups".equals(type)) {

			GroupStore store = UserDataManager.getServerGroupStore();
			if ("get".equals(action)) {
				String json;
				if (store == null) {
					json = "{}";
				} else {
					json = store.toJsonTable(GroupQuery.all);
				}

				json = buildCallbackJson(json, this.callback);
				out.send(json);
				out.close(null, null);

			} else if ("remove".equals(action)) {
				String name = params.get("name");
				if (name == null) {
					return;
				}
				store.delete(name);
			}
		} else if ("serverGroup".equals(type)) {
			if ("get".equals(action)) {
				GroupStore store = UserDataManager.getServerGroupStore();
				// The single server group is looked up by the "name" parameter, unlike the other
				// single-item gets, which use "id".
				String name = params.get("name");
				ServerGroup group = (ServerGroup) store.getByName(name);

				final Gson gson = new GsonBuilder().disableHtmlEscaping()
						.create();
				String json = gson.toJson(group, ServerGroup.class);
				json = buildCallbackJson(json, this.callback);
				out.send(json);
				out.close(null, null);
			} else {
				this.requestType = "serverGroup";
				this.action = action;
			}
		}

	}
}
