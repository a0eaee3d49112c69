package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.tools.DataUtil;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 * The gateway-side folder as a drive of an xrdp session (.ci/xrdp.sh): chansrv mounts it with FUSE
 * under ~/thinclient_drives; a file the browser uploads shows there, and a file the session user
 * writes there lands in the folder and is offered to the browser for download.
 */
@Timeout(60)
class XrdpDriveTest {

	@Test
	void sessionWritesAndReadsTheRedirectedDrive(@TempDir Path dir) throws Exception {
		int port = Integer.parseInt(System.getenv().getOrDefault("XRDP_TLS_PORT", "33890"));
		String user = System.getenv().getOrDefault("XRDP_USER", "rdptest");
		Assumptions.assumeTrue(listening(port), "xrdp is not running on loopback");
		Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "needs root to act as the session user");
		// the browser uploads up.txt: announce, then the part the gateway asks for
		List<String> browser = new ArrayList<>();
		FileRedirector files = new FileRedirector(dir.toString(), browser(browser), false, null);
		byte[] name = "up.txt".getBytes(StandardCharsets.UTF_8);
		byte[] start = new byte[10 + name.length];
		start[0] = 0x3a;
		DataUtil.setLittleEndian64(start, 2, 12);
		System.arraycopy(name, 0, start, 10, name.length);
		files.add(start);
		assertEquals(List.of("open 1 up.txt 12", "req 1 0 12"), browser);
		byte[] part = new byte[22 + 12];
		part[0] = 0x3a;
		part[1] = 3;
		DataUtil.setLittleEndian32(part, 2, 1);
		DataUtil.setLittleEndian64(part, 14, 12);
		System.arraycopy("from browser".getBytes(), 0, part, 22, 12);
		files.add(part);
		assertEquals("close 1", browser.get(2));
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
			// the browser asks for it and is told to fetch it
			browser.clear();
			files.add("\u003a\u0002/\tout.txt\tmissing.txt".getBytes(StandardCharsets.UTF_8));
			assertEquals(List.of("download / out.txt"), browser);
		} finally {
			client.disconnect();
		}
	}

	/** The browser's side of the file manager, as the calls it gets. */
	private static FileReaderInterface browser(List<String> calls) {
		return new FileReaderInterface() {
			public void showMessge(int id, String parameters) {
				calls.add("message " + parameters);
			}
			public void fileList(String list) {
			}
			public void closeFile(int id) {
				calls.add("close " + id);
			}
			public void reqFile(int id, long begin, long end) {
				calls.add("req " + id + " " + begin + " " + end);
			}
			public void openFile(int id, String name, long size) {
				calls.add("open " + id + " " + name + " " + size);
			}
			public void readyToDownload(String folder, String names) {
				calls.add("download " + folder + " " + names);
			}
			public void close() {
			}
		};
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
