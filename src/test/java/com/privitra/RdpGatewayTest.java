package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.http.WebServer;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.websocket.general.RunnerPool;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A browser's RDP session through the gateway's WebSocket, against xrdp (.ci/xrdp.sh: TLS on 33890,
 * standard RDP security on 33891, an xterm in the session) and FreeRDP's shadow server with NLA
 * (.ci/nla-shadow.sh, 33892); /CACHE and /CURSOR.
 */
@Timeout(120)
class RdpGatewayTest {
	static final String USER = "&user=rdptest&pwd=rdptest&width=800&height=600";
	static WebServer svr;
	static int port;
	static HttpClient http;

	/** What the browser sees: text frames, the number of RDP updates (binary 48/49), the close. */
	static class Browser implements WebSocket.Listener {
		final List<String> texts = new CopyOnWriteArrayList<>();
		final AtomicInteger updates = new AtomicInteger();
		final CompletableFuture<Integer> closed = new CompletableFuture<>();
		StringBuilder text = new StringBuilder();
		ByteBuffer binary = ByteBuffer.allocate(0);
		WebSocket ws;

		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				texts.add(text.toString());
				text = new StringBuilder();
			}
			w.request(1);
			return null;
		}

		public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
			binary = ByteBuffer.allocate(binary.remaining() + data.remaining()).put(binary).put(data).flip();
			if (last) {
				int type = binary.order(ByteOrder.LITTLE_ENDIAN).getShort(0);
				if (type == 48 || type == 49)
					updates.incrementAndGet();
				binary = ByteBuffer.allocate(0);
			}
			w.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
			closed.complete(code);
			return null;
		}

		public void onError(WebSocket w, Throwable error) {
			closed.complete(-1);
		}

		boolean has(String prefix) {
			return texts.stream().anyMatch(t -> t.startsWith(prefix));
		}

		void send(String command) {
			ws.sendText(command, true).join();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		for (int p : new int[] { 33890, 33891, 33892 })
			TestGateway.assumeHost(p);
		TestGateway.port(); // registers RDP
		HttpHandlerManager.register("CACHE", CacheHandler.class);
		HttpHandlerManager.register("CURSOR", CursorHandler.class);
		svr = new WebServer(0);
		port = WebServerTest.start(svr, false, Files.createTempDirectory("rdp").toFile());
		// a context of its own: the JDK default would be fixed before a TLS server sets its key store
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, null, null);
		http = HttpClient.newBuilder().sslContext(ctx).build();
	}

	@AfterAll
	static void stop() {
		svr.stop();
	}

	static Browser open(String query) throws Exception {
		Browser b = new Browser();
		b.ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/RDP?" + query), b)
				.get(10, TimeUnit.SECONDS);
		return b;
	}

	static boolean await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		return done.getAsBoolean();
	}

	@Test
	void xrdpSessionTakesInputShowsUpdatesAndDisconnects() throws Exception {
		for (int rdpPort : new int[] { 33890, 33891 }) {
			Browser b = open("server=127.0.0.1&port=" + rdpPort + USER);
			assertTrue(await(() -> b.has("0F") && b.updates.get() > 0), "activation and updates on " + rdpPort + ": " + b.texts);
			Thread.sleep(1500);
			int n = b.updates.get();
			// 'a' typed into the xterm is echoed
			b.send("840\t30");
			b.send("8449152\t30");
			assertTrue(await(() -> b.updates.get() > n), "a typed key changes the screen on " + rdpPort);
			Thread.sleep(1500);
			int m = b.updates.get();
			// dragging over the xterm's first line selects (highlights) it
			b.send("805\t5\t0");
			b.send("82400\t12");
			b.send("81400\t12\t0");
			assertTrue(await(() -> b.updates.get() > m), "a mouse drag changes the screen on " + rdpPort);
			b.send("85");
			assertTrue(b.closed.get(10, TimeUnit.SECONDS) != null);
		}
	}

	@Test
	void textTypedAsScancodesReachesTheXtermWithShift() throws Exception {
		Path typed = Path.of("/tmp/rdptyped");
		Files.deleteIfExists(typed);
		Browser b = open("server=127.0.0.1&port=33890" + USER);
		assertTrue(await(() -> b.has("0F") && b.updates.get() > 0), "activation: " + b.texts);
		Thread.sleep(1500);
		// Enter ends what earlier tests typed; the shell runs the typed line on the next Enter
		for (String s : new String[] { "840\t28", "8449152\t28", "86echo Mw >" + typed + "\t1", "840\t28", "8449152\t28" })
			b.send(s);
		assertTrue(await(() -> typed.toFile().length() > 0), "nothing in " + typed);
		assertEquals("Mw\n", Files.readString(typed));
		b.send("85");
		b.closed.get(10, TimeUnit.SECONDS);
	}

	@Test
	void nlaSignsInAndAWrongPasswordAsksForCredentials() throws Exception {
		Browser b = open("server=127.0.0.1&port=33892&credSSP=true" + USER);
		assertTrue(await(() -> b.has("0F")), "NLA activation: " + b.texts);
		b.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		Browser w = open("server=127.0.0.1&port=33892&credSSP=true&user=rdptest&pwd=wrong&width=800&height=600");
		assertTrue(await(() -> w.has("3E8")), "credentials request: " + w.texts);
	}

	@Test
	void cachedSessionIsPickedUpAndCursorServed() throws Exception {
		String r = WebServerTest.get(port, "/CACHE?server=127.0.0.1&port=33890&CACHEID=c1&CACHETIMEOUT=60" + USER, "");
		assertTrue(r.startsWith("HTTP/1.1 200") && r.endsWith("\r\n\r\nOK"), r);
		assertTrue(await(() -> RunnerPool.getInstance().contains("c1")));
		Thread.sleep(3000);
		Browser b = open("CACHEID=c1&width=800&height=600");
		assertTrue(await(() -> b.has("3E0") && b.updates.get() > 0), "picked up: " + b.texts);
		assertTrue(!RunnerPool.getInstance().contains("c1"));
		Browser none = open("CACHEID=c2&width=800&height=600");
		assertTrue(await(() -> none.closed.isDone() && none.has("1A")), "no cached session: " + none.texts);

		// the browser stores a cursor image (binary 0x8E 0x38, LE32 id) that /CURSOR serves
		b.ws.sendBinary(ByteBuffer.wrap(new byte[] { (byte) 0x8E, 0x38, 7, 0, 0, 0, 0, 0, 2, 0, 'c', 'u' }), true).join();
		assertTrue(await(() -> DataCache.contains(7)));
		r = WebServerTest.get(port, "/CURSOR?id=7", "");
		assertTrue(r.startsWith("HTTP/1.1 200") && r.endsWith("\r\n\r\n\0\0\2\0cu"), r);
		b.send("85");
		assertTrue(b.closed.get(10, TimeUnit.SECONDS) != null);
	}

	@Test
	void aSessionLeftWhileItsServerStaysUnreachableStopsRetrying() throws Exception {
		// wake-on-LAN retries the connect until the machine answers or the wake timeout ends
		String timeout = Config.getInstance().getProperty("wakeOnLanTimeout");
		Config.getInstance().setProperty("wakeOnLanTimeout", "20000");
		Set<String> before = new HashSet<>(ClientManager.getInstance().getSessionIds());
		TestGateway.Browser b = new TestGateway.Browser("/RDP?server=127.0.0.1&port=1&mac=00:11:22:33:44:55&macIP=127.0.0.1" + USER);
		try {
			assertTrue(await(() -> !before.containsAll(ClientManager.getInstance().getSessionIds())), "no session");
			String id = ClientManager.getInstance().getSessionIds().stream().filter(s -> !before.contains(s)).findFirst().get();
			RdpRunner runner = ((RdpSessionHandler) ClientManager.getInstance().getHandler(id)).getClient();
			Thread.sleep(500);
			b.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
			runner.join(6000);
			assertFalse(runner.isAlive(), "still retrying after the session ended");
		} finally {
			if (timeout == null)
				Config.getInstance().remove("wakeOnLanTimeout");
			else
				Config.getInstance().setProperty("wakeOnLanTimeout", timeout);
		}
	}

	@Test
	void aCredentialsRequestAfterTheBrowserLeftIsDropped() throws Exception {
		// a wrong NLA password is answered once the browser has gone: close() has dropped the output
		RdpDataProcessor processor = new RdpDataProcessor(null, false);
		processor.close();
		processor.requireCredential("CORP", null, null);
	}

	@Test
	void latinAmericanLayoutsSendYAndZFromTheirOwnKeys() {
		// a virtual key from the browser (8B) in es-GT (4106), QWERTY as in es-MX (2058)
		for (long locale : new long[] { 2058, 4106 }) {
			assertEquals(0x15, ScanCodeTables.getScanCode(0x59, locale), "Y in " + locale);
			assertEquals(0x2C, ScanCodeTables.getScanCode(0x5A, locale), "Z in " + locale);
		}
	}
}
