package com.privitra;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * rdpsnd against xrdp on loopback (.ci/xrdp.sh): the gateway's answer to the server's sound
 * formats is taken, so the server goes on to training. Skipped when xrdp is not running.
 */
class XrdpChannelsTest {

	/** Passes a channel's traffic through, noting the type of every PDU the server sends. */
	static final class Seen extends AbstractChannel {
		final AbstractChannel inner;
		final List<Integer> types = new CopyOnWriteArrayList<>();

		Seen(AbstractChannel inner) {
			this.inner = inner;
		}

		public String getName() { return inner.getName(); }
		public int getFlags() { return inner.getFlags(); }
		public void open() { inner.open(); }
		public void close() { inner.close(); }

		@Override
		public void setChannelId(int id) {
			super.setChannelId(id);
			inner.setChannelId(id);
		}

		@Override
		public void registSecureLayer(SecureLayer s) {
			inner.registSecureLayer(s);
		}

		@Override
		public void process(DataView v) throws IOException, InterruptedException, CryptoException, RdpProtocolException {
			types.add(v.getData()[v.getPosition()] & 0xff);
			inner.process(v);
		}
	}

	@Test
	@Timeout(40)
	void soundFormatsAreAnsweredAndTrainingFollows() throws Exception {
		int port = Integer.parseInt(System.getenv().getOrDefault("XRDP_TLS_PORT", "33890"));
		Assumptions.assumeTrue(listening(port), "xrdp is not running on loopback");
		RdpConfig config = new RdpConfig();
		config.server = "127.0.0.1";
		config.port = port;
		config.width = 800;
		config.height = 600;
		config.useCredSSP = RdpConfig.CREDSSP_FALSE;
		config.username = System.getenv().getOrDefault("XRDP_USER", "rdptest");
		config.password = System.getenv().getOrDefault("XRDP_PASSWORD", "rdptest");
		ChannelsTest.Session browser = new ChannelsTest.Session();
		config.dataProcessor = browser;
		ChannelFactory channels = new ChannelFactory();
		Seen sound = new Seen(new AudioChannel(new AudioStreamSource(browser, null), 0));
		channels.register(sound);
		FastPathInputHandler client = new FastPathInputHandler(channels, config);
		Exception[] failure = new Exception[1];
		Thread loop = new Thread(() -> {
			try {
				client.connect(config.username, config.server, "", config.password, "", "");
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
		long deadline = System.currentTimeMillis() + 30000;
		while (!sound.types.contains(6) && loop.isAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		Exception error = failure[0];
		client.disconnect();
		assertNull(error);
		assertTrue(sound.types.indexOf(7) >= 0 && sound.types.indexOf(6) > sound.types.indexOf(7), "formats, then training: " + sound.types);
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
