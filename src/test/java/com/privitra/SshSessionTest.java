package com.privitra;

import static org.junit.jupiter.api.Assertions.*;


import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * SSH through ws /SSH against the sshd of .ci/sshd.sh (skipped when it is not running).
 */
class SshSessionTest {
	static final String SSH = "/SSH?server=127.0.0.1&port=2222&width=800&height=600&cols=100&rows=30&binary=true";

	@BeforeAll
	static void host() {
		TestGateway.assumeHost(2222);
	}

	@AfterEach
	void close() throws Exception {
		TestGateway.Browser.closeAll();
	}

	@Test
	void commandOutputAndResize() throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(SSH + "&user=gwtest&pwd=gwtest-pw");
		b.until("0F{");
		b.type("stty size; echo OK$((20+3))\n");
		assertTrue(b.until("OK23").contains("30 100"));
		b.text("ED120\t40\t960\t800");
		b.type("stty size\n");
		b.until("40 120");
	}

	@Test
	void loginPromptsAndWrongPasswordAskedAgain() throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(SSH);
		b.until("5Blogin as: ");
		b.text("5Bgwtest");
		b.until("5DPassword: ");
		b.text("5Dwrong");
		b.until("5Blogin as: ");
		b.text("5Bgwtest");
		b.until("5DPassword: ");
		b.text("5Dgwtest-pw");
		b.until("0F{"); // the shell is open: input sent before the runner's connection starts is dropped
		b.type("echo IN$((1+1))\n");
		b.until("IN2");
	}

	@Test
	void keySignIn() throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(SSH + "&user=gwtest&keyfile=/tmp/gw-hosts/id_ed25519&keyfilePwd=gwtest-kp");
		b.until("0F{");
		b.type("whoami; echo K$((4+4))\n");
		assertTrue(b.until("K8").contains("gwtest"));
	}

	@Test
	void sftpListingUploadAndDownload() throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(SSH + "&user=gwtest&pwd=gwtest-pw");
		String info = b.until("38{");
		b.until("0F{");
		b.type("rm -f up.txt; echo READY\n");
		b.until("READY");
		b.send(0x3a, new byte[] { 1 }); // list the home folder
		assertTrue(b.until("3A5").length() > 0);
		b.until("\"path\":\"/home/gwtest\"");
		byte[] content = "uploaded through the gateway\n".getBytes(StandardCharsets.UTF_8);
		b.upload("up.txt", content);
		b.until("up.txt");
		b.type("cat up.txt\n");
		b.until("uploaded through the gateway");
		String sid = info.substring(info.indexOf("38{")).replaceAll("(?s).*?\"session\":\"([^\"]+)\".*", "$1");
		HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
				"http://127.0.0.1:" + TestGateway.port() + "/DOWNLOAD?id=" + sid + "&file=/home/gwtest/up.txt")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertArrayEquals(content, r.body());
	}

	@Test
	void downloadNameWithQuotesStaysInItsHeader() throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(SSH + "&user=gwtest&pwd=gwtest-pw");
		String info = b.until("38{");
		b.until("0F{");
		b.type("printf x > 'say \"hi\".txt'; echo Q$((2+2))\n");
		b.until("Q4");
		b.send(0x3a, new byte[] { 1 }); // SFTP starts with the listing of the home folder
		b.until("\"path\":\"/home/gwtest\"");
		String sid = info.substring(info.indexOf("38{")).replaceAll("(?s).*?\"session\":\"([^\"]+)\".*", "$1");
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
				+ TestGateway.port() + "/DOWNLOAD?id=" + sid + "&file=/home/gwtest/say%20%22hi%22.txt")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("x", r.body());
		assertEquals("attachment; filename=\"say \\\"hi\\\".txt\"", r.headers().firstValue("Content-Disposition").orElse(null));
	}

	/** With fine logging on, the password typed at the login prompt stays out of the log. */
	@Test
	void typedPasswordNotLogged() throws Exception {
		Logger log = Logger.getLogger(SshSessionHandler.class.getName());
		StringBuilder logged = new StringBuilder();
		Handler h = new Handler() {
			public void publish(LogRecord r) { logged.append(r.getMessage()).append('\n'); }
			public void flush() {}
			public void close() {}
		};
		Level level = log.getLevel();
		log.setLevel(Level.FINER);
		log.addHandler(h);
		try {
			TestGateway.Browser b = new TestGateway.Browser(SSH);
			b.until("5Blogin as: ");
			b.text("5Bgwtest");
			b.until("5DPassword: ");
			b.text("5Dgwtest-pw");
			b.until("0F{");
		} finally {
			log.removeHandler(h);
			log.setLevel(level);
		}
		assertTrue(logged.indexOf("5Bgwtest") >= 0, logged.toString());
		assertFalse(logged.toString().contains("gwtest-pw"), logged.toString());
	}
}
