package com.privitra.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** SparkGateway's main in a JVM of its own (handlers are registered once a JVM), with gateway.conf
 * in the working directory, a free loopback port as first argument and -s=: a static file, /ECHO, /LIST,
 * and SSH sessions counted by its listener against the free edition's licence (started 46 days ago,
 * in a preferences store of its own; no licence file); UPDATE in a folder without gateway.conf; and a start with ssl. */
class SparkGatewayStartTest {
	static final String SSH = "/SSH?server=127.0.0.1&port=2222&user=gwtest&pwd=gwtest-pw&width=800&height=600&cols=80&rows=24&binary=true";
	static final HttpClient http = HttpClient.newHttpClient();
	static final String CP = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(f -> new File(f).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	int port;

	@Test
	void startsAndServes() throws Exception {
		Path dir = Files.createTempDirectory("gw");
		Files.createDirectories(dir.resolve("www"));
		Files.writeString(dir.resolve("www/index.html"), "<html>gateway</html>");
		Files.writeString(dir.resolve("servers.json"), "{\"servers\":[{\"id\":\"lin\",\"displayName\":\"Linux\",\"server\":\"127.0.0.1\",\"ssh\":{\"port\":2222}}]}");
		Path prefs = Files.createDirectories(dir.resolve("prefs/.java/.userPrefs/com/privitra/gateway"));
		Files.writeString(prefs.resolve("prefs.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<!DOCTYPE map SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
				+ "<map MAP_XML_VERSION=\"1.0\"><entry key=\"firstTime\" value=\"" + (System.currentTimeMillis() - 46L * 24 * 3600 * 1000) + "\"/></map>\n");
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("gateway.conf"), "bindAddress = 127.0.0.1\nwwwRoot = www\nlogFile = gw%g.log\n");
		Process gw = new ProcessBuilder(JAVA, "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"), "-cp", CP, SparkGateway.class.getName(), "" + port, "-console", "-s=servers.json")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			servesFileEchoAndList();
			try (Socket s = new Socket("127.0.0.1", 2222)) {
			} catch (Exception e) {
				assumeTrue(false, "no sshd on 127.0.0.1:2222 (.ci/sshd.sh)");
			}
			sshSessionsCountedAgainstTheLicence();
			assertTrue(Files.readString(dir.resolve("out.txt")).contains("You are using free version."));
		} finally {
			gw.destroy();
			gw.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void updateWithoutGatewayConfEndsAfterItsMessage() throws Exception {
		Path dir = Files.createTempDirectory("gw");
		Process gw = new ProcessBuilder(JAVA, "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"), "-cp", CP, SparkGateway.class.getName(), "UPDATE")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			assertTrue(gw.waitFor(20, TimeUnit.SECONDS), "UPDATE went on: " + Files.readString(dir.resolve("out.txt")));
		} finally {
			gw.destroy();
		}
		assertTrue(Files.readString(dir.resolve("out.txt")).contains("No gateway.conf in "));
	}

	private void servesFileEchoAndList() throws Exception {
		for (int i = 0; i < 500; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(20);
			}
		}
		assertEquals("<html>gateway</html>", get("/index.html"));

		Tab echo = new Tab("/ECHO");
		echo.ws.sendText("ping 42", true);
		assertEquals("ping 42", echo.q.poll(5, TimeUnit.SECONDS));

		String list = new Tab("/LIST?protocol=ssh").q.poll(5, TimeUnit.SECONDS);
		assertTrue(list.contains("\"servers\":[{\"id\":\"lin\",\"displayName\":\"Linux\",\"protocol\":\"ssh\"}]"), list);
	}

	/** The free edition allows 2 connections: a third is refused with a message, then closed; a closed one frees its place. */
	private void sshSessionsCountedAgainstTheLicence() throws Exception {
		Tab a = new Tab(SSH), b = new Tab(SSH);
		a.until("0F{");
		b.until("0F{");
		a.type("echo OK$((20+3))\n");
		a.until("OK23");
		assertTrue(get("/SESSION").contains("\"size\":2,"));

		Tab c = new Tab(SSH);
		assertTrue(c.until("CLOSE4001").contains("Maximum number of connections reached: 2"), c.seen.toString());

		a.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		for (int i = 0; !get("/SESSION").contains("\"size\":1,") && i < 100; i++)
			Thread.sleep(50);
		Tab d = new Tab(SSH);
		d.until("0F{");
		d.type("echo D$((1+1))\n");
		d.until("D2");
		b.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		d.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	private String get(String path) throws Exception {
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode());
		return r.body();
	}

	/** A browser tab: texts and binary frames as text, then "CLOSE<code>". */
	class Tab implements WebSocket.Listener {
		final BlockingQueue<String> q = new LinkedBlockingQueue<>();
		final StringBuilder seen = new StringBuilder();
		final WebSocket ws;

		Tab(String path) throws Exception {
			ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + path), this).get(5, TimeUnit.SECONDS);
		}

		public CompletionStage<?> onText(WebSocket w, CharSequence d, boolean last) {
			q.add(d.toString());
			w.request(1);
			return null;
		}

		public CompletionStage<?> onBinary(WebSocket w, ByteBuffer d, boolean last) {
			q.add(UTF_8.decode(d).toString());
			w.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
			q.add("CLOSE" + code);
			return null;
		}

		/** Waits for s; returns what came up to it. */
		String until(String s) throws Exception {
			while (seen.indexOf(s) < 0) {
				String m = q.poll(20, TimeUnit.SECONDS);
				assertNotNull(m, "no '" + s + "' in: " + seen);
				seen.append(m).append('\n');
			}
			String r = seen.substring(0, seen.indexOf(s) + s.length());
			seen.delete(0, r.length());
			return r;
		}

		void type(String s) {
			byte[] b = s.getBytes(UTF_8);
			ws.sendBinary(ByteBuffer.allocate(b.length + 1).put((byte) 0x93).put(b).flip(), true).join();
		}
	}

	/** With ssl on, the gateway refuses TLS 1.0, which the JDK disables, and serves TLS 1.2 (openssl s_client as the client). */
	@Test
	void tlsStartKeepsTheProtocolsTheJdkDisables() throws Exception {
		Path dir = Files.createTempDirectory("gw");
		Process k = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "t", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", dir.resolve("ks.p12").toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertTrue(k.waitFor(60, TimeUnit.SECONDS) && k.exitValue() == 0);
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("gateway.conf"), "bindAddress = 127.0.0.1\nssl = true\nkeyStore = " + dir.resolve("ks.p12") + "\nkeyStorePassword = secret\nlogFile = gw%g.log\n");
		Process gw = new ProcessBuilder(JAVA, "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"), "-cp", CP, SparkGateway.class.getName(), "" + port, "-console")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			for (int i = 0; i < 500; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(20);
				}
			}
			String[] got = new String[2];
			for (int i = 0; i < 2; i++) {
				Process c;
				try {
					c = new ProcessBuilder("openssl", "s_client", "-connect", "127.0.0.1:" + port, i == 0 ? "-tls1" : "-tls1_2", "-cipher", "DEFAULT:@SECLEVEL=0")
							.redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
				} catch (Exception e) {
					assumeTrue(false, "no openssl");
					return;
				}
				got[i] = new String(c.getInputStream().readAllBytes(), UTF_8);
			}
			assertTrue(got[0].contains("Cipher is (NONE)"), got[0]);
			assertTrue(got[1].contains("New, TLSv1.2, Cipher is "), got[1]);
		} finally {
			gw.destroy();
			gw.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
