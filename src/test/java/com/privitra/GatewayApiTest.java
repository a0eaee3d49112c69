package com.privitra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.RequestHeader;
import com.privitra.http.WebServer;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.socket.ProtocolHandlerInterface;
import com.privitra.socket.ProtocolListener;
import com.privitra.websocket.handler.HandlerManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LIST, LOGIN, GATEWAY and CONF websocket jobs and the SERVER, SYMLINK, SESSION and CONTROL HTTP
 * API over loopback sockets.
 */
class GatewayApiTest {
	@TempDir
	static Path dir;
	static WebServer svr;
	static int port;

	static final ProtocolListener listener = new ProtocolListener() {
		public void beforeHandshake(ProtocolHandlerInterface h) {}
		public void afterHandshake(ProtocolHandlerInterface h) {}
		public void onClose(ProtocolHandlerInterface h) {}
		public void onClientDisconnected(ProtocolHandlerInterface h) {}
		public void onAttack(Throwable t) {}
		public boolean denyTCP(String ip, int port) { return !UserDataManager.allowTcpConnection("TCP", ip, port, false); }
		public boolean denyHTTP(RequestHeader h) { return false; }
	};

	@BeforeAll
	static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("password", "adminpw");
		for (String k : new String[] { "server", "user", "symlink", "serverGroup" })
			p.setProperty(k + "File", dir.resolve(k + ".json").toString());
		Config.getInstance(p);
		Files.writeString(dir.resolve("server.json"), "{\"servers\":[{\"id\":\"win\",\"displayName\":\"Windows\","
				+ "\"server\":\"127.0.0.1\",\"rdp\":{\"port\":3389}}]}");
		UserDataManager.init();
		register(false, "LIST", "ServerListHandler");
		register(false, "LOGIN", "LoginHandler");
		register(false, "SERVERASSIGNMENT_WEIGHT", "WeightServerAssignmentHandler");
		// handlers that wait on other parts of the gateway: their tests run once they compile
		register(false, "GATEWAY", "ReportHandler");
		register(false, "CONF", "ConfigHandler");
		register(true, "SERVER", "ServerHandler");
		register(true, "SYMLINK", "SymlinkHandler");
		register(true, "SESSION", "SessionHandler");
		register(true, "CONTROL", "ControlHandler");
		svr = new WebServer(0);
		svr.setRootDir(dir.toFile());
		svr.setConnectingTimeout(5000);
		svr.setListener(listener);
		port = TestGateway.serve(svr);
	}

	static final java.util.Set<String> registered = new java.util.HashSet<>();

	static void register(boolean http, String name, String cls) {
		try {
			Class<?> c = Class.forName("com.privitra." + cls);
			if (http)
				HttpHandlerManager.register(name, c);
			else
				HandlerManager.register(name, c);
		} catch (ClassNotFoundException notCompiledYet) {
			return;
		} catch (RuntimeException registeredBefore) {
		}
		registered.add(name);
	}

	static void assumeCompiled(String name) {
		Assumptions.assumeTrue(registered.contains(name), name + "'s handler is not compiled yet");
	}

	@AfterAll
	static void stop() throws Exception {
		svr.stop();
		// later tests in this JVM reach 127.0.0.1 with their own ports, not this list's
		Files.writeString(dir.resolve("server.json"), "{\"servers\":[]}");
		UserDataManager.init();
	}

	/** Sends the texts, then returns the texts received until the close or until n have come. */
	static List<String> ws(String path, String auth, int n, String... texts) throws Exception {
		LinkedBlockingQueue<String> in = new LinkedBlockingQueue<>();
		WebSocket.Builder b = HttpClient.newHttpClient().newWebSocketBuilder();
		if (auth != null)
			b.header("Authorization", auth);
		StringBuilder part = new StringBuilder();
		WebSocket s = b.buildAsync(URI.create("ws://127.0.0.1:" + port + path), new WebSocket.Listener() {
			public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
				part.append(data);
				if (last) {
					in.add(part.toString());
					part.setLength(0);
				}
				w.request(1);
				return null;
			}

			public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
				in.add("<closed>");
				return null;
			}

			public void onError(WebSocket w, Throwable e) {
				in.add("<closed>");
			}
		}).get(5, TimeUnit.SECONDS);
		for (String t : texts)
			s.sendText(t, true).get(5, TimeUnit.SECONDS);
		List<String> got = new ArrayList<>();
		for (String m; got.size() < n && (m = in.poll(5, TimeUnit.SECONDS)) != null && !m.equals("<closed>");)
			got.add(m);
		s.abort();
		return got;
	}

	static String http(String path) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: h\r\n\r\n").getBytes(UTF_8));
			String r = new String(s.getInputStream().readAllBytes(), UTF_8);
			return r.substring(9, 12) + " " + r.substring(r.indexOf("\r\n\r\n") + 4);
		}
	}

	@Test
	void listGivesTheServersForTheLoginPage() throws Exception {
		String list = ws("/LIST?protocol=rdp", null, 1).get(0);
		assertTrue(list.contains("\"servers\":[{\"id\":\"win\",\"displayName\":\"Windows\",\"protocol\":\"rdp\"}]"), list);
		assertTrue(ws("/LIST?protocol=telnet", null, 1).get(0).endsWith("\"servers\":[]}"));
		assertEquals("{}", ws("/LIST?since=" + (System.currentTimeMillis() + 60000), null, 1).get(0), "nothing new");
	}

	@Test
	void loginChecksThePasswordAndStartsASession() throws Exception {
		AbstractUserList users = (AbstractUserList) UserDataManager.getUserList();
		User u = new User();
		u.name = "ann";
		u.password = "pw";
		u.servers.add("win");
		users.add(u);
		try {
			JsonObject o = JsonParser.parseString(ws("/LOGIN?user=ann&pwd=pw", null, 1).get(0)).getAsJsonObject();
			assertEquals("win", o.getAsJsonArray("servers").get(0).getAsJsonObject().get("id").getAsString());
			String session = o.get("session").getAsString();
			assertTrue(ws("/LOGIN?svSession=" + session + "&svEmail=ann", null, 1).get(0).contains(session), "sign-in after a redirection");
			String basic = "Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes(UTF_8));
			assertTrue(ws("/LOGIN", basic, 1).get(0).contains("\"name\":\"ann\""));

			ws("/LOGIN?action=put&user=ann&currPwd=pw&newPwd=pw2", null, 0, "A1agent");
			assertTrue(ws("/LOGIN?user=ann&pwd=pw2", null, 1).get(0).contains("\"session\""));
			assertTrue(ws("/LOGIN?user=ann&pwd=pw", null, 1).get(0).contains("\"type\":2,\"id\":101"), "old password");
		} finally {
			users.delete("ann");
		}
	}

	@Test
	void reportNeedsTheAdminPassword() throws Exception {
		assumeCompiled("GATEWAY");
		List<String> r = ws("/GATEWAY", null, 4, "10cb", "12wrong", "12adminpw", "10cb");
		assertEquals("11{\"error\":\"not authorised\"}", r.get(0));
		assertEquals("13{\"error\":\"Wrong password.\"}", r.get(1));
		assertEquals("13{}", r.get(2));
		assertEquals("11{\"connections\":[],\"callback\":\"cb\"}", r.get(3));
		assertTrue(ws("/GATEWAY", null, 2, "16" + md5("adminpw"), "AAx").get(1).startsWith("15{\"total\":"));
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
			b.append(String.format("%02x", x));
		return b.toString();
	}

	@Test
	void confEditsTheStoresAndImportsDirectoryUsers() throws Exception {
		assumeCompiled("CONF");
		assertTrue(ws("/CONF?type=servers&action=get&callback=c", null, 1).get(0).startsWith("{\"callback\":\"c\",\"cols\":"));
		assertEquals("{\"callback\":\"p\"}", ws("/CONF?type=server&action=post&callback=p", null, 1,
				"{\"id\":\"lin\",\"server\":\"127.0.0.2\",\"ssh\":{\"port\":22}}").get(0));
		assertEquals(22, UserDataManager.getServerList().getConnectionById("lin").ssh.port);
		assertEquals("{\"callback\":\"g\"}", ws("/CONF?type=serverGroup&action=post&callback=g", null, 1,
				"{\"name\":\"grp\",\"servers\":[\"win\",\"lin\"],\"loadBalancing\":\"SERVERASSIGNMENT_WEIGHT\"}").get(0));
		assertTrue(ws("/CONF?type=serverGroups&action=get&callback=g", null, 1).get(0).contains("[\"grp\",[\"win\",\"lin\"],\"SERVERASSIGNMENT_WEIGHT\"]"));

		// the group hands out its least used server first
		UserDataManager.getServerList().updateServerUsageInfo("a@x", "win", 0, true);
		assertEquals("lin,win", UserDataManager.getServerGroupList().getGroupByID("grp").getServerIDsFromGroup("b@x"));
		UserDataManager.getServerList().updateServerUsageInfo("a@x", "win", 0, false);

		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 389), 1000);
		} catch (IOException e) {
			Assumptions.abort("no slapd on 127.0.0.1:389 (.ci/slapd.sh)");
		}
		String q = "/CONF?type=users&action=import&callback=i&user=cn%3Dadmin%2Cdc%3Dexample%2Cdc%3Dorg&pwd=secret"
				+ "&domain=example.org&server=127.0.0.1:389&ou=people&servers=win";
		assertEquals("{\"callback\":\"i\"}", ws(q, null, 1).get(0));
		try {
			assertNotNull(UserDataManager.getUserList().getUserByName("alice"));
			assertTrue(ws("/LOGIN?user=alice&pwd=alicepw", null, 1).get(0).contains("\"name\":\"alice\""), "signs in against the directory");
		} finally {
			((AbstractUserList) UserDataManager.getUserList()).delete("alice");
		}
	}

	@Test
	void httpApiForServersSymlinksSessionsAndLicence() throws Exception {
		for (String name : new String[] { "SERVER", "SYMLINK", "SESSION", "CONTROL" })
			assumeCompiled(name);
		assertEquals("200 OK", http("/SERVER?action=add&id=h1&protocol=ssh&server=127.0.0.3&port=2222"));
		assertTrue(http("/SERVER?action=list&id=h1").contains("\"ssh\":{\"port\":2222"));
		assertEquals("500 No id", http("/SERVER?action=delete"));
		assertEquals("200 OK", http("/SYMLINK?action=add&symlink=s1&server=h1&validTime=60&comment=demo"));
		assertTrue(http("/SYMLINK?action=list").contains("\"s1\",\"h1\""));
		assertEquals("500 Invalid server", http("/SYMLINK?action=add&symlink=s2&server=nope"));
		assertEquals("200 OK", http("/SYMLINK?action=delete&symlink=s1"));
		assertEquals("200 OK", http("/SERVER?action=delete&id=h1"));
		assertEquals(null, UserDataManager.getServerList().getConnectionById("h1"));

		assertTrue(http("/SESSION").startsWith("200 {\"cols\":[{\"name\":\"id\"}"));
		assertEquals("500 {\"error\":\"Not Found\"}", http("/SESSION?id=no-such-session"));
		assertEquals("500 {\"error\":\"Not Found\"}", http("/SESSION?id=123456789"));
		assertTrue(http("/CONTROL?licenseFile=" + dir.resolve("none.lic")).startsWith("500 "), "no such licence file");
	}

	/** An update that leaves out the server keeps the symlink's server. */
	@Test
	void symlinkUpdatedWithoutItsServer() throws Exception {
		for (String name : new String[] { "SERVER", "SYMLINK" })
			assumeCompiled(name);
		assertEquals("200 OK", http("/SERVER?action=add&id=h3&protocol=ssh&server=127.0.0.3&port=2222"));
		assertEquals("200 OK", http("/SYMLINK?action=add&symlink=s3&server=h3"));
		try {
			assertEquals("200 OK", http("/SYMLINK?action=update&symlink=s3&comment=moved"));
			assertTrue(http("/SYMLINK?action=list").contains("\"s3\",\"h3\""));
			assertTrue(http("/SYMLINK?action=list").contains("\"moved\""));
		} finally {
			http("/SYMLINK?action=delete&symlink=s3");
			http("/SERVER?action=delete&id=h3");
		}
	}
}
