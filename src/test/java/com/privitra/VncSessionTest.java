package com.privitra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * VNC through ws /VNC, the browser speaking RFB 3.3: against the Xtigervnc servers of .ci/vnc.sh, and
 * against a scripted UltraVNC server for MS-Logon II.
 */
class VncSessionTest {
	static final String VNC = "/VNC?server=127.0.0.1&binary=true&port=";

	/** The RFB message of a frame to the browser, after its type 48. */
	static byte[] rfb(TestGateway.Browser b) throws Exception {
		byte[] f = b.binary();
		assertEquals(48, f[0] | f[1] << 8);
		return Arrays.copyOfRange(f, 2, f.length);
	}

	static TestGateway.Browser open(int port, int security) throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(VNC + port);
		assertTrue(new String(rfb(b)).startsWith("RFB 003."));
		b.send(0x93, "RFB 003.003\n".getBytes());
		assertEquals(security, ByteBuffer.wrap(rfb(b)).getInt());
		return b;
	}

	static byte[] mirrored(byte[] key) {
		byte[] k = new byte[8];
		for (int i = 0; i < 8 && i < key.length; i++) k[i] = (byte) (Integer.reverse(key[i]) >>> 24);
		return k;
	}

	@AfterEach
	void close() throws Exception {
		TestGateway.Browser.closeAll();
	}

	@Test
	void serverInitUpdateAndCutText() throws Exception {
		TestGateway.assumeHost(5901);
		TestGateway.Browser b = open(5901, 1);
		String session = b.until("38{").replaceAll("(?s).*38\\{\"session\":\"([^\"]+)\".*", "$1");
		b.send(0x93, new byte[] { 1 });
		ByteBuffer init = ByteBuffer.wrap(rfb(b));
		assertEquals(640, init.getShort());
		assertEquals(480, init.getShort());
		b.send(0x93, new byte[] { 2, 0, 0, 1, 0, 0, 0, 0 });
		b.send(0x93, new byte[] { 3, 0, 0, 0, 0, 0, 0, 8, 0, 8 });
		byte[] update = rfb(b);
		assertEquals(0, update[0]);
		assertEquals(4 + 12 + 8 * 8 * 4, update.length);
		b.send(0x93, new byte[] { 4, 1, 0, 0, 0, 0, 0, 'a' }); // key event
		b.send(0x93, new byte[] { 4, 0, 0, 0, 0, 0, 0, 'a' });
		ProcessBuilder pb = new ProcessBuilder("xclip", "-quiet", "-selection", "clipboard");
		pb.environment().put("DISPLAY", ":51");
		Process clip = pb.start();
		try {
			clip.getOutputStream().write("from the server, café".getBytes(StandardCharsets.UTF_8));
			clip.getOutputStream().close();
			HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
					"http://127.0.0.1:" + TestGateway.port() + "/CLIP?s=" + session)).timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
			assertTrue(r.body().contains("from the server, café"), r.body());
		} finally {
			clip.destroy();
		}
	}

	@Test
	void vncAuthenticationByTheBrowser() throws Exception {
		TestGateway.assumeHost(5902);
		for (String pwd : new String[] { "wrong", "gwvncpw" }) {
			TestGateway.Browser b = open(5902, 2);
			byte[] challenge = rfb(b);
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mirrored(pwd.getBytes()), "DES"));
			b.send(0x93, des.doFinal(challenge));
			assertEquals(pwd.equals("wrong") ? 1 : 0, ByteBuffer.wrap(rfb(b)).getInt());
		}
	}

	@Test
	void msLogonKeyExchangeByTheGateway() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ss.setSoTimeout(10000);
			TestGateway.Browser b = new TestGateway.Browser(VNC + ss.getLocalPort());
			Socket s = ss.accept();
			s.setSoTimeout(10000);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			out.write("RFB 003.006\n".getBytes());
			assertEquals("RFB 003.006\n", new String(rfb(b)));
			b.send(0x93, "RFB 003.003\n".getBytes());
			in.readFully(new byte[12]);
			long gen = 5, mod = 2147483629L, secret = 987654321;
			out.writeInt(-6);
			out.writeLong(gen);
			out.writeLong(mod);
			out.writeLong(DiffieHellman.modPow(gen, secret, mod));
			assertEquals(-6, ByteBuffer.wrap(rfb(b)).getInt());
			byte[] params = rfb(b);
			ByteBuffer logon = ByteBuffer.allocate(345).put(params);
			logon.put(Arrays.copyOf("alice".getBytes(StandardCharsets.UTF_16LE), 256));
			logon.put(Arrays.copyOf("secret".getBytes(StandardCharsets.UTF_16LE), 64));
			b.send(0x21, logon.array());
			byte[] key = DiffieHellman.toBytes(DiffieHellman.modPow(in.readLong(), secret, mod));
			Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
			des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mirrored(key), "DES"), new IvParameterSpec(key));
			byte[] user = new byte[256], pwd = new byte[64];
			in.readFully(user);
			in.readFully(pwd);
			assertEquals("alice", new String(des.doFinal(user), StandardCharsets.ISO_8859_1).replace("\0", ""));
			assertEquals("secret", new String(des.doFinal(pwd), StandardCharsets.ISO_8859_1).replace("\0", ""));
			out.writeInt(0);
			assertEquals(0, ByteBuffer.wrap(rfb(b)).getInt());
			s.close();
		}
	}
}
