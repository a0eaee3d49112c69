package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.Config;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecorderTest {
	@Test
	void recordingReadsBackAsPlaybackReadsIt(@TempDir Path dir) throws Exception {
		Properties p = new Properties();
		p.setProperty("wwwRoot", dir.toString());
		Config.getInstance(p);
		Map<String, String> props = new HashMap<>(Map.of("name", "srv_user", "namesuffix", ".sshv", "filetag", "SSHV",
				"width", "80", "height", "24", "color", "14"));
		Recorder r = new Recorder(props);
		List<Long> limits = new CopyOnWriteArrayList<>();
		r.interval = 80; // header 64 + first frame 15: the second frame passes it
		r.listener = limits::add;
		r.start();
		r.add(new RecordEntry(48, "xhello".getBytes(), 1, 5));
		Thread.sleep(30);
		r.add(new RecordEntry(64, new byte[] { 7, 8, 9 }, 0, 3, true));
		r.width = 132; // the session was resized: the header follows
		r.finish();
		r.join(5000);
		r.add(new RecordEntry(48, new byte[1])); // ignored once finished

		assertEquals(dir.resolve(Recorder.FOLDER).toFile(), r.outputFile.getParentFile());
		try (DataInputStream in = new DataInputStream(new FileInputStream(r.outputFile))) {
			byte[] tag = new byte[4];
			in.readFully(tag);
			assertEquals("SSHV", new String(tag));
			in.readShort();
			assertEquals(132, in.readShort());
			assertEquals(24, in.readShort());
			assertEquals(14, in.read());
			in.skipNBytes(8);
			assertTrue(in.readLong() >= 30);
			in.skipNBytes(4 + 33);
			Frame f = new Frame();
			f.read(in);
			assertArrayEquals(new byte[] { 48, 0, 'h', 'e', 'l', 'l', 'o' }, f.data);
			int t0 = f.timestamp;
			f.read(in);
			assertArrayEquals(new byte[] { 7, 8, 9 }, f.data);
			assertTrue(f.timestamp - t0 >= 30);
			f.read(in);
			assertNull(f.data);
		}
		for (int i = 0; limits.isEmpty() && i < 100; i++)
			Thread.sleep(10);
		assertEquals(List.of(80L), limits);
	}
}
