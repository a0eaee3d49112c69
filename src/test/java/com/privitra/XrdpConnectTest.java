package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 * The RDP stack below the session handler against xrdp on loopback (.ci/xrdp.sh): connect,
 * license, activate, receive updates and type a key, over TLS and over standard RDP security
 * (RC4); and NLA (CredSSP/NTLM) against FreeRDP's shadow server (.ci/nla-shadow.sh). Skipped
 * when the servers are not running.
 */
class XrdpConnectTest {

	private static int port(String name, int dflt) {
		String v = System.getenv(name);
		return v == null ? dflt : Integer.parseInt(v);
	}

	@Test
	void activatesReceivesUpdatesAndTakesInput() throws Exception {
		int tls = port("XRDP_TLS_PORT", 33890), rdp = port("XRDP_RDP_PORT", 33891);
		Assumptions.assumeTrue(listening(tls) && listening(rdp), "xrdp is not running on loopback");
		connect(tls, 1, RdpConfig.CREDSSP_FALSE, true);
		connect(rdp, 0, RdpConfig.CREDSSP_FALSE, true);
	}

	@Test
	void nlaSignInActivates() throws Exception {
		int nla = port("NLA_PORT", 33892);
		Assumptions.assumeTrue(listening(nla), "freerdp-shadow-cli is not running on loopback");
		connect(nla, 2, RdpConfig.CREDSSP_TRUE, false);

		// a wrong password comes back as RdpException, which the runner turns into a credentials request
		RdpConfig wrong = new RdpConfig();
		wrong.server = "127.0.0.1";
		wrong.port = nla;
		wrong.useCredSSP = RdpConfig.CREDSSP_TRUE;
		wrong.username = "rdptest";
		wrong.password = "not-the-password";
		FastPathInputHandler client = new FastPathInputHandler(new ChannelFactory(), wrong);
		assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> assertThrows(RdpException.class, () -> client.connect(wrong.username, wrong.server, "", wrong.password, "", "")));
	}

	private static void connect(int port, int protocol, int credSsp, boolean typing) throws InterruptedException {
		RdpConfig config = new RdpConfig();
		config.server = "127.0.0.1";
		config.port = port;
		config.width = 800;
		config.height = 600;
		config.useCredSSP = credSsp;
		String user = System.getenv().getOrDefault("XRDP_USER", "rdptest");
		String password = System.getenv().getOrDefault("XRDP_PASSWORD", "rdptest");
		config.username = user;
		config.password = password;
		AtomicIntegerArray seen = new AtomicIntegerArray(2);
		config.dataProcessor = new RdpDataListener() {
			public void processSlowPath(DataView p) {
				if (p.getData()[p.getPosition() + 2] == 2) seen.incrementAndGet(1);
			}
			public void processFastPath(DataView p, int pos, int size) {
				seen.incrementAndGet(1);
			}
			public void isReadyToSend(ServerCapability sc) {
				seen.incrementAndGet(0);
			}
			public void processChannel(DataView p, String name) {}
			public void onCapabilityChange(int flags, ServerCapability sc) {}
			public void processRailChannel(String msg) {}
			public void showMessge(int error, String msg) {}
			public void setAudioFormat(AudioFormat f) {}
			public void writeAudioData(PacketTiming t, byte[] d, int off, int len) {}
			public void closeAudio() {}
			public void setVolume(int left, int right) {}
		};
		FastPathInputHandler client = new FastPathInputHandler(new ChannelFactory(), config);
		Exception[] failure = new Exception[1];
		// the receive loop as the runner drives it; fast-path updates arrive inside receive
		Thread loop = new Thread(() -> {
			try {
				client.connect(user, config.server, "", password, "", "");
				boolean[] deactivated = new boolean[1];
				while (true) {
					client.processNextPacket(deactivated);
				}
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		loop.setDaemon(true);
		loop.start();
		long deadline = System.currentTimeMillis() + 20000;
		while ((seen.get(0) == 0 || seen.get(1) == 0) && loop.isAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		boolean active = client.connected;
		int updates = seen.get(1);
		if (typing && active) {
			// the session runs an xterm: a typed 'a' is echoed, so more updates follow
			client.onKeyEvent(0, 0x1e);
			client.onKeyEvent(1, 0x1e);
			deadline = System.currentTimeMillis() + 10000;
			while (seen.get(1) == updates && loop.isAlive() && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
		}
		Exception error = failure[0];
		client.disconnect();
		assertNull(error);
		assertTrue(active, "activation on port " + port);
		assertTrue(seen.get(1) > 0, "an update on port " + port);
		assertEquals(protocol, config.selectedProtocol);
		assertTrue(!typing || seen.get(1) > updates, "a typed key reaches the session on port " + port);
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	void aSavedConfigLoadsAgainAndEqualConfigsAndTouchContactsHashAlike(@TempDir Path dir) throws Exception {
		RdpConfig saved = new RdpConfig();
		saved.server = "rdp.test";
		saved.port = 3390;
		saved.username = "ann";
		saved.width = 1024;
		File file = dir.resolve("saved.rdp").toFile();
		saved.saveConfigFile(file, false);
		RdpConfig loaded = new RdpConfig(file);
		assertEquals(List.of("rdp.test", 3390, "ann", 1024), List.of(loaded.server, loaded.port, loaded.username, loaded.width));
		// a line that ends at its first colon is passed over
		loaded.initRdpconfig("desktopwidth:i:800\r\nalternate shell:\r\ndesktopheight:i:600");
		assertEquals(List.of(800, 600), List.of(loaded.width, loaded.height));

		assertEquals(1, new HashSet<>(List.of(saved, loaded)).size());
		TouchContact a = new TouchContact(), b = new TouchContact();
		a.x = b.x = 10;
		assertEquals(1, new HashSet<>(List.of(a, b)).size());
	}
}
