package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privitra.http.WebServer;
import com.privitra.http.handler.HttpHandlerManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class CursorTest {
	@Test
	void cursorServesWhatTheBrowserStored() throws Exception {
		HttpHandlerManager.register("CURSOR", CursorHandler.class);
		int port = WebServerTest.start(new WebServer(0), false, Files.createTempDirectory("cur").toFile());
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2 };
		DataCache.put(4711, png);
		HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
		HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/CURSOR?id=4711"))
				.timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, r.statusCode());
		assertEquals("image/png", r.headers().firstValue("Content-Type").get());
		assertArrayEquals(png, r.body());
		for (String q : new String[] { "id=4712", "id=x", "" }) {
			r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/CURSOR?" + q))
					.timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(404, r.statusCode(), q);
		}
	}
}
