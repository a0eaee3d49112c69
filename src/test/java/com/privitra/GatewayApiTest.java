package com.privitra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.RequestHeader;
import com.privitra.http.WebServer;
import com.privitra.socket.ProtocolHandlerInterface;
import com.privitra.socket.ProtocolListener;
import com.privitra.websocket.handler.HandlerManager;

import java.io.IOException;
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LIST and LOGIN websocket jobs over a loopback socket. */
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
		String[] ws = { "LIST", "LOGIN" };
		Class<?>[] wsc = { ServerListHandler.class, LoginHandler.class };
		for (int i = 0; i < ws.length; i++) {
			try {
				HandlerManager.register(ws[i], wsc[i]);
			} catch (RuntimeException registeredBefore) {
			}
		}
		svr = new WebServer(0);
		svr.setRootDir(dir.toFile());
		svr.setConnectingTimeout(5000);
		svr.setListener(listener);
		svr.bind("127.0.0.1");
		new Thread(svr).start();
		for (int i = 0; ((TcpServer) svr).serverSocket == null && i < 500; i++)
			Thread.sleep(10);
		port = ((TcpServer) svr).serverSocket.getLocalPort();
	}

	@AfterAll
	static void stop() {
		svr.stop();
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
		assertTrue(ws("/LIST?protocol=ssh", null, 1).get(0).endsWith("\"servers\":[]}"));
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
}
