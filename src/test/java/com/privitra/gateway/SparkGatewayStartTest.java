package com.privitra.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** SparkGateway's main in a JVM of its own (handlers are registered once a JVM), with gateway.conf
 * in the working directory and a free loopback port as first argument: /ECHO over WebSocket and a static file. */
class SparkGatewayStartTest {
	@Test
	void startsAndServesEchoAndStaticFile() throws Exception {
		Path dir = Files.createTempDirectory("gw");
		Files.createDirectories(dir.resolve("www"));
		Files.writeString(dir.resolve("www/index.html"), "<html>gateway</html>");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("gateway.conf"), "bindAddress = 127.0.0.1\nwwwRoot = www\nlogFile = gw%g.log\n");
		String cp = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(f -> new File(f).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process gw = new ProcessBuilder(java, "-cp", cp, SparkGateway.class.getName(), "" + port, "-console")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			serves(port);
		} finally {
			gw.destroy();
		}
	}

	private void serves(int port) throws Exception {
		for (int i = 0; i < 500; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(20);
			}
		}
		HttpClient http = HttpClient.newHttpClient();
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/index.html")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode());
		assertEquals("<html>gateway</html>", r.body());

		CompletableFuture<String> echoed = new CompletableFuture<>();
		WebSocket ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/ECHO"), new WebSocket.Listener() {
			public CompletionStage<?> onText(WebSocket w, CharSequence d, boolean last) {
				echoed.complete(d.toString());
				return null;
			}
		}).get(5, TimeUnit.SECONDS);
		ws.sendText("ping 42", true);
		assertEquals("ping 42", echoed.get(5, TimeUnit.SECONDS));
	}
}
