package com.privitra.gateway.connection;

import com.privitra.GroupStore;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.gateway.connection.json.JsonSymLinkList;
import com.privitra.gateway.connection.json.JsonUserList;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The gateway's users, servers, symlinks and groups, loaded by init() from the files gateway.conf
 * names (userFile, serverFile, symlinkFile, userGroupFile, serverGroupFile; the first two also
 * set by -u and -s). A relative name is taken in the directory of gateway.conf when that is a
 * plain file, else in the working directory; a missing file is an empty list. The group files are
 * loaded only when they exist, or when the first group is added.
 */
public class UserDataManager {
	private static final Logger logger = Logger.getLogger(UserDataManager.class.getName());

	private static ServerListInterface serverList;
	private static UserListInterface userList;
	private static AbstractSymLinkList symLinkList;
	private static UserGroupList userGroups;
	private static ServerGroupList serverGroups;

	public static synchronized void init() throws IOException {
		Config cfg = Config.getInstance();
		serverList = new JsonServerList(file(cfg.getServerFile()));
		userList = new JsonUserList(file(cfg.getUserFile()));
		symLinkList = new JsonSymLinkList(file(cfg.getProperty("symlinkFile", "symlinks.json")));
		userGroups = null;
		serverGroups = null;
		loadUserGroupList(false);
		loadServerGroupList(false);
		logger.info("Users, servers and symlinks loaded from " + file(cfg.getUserFile()).getAbsoluteFile().getParent());
	}

	private static File file(String name) {
		File f = new File(name);
		if (!f.isAbsolute() && Config.configFile != null && new File(Config.configFile).isFile()) {
			f = new File(new File(Config.configFile).getAbsoluteFile().getParentFile(), name);
		}
		return f;
	}

	public static ServerListInterface getServerList() {
		return serverList;
	}

	public static UserListInterface getUserList() {
		return userList;
	}

	public static AbstractSymLinkList getSymLinkList() {
		return symLinkList;
	}

	public static ServerGroupList getServerGroupList() {
		return serverGroups;
	}

	public static GroupStore getServerGroupStore() {
		return serverGroups;
	}

	public static UserGroupList getUserGroupList() {
		return userGroups;
	}

	public static GroupStore getUserGroupStore() {
		return userGroups;
	}

	/** The user groups; with create, an empty store when the file does not exist yet. */
	public static synchronized GroupStore loadUserGroupList(boolean create) throws IOException {
		File f = file(Config.getInstance().getProperty("userGroupFile", "userGroups.json"));
		if (userGroups == null && (create || f.exists())) {
			userGroups = new UserGroupList(f);
		}
		return userGroups;
	}

	/** The server groups; with create, an empty store when the file does not exist yet. */
	public static synchronized GroupStore loadServerGroupList(boolean create) throws IOException {
		File f = file(Config.getInstance().getProperty("serverGroupFile", "serverGroups.json"));
		if (serverGroups == null && (create || f.exists())) {
			serverGroups = new ServerGroupList(f);
		}
		return serverGroups;
	}

	/**
	 * Whether a client at ip may make a connection of this kind ("TCP" for any connection,
	 * "CONFIG" for the admin console). gateway.conf's deny&lt;kind&gt; and allow&lt;kind&gt; (e.g.
	 * denyTCP, allowCONFIG) list addresses, '*' matching any run of characters, separated by ';'
	 * or ','. A denied address is refused; when an allow list is set only its addresses pass;
	 * without one, strict refuses and otherwise all pass.
	 */
	public static boolean allowTcpConnection(String kind, String ip, int port, boolean strict) {
		Config cfg = Config.getInstance();
		if (ip == null) {
			return false;
		}
		if (matches(cfg.getProperty("deny" + kind), ip)) {
			return false;
		}
		String allow = cfg.getProperty("allow" + kind);
		if (allow == null || allow.trim().isEmpty()) {
			return !strict;
		}
		return matches(allow, ip);
	}

	private static boolean matches(String list, String ip) {
		if (list == null) {
			return false;
		}
		for (String p : list.split("\\s*[;,]\\s*")) {
			p = p.trim();
			if (!p.isEmpty() && Pattern.matches(Pattern.quote(p).replace("*", "\\E.*\\Q"), ip.trim())) {
				return true;
			}
		}
		return false;
	}
}
