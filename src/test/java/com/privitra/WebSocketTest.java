package com.privitra;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.MaxNumberReachedException;
import com.privitra.http.RequestHeader;
import com.privitra.http.WebServer;
import com.privitra.socket.ProtocolHandlerInterface;
import com.privitra.socket.ProtocolListener;
import com.privitra.websocket.handler.AbstractHandler;
import com.privitra.websocket.handler.HandlerManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebSocketTest {
	static int port;
	static final List<String> events = new CopyOnWriteArrayList<>();
	static volatile boolean refuse;

	/** Answers its parameters; a text "fail" throws. */
	public static class ParamHandler extends AbstractHandler {
		@Override
		public void processHandShake(String path, Map<String, String> params) throws Exception {
			out.send(params.get("a") + "|" + params.get("__ip") + "|" + params.get("__host") + "|" + (getSessionId().length() >= 10));
		}

		@Override
		public void onText(String text) throws Exception {
			throw new ClientException("failed " + text);
		}

		@Override
		public void onBinaryReceived(byte[] data) {
		}
	}

	static final ProtocolListener listener = new ProtocolListener() {
		public void beforeHandshake(ProtocolHandlerInterface h) throws Exception {
			events.add("before");
			if (refuse)
				throw new MaxNumberReachedException(1);
		}
		public void afterHandshake(ProtocolHandlerInterface h) { events.add("after"); }
		public void onClose(ProtocolHandlerInterface h) { events.add("close"); }
		public void onClientDisconnected(ProtocolHandlerInterface h) { events.add("disconnected"); }
		public void onAttack(Throwable t) {}
		public boolean denyTCP(String ip, int port) { return false; }
		public boolean denyHTTP(RequestHeader h) { return false; }
	};

	@BeforeAll
	static void start() throws Exception {
		HandlerManager.register("PARAM", ParamHandler.class);
		TestGateway.register("PLAY", PlayHandler.class);
		WebServer svr = new WebServer(0);
		svr.setRootDir(Files.createTempDirectory("ws").toFile());
		svr.setListener(listener);
		port = TestGateway.serve(svr);
	}

	/** Collects what the client receives: text, byte[], "PONG<n>", "CLOSE<code>". */
	static BlockingQueue<Object> q;

	static WebSocket open(String path) throws Exception {
		q = new LinkedBlockingQueue<>();
		return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + path), new WebSocket.Listener() {
			StringBuilder sb = new StringBuilder();
			public CompletionStage<?> onText(WebSocket w, CharSequence d, boolean last) {
				sb.append(d);
				if (last) {
					q.add(sb.toString());
					sb = new StringBuilder();
				}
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
			public CompletionStage<?> onPong(WebSocket w, ByteBuffer d) {
				q.add("PONG" + d.remaining());
				w.request(1);
				return null;
			}
			public CompletionStage<?> onClose(WebSocket w, int code, String r) {
				q.add("CLOSE" + code);
				return null;
			}
		}).get(5, TimeUnit.SECONDS);
	}

	static Object next() throws InterruptedException {
		return q.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void echoTextBinaryFragmentsPingAndClose() throws Exception {
		WebSocket ws = open("/ECHO");
		ws.sendText("hello", true);
		assertEquals("hello", next());
		ws.sendBinary(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), true);
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) next());
		ws.sendText("frag", false);
		ws.sendText("mented", true);
		assertEquals("fragmented", next());
		ws.sendPing(ByteBuffer.wrap(new byte[] { 9, 9 }));
		assertEquals("PONG2", next());
		ws.sendClose(1000, "bye");
		assertEquals("CLOSE1000", next());
	}

	@Test
	void echoOverItsLimitCloses() throws Exception {
		WebSocket ws = open("/ECHO");
		ws.sendText("x".repeat(2049), true);
		assertEquals("CLOSE1000", next());
		assertNull(q.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	void parametersHooksAndErrors() throws Exception {
		events.clear();
		WebSocket ws = open("/PARAM?a=1%202");
		assertEquals("1 2|127.0.0.1|127.0.0.1|true", next());
		ws.sendText("x", true);
		String msg = (String) next();
		assertTrue(msg.startsWith("1A") && msg.contains("\"type\":2") && msg.contains("failed x"), msg);
		assertEquals("CLOSE4001", next());
		for (int i = 0; events.size() < 4 && i < 100; i++)
			Thread.sleep(20);
		assertEquals(List.of("before", "after", "disconnected", "close"), events);

		// a listener refusing the connection (the licence count): a message, then the close
		refuse = true;
		try {
			open("/PARAM?a=1");
			msg = (String) next();
			assertTrue(msg.startsWith("1A") && msg.contains("Maximum number of connections"), msg);
			assertEquals("CLOSE4001", next());
		} finally {
			refuse = false;
		}
	}

	static String raw(String request, byte[] frame) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes(ISO_8859_1));
			if (frame != null)
				out.write(frame);
			out.flush();
			InputStream in = s.getInputStream();
			return new String(in.readNBytes(200), ISO_8859_1);
		}
	}

	@Test
	void badHandshakesAndFrames() throws Exception {
		String head = "GET /ECHO HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n";
		assertTrue(raw(head + "Sec-WebSocket-Version: 8\r\n\r\n", null).startsWith("HTTP/1.1 426"));
		assertTrue(raw(head.replace("/ECHO", "/NOPE") + "Sec-WebSocket-Version: 13\r\n\r\n", null).startsWith("HTTP/1.1 404"));
		String r = raw(head + "Sec-WebSocket-Version: 13\r\n\r\n", new byte[] { (byte) 0x81, 1, 'a' });
		assertTrue(r.startsWith("HTTP/1.1 101") && r.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="), r);
		// an unmasked client frame is a protocol error: close 1002
		assertTrue(r.endsWith("\u0088\u0002\u0003\u00ea"), r);
	}

	static int duration(Object text) {
		Matcher m = Pattern.compile("^3D\\{\"type\":1,\"duration\":(\\d+)\\}$").matcher((String) text);
		assertTrue(m.matches(), String.valueOf(text));
		return Integer.parseInt(m.group(1));
	}

	@Test
	void recordingPlayedBack(@TempDir Path dir) throws Exception {
		Properties p = new Properties();
		p.setProperty("wwwRoot", dir.toString());
		Config.getInstance(p);
		Recorder r = new Recorder(new HashMap<>(Map.of("name", "srv_user", "namesuffix", ".rdpv", "filetag", "RDPV",
				"width", "80", "height", "24", "color", "16")));
		List<Long> limits = new CopyOnWriteArrayList<>();
		r.sizeLimit = 80; // header 64 + first frame 15: the second frame passes it
		r.listener = limits::add;
		r.start();
		r.add(new RecordEntry(48, "xhello".getBytes(), 1, 5));
		Thread.sleep(30);
		r.add(new RecordEntry(64, new byte[] { 7, 8, 9 }, 0, 3, true));
		r.width = 132; // the session was resized: the header follows
		r.finish();
		r.join(5000);
		r.add(new RecordEntry(48, new byte[1])); // ignored once finished

		open("/PLAY?f=" + Recorder.FOLDER + "/" + r.outputFile.getName());
		String head = (String) next();
		assertTrue(head.startsWith("3D{\"type\":0,\"width\":132,\"height\":24,\"color\":16,\"length\":"), head);
		int t0 = duration(next());
		assertArrayEquals(new byte[] { 48, 0, 'h', 'e', 'l', 'l', 'o' }, (byte[]) next());
		int t1 = duration(next());
		assertArrayEquals(new byte[] { 7, 8, 9 }, (byte[]) next());
		assertTrue(t1 - t0 >= 30 && duration(next()) >= t1);
		assertEquals("CLOSE1000", next());
		for (int i = 0; limits.isEmpty() && i < 100; i++)
			Thread.sleep(10);
		assertEquals(List.of(80L), limits);
	}
}
