package com.privitra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Telnet through ws /TELNET: against the busybox telnetd of .ci/telnetd.sh, and against a scripted
 * server for the negotiation commands.
 */
class TelnetSessionTest {
	static final String TELNET = "/TELNET?server=127.0.0.1&width=800&height=600&binary=true&port=";

	@AfterEach
	void close() throws Exception {
		TestGateway.Browser.closeAll();
	}

	@Test
	void loginCommandAndWindowSize() throws Exception {
		TestGateway.assumeHost(2323);
		TestGateway.Browser b = new TestGateway.Browser(TELNET + 2323);
		b.text("D9100\t30\t800\t600");
		b.text("D0");
		b.until("login: ");
		b.type("gwtest\r\n");
		b.until("assword: ");
		b.type("gwtest-pw\r\n");
		b.until("$ ");
		b.type("stty size\r\n");
		b.until("30 100");
		b.text("D9120\t40\t960\t800");
		b.type("stty size\r\n");
		b.until("40 120");
	}

	@Test
	void negotiationCommandsReachTheServer() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ss.setSoTimeout(10000);
			TestGateway.Browser b = new TestGateway.Browser(TELNET + ss.getLocalPort());
			Socket s = ss.accept();
			s.setSoTimeout(10000);
			s.getOutputStream().write(new byte[] { 'h', 'i', -1, -1, -1, -3, 24, -1, -6, 24, 1, -1, -16 });
			DataInputStream in = new DataInputStream(s.getInputStream());
			assertArrayEquals(new byte[] { -1, -5, 24, -1, -6, 24, 0, 'x', 't', 'e', 'r', 'm', -1, -16 }, read(in, 14));
			assertArrayEquals(new byte[] { 'h', 'i', -1 }, b.binary());
			b.text("D5251\t32\t1");
			assertArrayEquals(new byte[] { -1, -5, 32 }, read(in, 3));
			b.text("DC");
			b.text("D7");
			b.send(0x93, new byte[] { 'a', -1 });
			assertArrayEquals(new byte[] { -1, -6, 32, 0, '3', '8', '4', '0', '0', ',', '3', '8', '4', '0', '0', -1, -16, 12, 'a', -1, -1 }, read(in, 21));
			s.close();
		}
	}

	static byte[] read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return b;
	}
}
