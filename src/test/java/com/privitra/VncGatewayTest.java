package com.privitra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.VncOption;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.PlayerInterface;
import com.privitra.gateway.plugin.SessionInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.websocket.handler.AbstractSessionHandler;

import net.renvatec.mcs.AbstractChannel;

/**
 * VNC through ws /VNC where the gateway does part of the work: the password of the server list or a plug-in, a key
 * event seen by the X server of .ci/vnc.sh, and a connection through a scripted UltraVNC repeater.
 */
class VncGatewayTest {
	static Connection entry(String id, String pwd) {
		Connection c = new Connection();
		c.id = id;
		c.server = "127.0.0.1";
		c.vnc = new VncOption();
		c.vnc.port = 5902;
		c.vnc.password = pwd;
		return c;
	}

	@AfterEach
	void close() throws Exception {
		TestGateway.Browser.closeAll();
	}

	/** A plug-in that gives every session the password of the VncAuth server. */
	public static class Plugin implements ManagerInterface, HandshakeInterface {
		public Map<String, String> onHandshake(Map<String, String> parameters) {
			parameters.put("pwd", "gwvncpw");
			return parameters;
		}
		public HandshakeInterface getHandshakePlugin() { return this; }
		public PlayerInterface getPlayerPlugin() { return null; }
		public SessionInterface getSessionPlugin() { return null; }
		public ShadowingInterface getShadowingPlugin() { return null; }
		public AbstractChannel[] getChannels(String sessionId) { return null; }
	}

	/**
	 * The browser answers the challenge with anything; the gateway answers it with the password of the server
	 * list or of a plug-in: a wrong one brings the browser the server's failure result (RFB 3.3 has no reason
	 * text), then the close.
	 */
	@Test
	void vncAuthenticationByTheGateway() throws Exception {
		TestGateway.assumeHost(5902);
		if (UserDataManager.getServerList() == null) UserDataManager.init();
		List<Connection> list = ((AbstractServerList) UserDataManager.getServerList()).getConnections();
		Connection bad = entry("vnc-bad", "wrong"), good = entry("vnc-good", "gwvncpw");
		list.addAll(List.of(bad, good)); // in memory only: the list's file stays as it was
		try {
			for (String server : new String[] { "vnc-bad", "vnc-good", "127.0.0.1&port=5902" }) {
				if (server.contains("port")) { // the list's entries would match the host
					list.removeAll(List.of(bad, good));
					Config.getInstance().setProperty("pluginManager", Plugin.class.getName());
				}
				TestGateway.Browser b = new TestGateway.Browser("/VNC?binary=true&server=" + server);
				assertTrue(new String(VncSessionTest.rfb(b)).startsWith("RFB 003."));
				b.send(0x93, "RFB 003.003\n".getBytes());
				assertEquals(2, ByteBuffer.wrap(VncSessionTest.rfb(b)).getInt());
				assertEquals(16, VncSessionTest.rfb(b).length);
				b.send(0x93, new byte[16]);
				boolean refused = server.equals("vnc-bad");
				assertEquals(refused ? 1 : 0, ByteBuffer.wrap(VncSessionTest.rfb(b)).getInt());
				for (int i = 0; refused && !b.ws.isInputClosed() && i < 500; i++) Thread.sleep(10);
				assertEquals(refused, b.ws.isInputClosed());
				if (refused) continue;
				b.send(0x93, new byte[] { 1 }); // not shared: the server drops the session before
				ByteBuffer init = ByteBuffer.wrap(VncSessionTest.rfb(b));
				assertEquals(640, init.getShort());
				assertEquals(480, init.getShort());
			}
		} finally {
			list.removeAll(List.of(bad, good));
			Config.getInstance().remove("pluginManager");
		}
	}

	@Test
	void keyEventReachesTheServer() throws Exception {
		TestGateway.assumeHost(5901);
		ProcessBuilder pb = new ProcessBuilder("xev", "-display", ":51", "-root", "-event", "keyboard");
		Process xev = pb.redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(xev.getInputStream()));
			TestGateway.Browser b = VncSessionTest.open(5901, 1);
			b.send(0x93, new byte[] { 1 });
			VncSessionTest.rfb(b);
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> { // typed again until xev, selecting its events, has it
				for (;;) {
					b.send(0x93, new byte[] { 4, 1, 0, 0, 0, 0, 0, 'q' });
					b.send(0x93, new byte[] { 4, 0, 0, 0, 0, 0, 0, 'q' });
					Thread.sleep(200);
					while (out.ready()) if (out.readLine().contains("keysym 0x71, q")) return;
				}
			});
		} finally {
			xev.destroy();
		}
	}

	@Test
	void throughAnUltraVncRepeater() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ss.setSoTimeout(10000);
			TestGateway.Browser b = new TestGateway.Browser("/VNC?binary=true&server=ID:7&repeaterHost=127.0.0.1&repeaterPort="
					+ ss.getLocalPort());
			try (Socket s = ss.accept()) {
				s.setSoTimeout(10000);
				s.getOutputStream().write("RFB 000.000\n".getBytes());
				byte[] id = new byte[250];
				new DataInputStream(s.getInputStream()).readFully(id);
				assertEquals("ID:5907", new String(id).replace("\0", ""));
				s.getOutputStream().write("RFB 003.003\n".getBytes());
				assertEquals("RFB 003.003\n", new String(VncSessionTest.rfb(b)));
			}
		}
	}

	/** A server name with quotes, reached through a repeater, is listed as given, in the session and in its table row. */
	@Test
	void sessionListedWithTheServerAsGiven() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ss.setSoTimeout(10000);
			TestGateway.Browser b = new TestGateway.Browser("/VNC?binary=true&server=my%22pc%22&repeaterHost=127.0.0.1&repeaterPort="
					+ ss.getLocalPort());
			try (Socket s = ss.accept()) {
				String id = RecordJoinTest.field(RecordJoinTest.json(b.until("38{"), "38{"), "session");
				for (int i = 0; ClientManager.getInstance().getSessionInfo(id) == null && i < 100; i++) Thread.sleep(20);
				AbstractSessionHandler h = (AbstractSessionHandler) ClientManager.getInstance().getSessionInfo(id);
				assertEquals("my\"pc\"", JsonParser.parseString(h.toJson()).getAsJsonObject().get("server").getAsString());
				assertEquals("my\"pc\"", JsonParser.parseString(h.toJsonTableRow()).getAsJsonArray().get(1).getAsString());
			}
		}
	}
}
