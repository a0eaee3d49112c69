package com.privitra.websocket.ssh;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privitra.gateway.plugin.FileReaderInterface;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The 0x3A file manager over SFTP, against the sshd of .ci/sshd.sh (skipped when it is not running).
 */
class SFTPFileManagerTest {
	final List<String> sent = new ArrayList<>();

	final FileReaderInterface browser = new FileReaderInterface() {
		public void showMessge(int id, String p) { sent.add("MSG" + p); }
		public void fileList(String files) { sent.add("3A5" + files); }
		public void closeFile(int id) { sent.add("3A4" + id); }
		public void reqFile(int id, long begin, long end) { sent.add("3A2" + id + "\t" + begin + "\t" + end); }
		public void openFile(int id, String name, long size) { sent.add("3A1" + id + "\t" + name + "\t" + size); }
		public void readyToDownload(String folder, String files) { sent.add("3A9" + folder + "\t" + files); }
		public void close() {}
	};

	static byte[] msg(int cmd, int length) {
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x3a).put((byte) cmd).array();
	}

	static byte[] part(int id, long position, byte[] data, int from, int to) {
		return ByteBuffer.wrap(msg(3, 22 + to - from)).order(ByteOrder.LITTLE_ENDIAN).position(2)
				.putInt(id).putLong(position).putLong(to - from).put(data, from, to - from).array();
	}

	String last() {
		return sent.get(sent.size() - 1);
	}

	@Test
	void uploadInPartsListingAndDownload() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 2222)) {
		} catch (Exception e) {
			assumeTrue(false, "sshd of .ci/sshd.sh is not running");
		}
		SSHConfig cfg = new SSHConfig();
		cfg.server = "127.0.0.1";
		cfg.port = 2222;
		cfg.username = "gwtest";
		cfg.pwd = "gwtest-pw";
		SSHWrapper ssh = new SSHWrapper();
		assertTrue(ssh.connect(cfg));
		SFTPFileManager fm = new SFTPFileManager("/", browser, false, null, ssh.getSFTPClientInstance());
		try {
			fm.add(new byte[] { 0x3a, 1 });
			assertTrue(last().startsWith("3A5{\"path\":\"/home/gwtest\""), last());

			byte[] data = new byte[SFTPFileManager.CHUNK + 10];
			Arrays.fill(data, (byte) 'x');
			fm.add(ByteBuffer.wrap(msg(0, 17)).order(ByteOrder.LITTLE_ENDIAN).position(2).putLong(data.length).put("big.bin".getBytes()).array());
			assertEquals(List.of("3A11\tbig.bin\t" + data.length, "3A21\t0\t" + SFTPFileManager.CHUNK), sent.subList(1, 3));
			fm.add(part(1, 5, data, 0, 10)); // not where the file stands
			assertTrue(last().startsWith("MSG"), last());
			fm.add(part(1, 0, data, 0, SFTPFileManager.CHUNK));
			assertEquals("3A21\t" + SFTPFileManager.CHUNK + "\t" + data.length, last());
			fm.add(part(1, SFTPFileManager.CHUNK, data, SFTPFileManager.CHUNK, data.length));
			assertEquals("3A41", sent.get(sent.size() - 2));
			assertTrue(last().contains("\"name\":\"big.bin\",\"size\":" + data.length), last());

			fm.add(("\u003a\u0002/home/gwtest\tbig.bin\tmissing.bin").getBytes());
			assertEquals("3A9/home/gwtest\tbig.bin", last());
			assertEquals(data.length, fm.getFileSize("/home/gwtest/big.bin"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			fm.getFileStream(out, "/home/gwtest/big.bin");
			assertArrayEquals(data, out.toByteArray());

			fm.add(("\u003a\u0001/home/../..").getBytes()); // out of the root
			assertEquals(-1, fm.getFileSize("/../etc/passwd"));
			assertTrue(last().startsWith("3A9"), "no listing for a path out of the root");
		} finally {
			fm.exit();
			ssh.disconnect();
		}
	}
}
