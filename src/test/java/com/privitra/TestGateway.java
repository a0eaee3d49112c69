package com.privitra;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privitra.gateway.client.ClientManager;
import com.privitra.http.RequestHeader;
import com.privitra.http.WebServer;
import com.privitra.socket.ProtocolHandlerInterface;
import com.privitra.socket.ProtocolListener;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.websocket.handler.HandlerManager;
import com.privitra.tools.DataUtil;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The gateway on a loopback port with the terminal handlers, and a browser stand-in.
 */
class TestGateway {
	private static int port;
	/** The web root: /temp/ and /.disposable/ are served from under it. */
	static java.io.File root;
	static WebServer server;

	/** Keeps the sessions in the ClientManager as SparkGateway's listener does (/DOWNLOAD finds them there). */
	static final ProtocolListener sessions = new ProtocolListener() {
		public void beforeHandshake(ProtocolHandlerInterface h) {}
		public void afterHandshake(ProtocolHandlerInterface h) throws Exception {
			if (h instanceof AbstractSessionHandler)
				ClientManager.getInstance().addClient(((AbstractSessionHandler) h).getSessionId(), (AbstractSessionHandler) h);
		}
		public void onClose(ProtocolHandlerInterface h) {
			if (h instanceof AbstractSessionHandler)
				ClientManager.getInstance().removeClient(((AbstractSessionHandler) h).getSessionId());
		}
		public void onClientDisconnected(ProtocolHandlerInterface h) {}
		public void onAttack(Throwable t) {}
		public boolean denyTCP(String ip, int port) { return false; }
		public boolean denyHTTP(RequestHeader h) { return false; }
	};

	static synchronized int port() throws Exception {
		if (port == 0) {
			HandlerManager.register("SSH", SshSessionHandler.class);
			HandlerManager.register("TELNET", TelnetSessionHandler.class);
			HandlerManager.register("VNC", VncSessionHandler.class);
			register("RDP", RdpSessionHandler.class);
			HttpHandlerManager.register("DOWNLOAD", DownloadHandler.class);
			HttpHandlerManager.register("CLIP", ClipHandler.class);
			WebServer svr = server = new WebServer(0);
			svr.setRootDir(root = Files.createTempDirectory("gw").toFile());
			svr.setListener(sessions);
			port = serve(svr);
		}
		return port;
	}

	/** Serves on a loopback port of the system's choosing, returned once the server listens. */
	static int serve(WebServer svr) throws Exception {
		svr.bind("127.0.0.1");
		new Thread(svr).start();
		for (int i = 0; ((TcpServer) svr).serverSocket == null && i < 500; i++)
			Thread.sleep(10);
		return ((TcpServer) svr).serverSocket.getLocalPort();
	}

	/** Registers a handler other test classes may have registered already (HandlerManager refuses a second). */
	static void register(String name, Class<?> cls) throws Exception {
		try {
			HandlerManager.getHandler("/" + name);
		} catch (InstantiationException e) {
			HandlerManager.register(name, cls);
		}
	}

	/** Skips the test when the host of .ci/*.sh is not running. */
	static void assumeHost(int hostPort) {
		try (Socket s = new Socket("127.0.0.1", hostPort)) {
		} catch (Exception e) {
			assumeTrue(false, "no test host on port " + hostPort);
		}
	}

	/** Receives texts and binary frames: as raw frames, and as one stream of text. */
	static class Browser implements WebSocket.Listener {
		final BlockingQueue<Object> q = new LinkedBlockingQueue<>();
		final StringBuilder seen = new StringBuilder();
		final WebSocket ws;
		static final List<Browser> open = new ArrayList<>();

		Browser(String path) throws Exception {
			this(URI.create("ws://127.0.0.1:" + port() + path));
		}

		/** A browser of another gateway's page. */
		Browser(URI uri) throws Exception {
			ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, this).get(5, TimeUnit.SECONDS);
			open.add(this);
		}

		/** Closes the browsers of a test and waits until their sessions leave the session table. */
		static void closeAll() throws Exception {
			for (Browser b : open) b.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").handle((w, e) -> w).get(5, TimeUnit.SECONDS);
			open.clear();
			for (int i = 0; ClientManager.getInstance().getTotalClients() > 0 && i < 500; i++) Thread.sleep(10);
		}

		public CompletionStage<?> onText(WebSocket w, CharSequence d, boolean last) {
			q.add(d.toString());
			w.request(1);
			return null;
		}

		public CompletionStage<?> onBinary(WebSocket w, ByteBuffer d, boolean last) {
			byte[] b = new byte[d.remaining()];
			d.get(b);
			q.add(b);
			w.request(1);
			return null;
		}

		Object next() throws InterruptedException {
			Object o = q.poll(20, TimeUnit.SECONDS);
			assertNotNull(o, "nothing received");
			return o;
		}

		/** The next binary frame; texts before it are kept for until. */
		byte[] binary() throws InterruptedException {
			for (Object o;;) {
				if ((o = next()) instanceof byte[]) return (byte[]) o;
				seen.append(o).append('\n');
			}
		}

		/** Waits for text containing s; returns everything seen up to it. */
		String until(String s) throws Exception {
			while (seen.indexOf(s) < 0) {
				Object o = q.poll(20, TimeUnit.SECONDS);
				assertNotNull(o, "no '" + s + "' in: " + seen);
				seen.append(o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o).append('\n');
			}
			String r = seen.toString();
			seen.delete(0, seen.indexOf(s) + s.length());
			return r;
		}

		void text(String s) {
			ws.sendText(s, true).join();
		}

		void type(String s) {
			send(0x93, s.getBytes(StandardCharsets.UTF_8));
		}

		void send(int type, byte[] b) {
			ws.sendBinary(ByteBuffer.allocate(b.length + 1).put((byte) type).put(b).flip(), true).join();
		}

		/** Uploads a file as the browser does (0x3A 0: size, name; 0x3A 3: id, position, length, bytes). */
		void upload(String name, byte[] content) throws Exception {
			byte[] size = new byte[8];
			DataUtil.setLittleEndian32(size, 0, content.length);
			byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
			send(0x3a, ByteBuffer.allocate(9 + nameBytes.length).put((byte) 0).put(size).put(nameBytes).array());
			until("3A2");
			byte[] head = new byte[20];
			DataUtil.setLittleEndian32(head, 0, 1);
			DataUtil.setLittleEndian32(head, 12, content.length);
			send(0x3a, ByteBuffer.allocate(21 + content.length).put((byte) 3).put(head).put(content).array());
			until("3A4");
		}
	}
}
