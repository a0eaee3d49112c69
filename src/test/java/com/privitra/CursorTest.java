package com.privitra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.http.WebServer;
import com.privitra.http.handler.HttpHandlerManager;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CursorTest {
	@Test
	void cursorServesWhatTheBrowserStored() throws Exception {
		HttpHandlerManager.register("CURSOR", CursorHandler.class);
		WebServer svr = new WebServer(0);
		try {
			int port = WebServerTest.start(svr, false, Files.createTempDirectory("cur").toFile());
			DataCache.put(4711, new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2 });
			String r = WebServerTest.get(port, "/CURSOR?id=4711", "");
			assertTrue(r.startsWith("HTTP/1.1 200") && r.contains("Content-Type: image/png\r\n")
					&& r.contains("Content-Length: 10\r\n") && r.endsWith("PNG\r\n\u001A\n\u0001\u0002"), r);
			for (String q : new String[] { "id=4712", "id=x", "" }) {
				r = WebServerTest.get(port, "/CURSOR?" + q, "");
				assertTrue(r.startsWith("HTTP/1.1 404"), q + ": " + r);
			}
		} finally {
			svr.stop();
		}
	}
}
