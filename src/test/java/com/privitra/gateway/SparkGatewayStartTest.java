package com.privitra.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** SparkGateway's own init/start on a free loopback port: /ECHO over WebSocket and a static file. */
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
		Properties p = new Properties();
		p.setProperty("port", "" + port);
		p.setProperty("bindAddress", "127.0.0.1");
		p.setProperty("wwwRoot", dir.resolve("www").toString());
		p.setProperty("logFile", dir.resolve("gw%g.log").toString());
		p.setProperty("userFile", dir.resolve("users.json").toString());
		p.setProperty("serverFile", dir.resolve("servers.json").toString());
		p.setProperty("symlinkFile", dir.resolve("symlinks.json").toString());
		SparkGateway.init(p);
		Thread t = new Thread(SparkGateway::start);
		t.setDaemon(true);
		t.start();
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
		SparkGateway.stop();
	}
}
