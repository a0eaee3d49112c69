package com.privitra.gateway.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.gateway.connection.json.JsonSymLinkList;
import com.privitra.gateway.connection.json.JsonUserList;
import com.privitra.websocket.handler.HandlerManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

import net.renvatec.rdp.interfaces.RdpConfig;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreRulesTest {
	@TempDir
	Path dir;

	@Test
	void listsKeepWhatWasSavedAndApplyTheirRules() throws Exception {
		File servers = dir.resolve("servers.json").toFile();
		JsonServerList sl = new JsonServerList(servers);
		Connection c = new Connection();
		c.id = "win";
		c.server = "win.example";
		c.processProtocols();
		c.rdp.port = 3390;
		c.rdp.username = "bob";
		sl.type = AbstractServerList.RESTRICTED;
		assertTrue(sl.add(c));
		assertFalse(sl.add(c), "a second server with the same id");

		JsonServerList back = new JsonServerList(servers);
		assertEquals(3390, back.getConnectionById("win").rdp.port);
		assertEquals("win", back.getConnectionByIdOrServer("WIN.example").id);
		assertTrue(back.isAllowed("win.example"));
		assertFalse(back.isAllowed("other.example"), "restricted list");
		assertEquals("{\"type\":\"restricted\",\"modified\":" + servers.lastModified()
				+ ",\"servers\":[{\"id\":\"win\",\"displayName\":\"win\",\"protocol\":\"rdp\"}]}", back.toJson("rdp"));
		assertTrue(back.toJson("ssh").endsWith("\"servers\":[]}"));

		RdpConfig cfg = new RdpConfig();
		cfg.username = "alice";
		back.getConnectionById("win").rdp.assignConfig(cfg, true);
		assertEquals(3390, cfg.port);
		assertEquals("alice", cfg.username, "the user's own credentials stay");
		back.getConnectionById("win").rdp.assignConfig(cfg, false);
		assertEquals("bob", cfg.username);

		File users = dir.resolve("users.json").toFile();
		JsonUserList ul = new JsonUserList(users);
		User u = new User();
		u.name = "Alice";
		u.password = "pw";
		u.servers.add("win");
		assertTrue(ul.add(u));
		JsonUserList ub = new JsonUserList(users);
		assertNull(ub.getUserByName("alice", "wrong"));
		assertEquals("Alice", ub.getUserByName("alice", "pw").name);

		File links = dir.resolve("symlinks.json").toFile();
		SymLink l = new Gson().fromJson("{\"id\":\"s1\",\"resourceId\":\"win\",\"validFrom\":1000}", SymLink.class);
		new JsonSymLinkList(links).add(l);
		assertTrue(new JsonSymLinkList(links).getSymLink("s1").isValid());
		assertTrue(new JsonSymLinkList(links).toJsonTable().contains("[\"s1\",\"win\",1000,null,null,null]"));
	}

	@Test
	void directoryUsersAreImportedAndSignInAgainstTheDirectory() throws Exception {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 389), 1000);
		} catch (IOException e) {
			Assumptions.abort("no slapd on 127.0.0.1:389 (.ci/slapd.sh)");
		}
		JsonUserList ul = new JsonUserList(dir.resolve("ad.json").toFile());
		ul.importADUser("cn=admin,dc=example,dc=org", "secret", "example.org", "127.0.0.1:389", "people", "win, lin");
		User alice = ul.getUserByName("alice");
		assertEquals("uid=alice,ou=people,dc=example,dc=org", alice.dn);
		assertEquals(java.util.Arrays.asList("win", "lin"), alice.servers);
		assertEquals(alice, ul.getUserByName("alice", "alicepw"));
		assertNull(ul.getUserByName("alice", "wrong"));
		assertNull(ul.getUserByName("alice", ""), "no anonymous bind");
	}

	@Test
	void symlinkValidityWindow() {
		long now = System.currentTimeMillis();
		SymLink l = new SymLink();
		assertTrue(l.isValid(), "open at both ends");
		l.setValidFrom(new Date(now + 60000));
		assertFalse(l.isValid(), "not yet");
		l.setValidFrom(new Date(now - 120000));
		l.setValidTo(new Date(now - 60000));
		assertFalse(l.isValid(), "over");
		l.setValidTime("5");
		assertTrue(l.isValid(), "five minutes from validFrom");
		l.setValidTime("1");
		assertFalse(l.isValid());
	}

	@Test
	void serverGroupsHandOutServersByTheirHandler() throws Exception {
		Properties p = new Properties();
		p.setProperty("serverFile", dir.resolve("s.json").toString());
		p.setProperty("userFile", dir.resolve("u.json").toString());
		p.setProperty("symlinkFile", dir.resolve("l.json").toString());
		p.setProperty("serverGroupFile", dir.resolve("g.json").toString());
		Config.getInstance(p);
		UserDataManager.init();
		for (String n : new String[] { "RANDOM", "REUSE" }) {
			try {
				HandlerManager.register("SERVERASSIGNMENT_" + n, Class.forName("com.privitra." + n.charAt(0)
						+ n.substring(1).toLowerCase() + "ServerAssignmentHandler"));
			} catch (RuntimeException registeredBefore) {
			}
		}
		AbstractServerList sl = (AbstractServerList) UserDataManager.getServerList();
		for (String id : new String[] { "a", "b" }) {
			Connection c = new Connection();
			c.id = id;
			sl.add(c);
		}
		ServerGroup g = new Gson().fromJson("{\"name\":\"g\",\"servers\":[\"a\",\"b\",\"gone\"],"
				+ "\"loadBalancing\":\"SERVERASSIGNMENT_REUSE\"}", ServerGroup.class);
		UserDataManager.loadServerGroupList(true).add(g);
		ServerGroup group = UserDataManager.getServerGroupList().getGroupByID("g");

		sl.updateServerUsageInfo("x@y", "b", 3600000, true);
		sl.updateServerUsageInfo("x@y", "b", 0, false);
		assertEquals("b", group.getServerIDsFromGroup("X@y"), "held for an hour after leaving");
		assertEquals(2, group.getServerIDsFromGroup("other@y").split(",").length);
		sl.updateServerUsageInfo("z@y", "a", 0, true);
		sl.updateServerUsageInfo("z@y", "a", 0, false);
		assertEquals(2, group.getServerIDsFromGroup("z@y").split(",").length, "no hold without a release delay");

		ServerGroup unknown = new ServerGroup();
		unknown.setServers(java.util.Arrays.asList("a", "b"));
		unknown.setServerAssignmentHandler("NO_SUCH_HANDLER");
		assertTrue(unknown.getAssignmentHandlerImpl() instanceof com.privitra.RandomServerAssignmentHandler);
	}

	@Test
	void tcpAndConfigAccessRules() {
		Properties p = new Properties();
		p.setProperty("denyTCP", "10.1.*; 192.168.5.5");
		p.setProperty("allowCONFIG", "127.0.0.1");
		Config.getInstance(p);
		assertFalse(UserDataManager.allowTcpConnection("TCP", "10.1.2.3", 1000, false));
		assertFalse(UserDataManager.allowTcpConnection("TCP", "192.168.5.5", 1000, false));
		assertTrue(UserDataManager.allowTcpConnection("TCP", "192.168.5.50", 1000, false));
		assertTrue(UserDataManager.allowTcpConnection("CONFIG", "127.0.0.1", 0, true));
		assertFalse(UserDataManager.allowTcpConnection("CONFIG", "127.0.0.2", 0, true));
		p.remove("allowCONFIG");
		Config.getInstance(p);
		assertFalse(UserDataManager.allowTcpConnection("CONFIG", "127.0.0.1", 0, true), "strict without a list");
	}
}
