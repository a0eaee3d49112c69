package com.privitra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;
import com.privitra.http.WebServer;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.socket.ProtocolHandlerInterface;
import com.privitra.socket.ProtocolListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerTest {
	@TempDir
	static Path dir;

	static final AtomicReference<BadRequestException> badRequest = new AtomicReference<>();

	public static class EchoHandler extends AbstractGetHandler {
		@Override
		protected void doGet(HttpRequest request, HttpResponse response) {
			response.sendText(request.getParameter("v") + "@" + clientIp + "@" + header.getHeader("X-T"), 200);
		}
	}

	public static class FormHandler extends AbstractPostHandler {
		@Override
		protected void handleRequest(HttpRequest request, HttpResponse response) throws HandlerException {
			throw new HandlerException("got " + request.getParameter("a") + "," + request.getParameter("b"));
		}
	}

	static final ProtocolListener listener = new ProtocolListener() {
		public void beforeHandshake(ProtocolHandlerInterface h) {}
		public void afterHandshake(ProtocolHandlerInterface h) {}
		public void onClose(ProtocolHandlerInterface h) {}
		public void onClientDisconnected(ProtocolHandlerInterface h) {}
		public void onAttack(Throwable t) {}
		public boolean denyTCP(String ip, int port) { return false; }
		public boolean denyHTTP(RequestHeader h) { return false; }
		public void onBadRequest(BadRequestException e) { badRequest.set(e); }
	};

	/** Configures a server as SparkGateway.configServer does, starts it and returns its port. */
	static int start(WebServer svr, boolean ssl, File root) throws Exception {
		svr.setSSL(ssl);
		svr.setRootDir(root);
		svr.setConnectingTimeout(5000);
		svr.setListener(listener);
		svr.setDefaultPages(new String[] { "index.html" });
		svr.addMimeTypes("wasm:application/wasm; .foo:application/x-foo");
		return TestGateway.serve(svr);
	}

	static String exchange(Socket s, String request) throws IOException {
		try (s) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(request.getBytes(UTF_8));
			return new String(s.getInputStream().readAllBytes(), UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	static String get(int port, String path, String headers) throws IOException {
		return exchange(new Socket("127.0.0.1", port), "GET " + path + " HTTP/1.1\r\nHost: h\r\n" + headers + "\r\n");
	}

	@Test
	void servesFilesHandlersAndRefusals() throws Exception {
		Path root = Files.createDirectories(dir.resolve("www"));
		Files.writeString(root.resolve("index.html"), "<h1>home</h1>");
		Files.writeString(root.resolve("style.css"), "body{}");
		Files.writeString(root.resolve("data.foo"), "foo");
		Files.writeString(dir.resolve("secret.txt"), "SECRET");
		Path cache = Files.createDirectories(dir.resolve("cache"));
		Files.writeString(cache.resolve("print.pdf"), "%PDF");
		HttpHandlerManager.register("TESTH", EchoHandler.class);
		HttpHandlerManager.register("TESTP", FormHandler.class);
		WebServer svr = new WebServer(0);
		svr.setDisposableDir(cache.toFile());
		svr.setHeaders("X-Extra: yes\nbad line");
		svr.setBasicAuth(true);
		int port = start(svr, false, root.toFile());
		try {
			String r = get(port, "/style.css", "");
			assertTrue(r.startsWith("HTTP/1.1 200") && r.contains("Content-Type: text/css\r\n") && r.endsWith("\r\n\r\nbody{}"), r);
			assertTrue(r.contains("X-Extra: yes\r\n") && !r.contains("bad line"), r);
			assertTrue(get(port, "/data.foo", "").contains("Content-Type: application/x-foo\r\n"));
			assertTrue(get(port, "/", "").endsWith("<h1>home</h1>"));
			assertTrue(get(port, "/missing.txt", "").startsWith("HTTP/1.1 404"));
			for (String p : new String[] { "/../secret.txt", "/%2e%2e/secret.txt", "/.disposable/../../secret.txt" }) {
				r = get(port, p, "");
				assertTrue(r.startsWith("HTTP/1.1 404") && !r.contains("SECRET"), p + ": " + r);
			}
			assertTrue(get(port, "/style.css", "If-Modified-Since: Fri, 01 Jan 2100 00:00:00 GMT\r\n").startsWith("HTTP/1.1 304"));
			assertTrue(get(port, "/style.css", "If-Modified-Since: Mon, 01 Jan 2001 00:00:00 GMT\r\n").startsWith("HTTP/1.1 200"));

			// a disposable file is served once
			assertTrue(get(port, "/.disposable/print.pdf", "").endsWith("%PDF"));
			assertFalse(Files.exists(cache.resolve("print.pdf")));

			assertTrue(get(port, "/TESTH?v=a%20b", "X-T: 1\r\n").endsWith("\r\n\r\na b@127.0.0.1@1"));
			r = exchange(new Socket("127.0.0.1", port), "POST /TESTP?a=1 HTTP/1.1\r\nContent-Length: 7\r\n"
					+ "Content-Type: application/x-www-form-urlencoded\r\n\r\nb=x%2By");
			assertTrue(r.startsWith("HTTP/1.1 500") && r.endsWith("got 1,x+y"), r);

			// Basic credentials go on to the websocket handshake as an encrypted cookie
			Matcher m = Pattern.compile("__SV_TOKEN_A=([^;\r]+)").matcher(get(port, "/", "Authorization: Basic dTpw\r\n"));
			assertTrue(m.find());
			assertEquals("Basic dTpw", ProtocolWorker.decrypt(HttpTool.decode(m.group(1))));

			// an over-long header is refused without an answer
			r = exchange(new Socket("127.0.0.1", port), "GET / HTTP/1.1\r\nX: " + "a".repeat(60 * 1024) + "\r\n\r\n");
			assertFalse(r.contains("HTTP/"), r);
			assertTrue(badRequest.get() instanceof DataTooLargeException);
		} finally {
			svr.stop();
		}
	}

	@Test
	void servesTlsAndRedirectsToHttps() throws Exception {
		Path root = Files.createDirectories(dir.resolve("tls"));
		Files.writeString(root.resolve("a.txt"), "over tls");
		String ks = dir.resolve("ks.p12").toString();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
				"-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks,
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);

		WebServer tls = new WebServer(0);
		tls.setKeyStore(ks, "secret");
		tls.setSSLProtocols(new String[] { "TLSv1.2", "TLSv1.3" });
		tls.setNeedClientAuth(false);
		WebServer plain = new WebServer(0);
		plain.setRedirectToHttps(true);
		try {
			int port = start(tls, true, root.toFile());
			KeyStore trust = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(ks)) {
				trust.load(in, "secret".toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			String r = exchange(ctx.getSocketFactory().createSocket("127.0.0.1", port), "GET /a.txt HTTP/1.1\r\nHost: h\r\n\r\n");
			assertTrue(r.startsWith("HTTP/1.1 200") && r.endsWith("over tls"), r);

			port = start(plain, false, root.toFile());
			r = exchange(new Socket("127.0.0.1", port), "GET /a.txt?x=1 HTTP/1.1\r\nHost: gw.test:8443\r\n\r\n");
			assertTrue(r.startsWith("HTTP/1.1 302") && r.contains("Location: https://gw.test:8443/a.txt?x=1\r\n"), r);
		} finally {
			tls.stop();
			plain.stop();
		}
	}

	@Test
	void forwardedIpv6AddressIsKeptWhole() throws Exception {
		HttpHandlerManager.register("TESTH", EchoHandler.class);
		WebServer svr = new WebServer(0);
		int port = start(svr, false, dir.toFile());
		try {
			assertTrue(get(port, "/TESTH?v=a", "X-Forwarded-For: 2001:db8::1\r\n").endsWith("a@2001:db8::1@null"));
			assertTrue(get(port, "/TESTH?v=a", "X-Forwarded-For: 192.0.2.1:4711\r\n").endsWith("a@192.0.2.1@null"));
		} finally {
			svr.stop();
		}
	}
}
