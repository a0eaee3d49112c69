package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 * The gateway-side folder as a drive of an xrdp session (.ci/xrdp.sh): chansrv mounts it with FUSE
 * under ~/thinclient_drives, and what the session user writes there lands in the folder and back.
 */
@Timeout(60)
class XrdpDriveTest {

	@Test
	void sessionWritesAndReadsTheRedirectedDrive(@TempDir Path dir) throws Exception {
		int port = Integer.parseInt(System.getenv().getOrDefault("XRDP_TLS_PORT", "33890"));
		String user = System.getenv().getOrDefault("XRDP_USER", "rdptest");
		Assumptions.assumeTrue(listening(port), "xrdp is not running on loopback");
		Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "needs root to act as the session user");
		Files.writeString(dir.resolve("up.txt"), "from browser");
		DeviceRegistry registry = new DeviceRegistry("gwtest", dir.toString());
		DeviceInfo disk = new DeviceInfo(dir.toString());
		disk.dosName = "GWDRIVE";
		disk.setActions(DeviceInfo.ACTION_REDIRECT);
		registry.addDevice(disk);
		ChannelFactory channels = new ChannelFactory();
		channels.register(new DeviceRedirectChannel(registry));
		RdpConfig config = new RdpConfig();
		config.server = "127.0.0.1";
		config.port = port;
		config.width = 800;
		config.height = 600;
		config.useCredSSP = RdpConfig.CREDSSP_FALSE;
		config.username = user;
		config.password = System.getenv().getOrDefault("XRDP_PASSWORD", "rdptest");
		config.dataProcessor = new ChannelHandler2() {
			public void processSlowPath(DataView p) {}
			public void processFastPath(DataView p, int pos, int size) {}
			public void isReadyToSend(ServerCapability sc) {}
			public void processChannel(DataView p, String name) {}
			public void onCapabilityChange(int flags, ServerCapability sc) {}
			public void processRailChannel(String msg) {}
			public void showMessge(int error, String msg) {}
			public void setAudiFormat(AudioFormat f) {}
			public void writeAudioData(PacketTiming t, byte[] d, int off, int len) {}
			public void closeAudio() {}
			public void setVolume(int left, int right) {}
		};
		FastPathInputHandler client = new FastPathInputHandler(channels, config);
		Thread loop = new Thread(() -> {
			try {
				client.connect(user, config.server, "", config.password, "", "");
				boolean[] deactivated = new boolean[1];
				while (true) {
					client.processNextPacket(deactivated);
				}
			} catch (Exception e) {
			}
		});
		loop.setDaemon(true);
		loop.start();
		try {
			String share = "~/thinclient_drives/GWDRIVE";
			String out = "";
			for (int i = 0; i < 40 && !out.contains("up.txt"); i++) {
				Thread.sleep(500);
				out = asUser(user, "ls " + share + " 2>&1");
			}
			assertTrue(out.contains("up.txt"), out);
			assertEquals("from browser", asUser(user, "cat " + share + "/up.txt"));
			asUser(user, "echo written in session > " + share + "/out.txt");
			assertEquals("written in session\n", Files.readString(dir.resolve("out.txt")));
		} finally {
			client.disconnect();
		}
	}

	private static String asUser(String user, String cmd) throws Exception {
		Process p = new ProcessBuilder("su", "-", user, "-c", cmd).redirectErrorStream(true).start();
		p.waitFor(20, TimeUnit.SECONDS);
		return new String(p.getInputStream().readAllBytes());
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
