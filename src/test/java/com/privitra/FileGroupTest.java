package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;

import net.renvatec.utils.DataView;

import org.junit.jupiter.api.Test;

/** Clipboard file lists: the host's FILEDESCRIPTORW array and the browser's list. */
class FileGroupTest {

	@Test
	void hostAndBrowserFileLists() {
		// host -> browser: FileGroupDescriptorW with a folder and a file in it
		DataView v = new DataView(4 + 2 * 592);
		v.setLittleEndian32(2);
		String[] names = { "docs", "docs\\a.txt" };
		for (int i = 0; i < 2; i++) {
			v.setLittleEndian32(0x4064);
			v.skipPosition(32);
			v.setLittleEndian32(i == 0 ? 0x10 : 0x20);
			v.skipPosition(16 + 8 + 4);
			v.setLittleEndian32(i == 0 ? 0 : 5);
			v.setUnicodeString(names[i], 520);
		}
		FileGroupHolder holder = new FileGroupHolder();
		v.setPosition(0);
		assertEquals("application/x-filegroup;docs\t0\r\ndocs\\a.txt\t5", holder.parseData(v, v.getData().length).format());
		FileGroup group = holder.group;
		assertSame(group.getEntry(0), group.findFirstNotWritten());
		group.getEntry(0).written = true;
		assertSame(group.getEntry(1), group.findFirstNotWritten());
		group.getEntry(1).written = true;
		assertNull(group.findFirstNotWritten());

		// browser -> host: size, 4 bytes, time in ms, 4 bytes, UTF-16 URL-encoded path with '/'
		byte[] name = "sub/a%20b.txt\0".getBytes(StandardCharsets.UTF_16LE);
		byte[] msg = new byte[20 + name.length];
		msg[0] = 7;
		System.arraycopy(name, 0, msg, 20, name.length);
		FileDescriptor file = new FileDescriptor();
		assertEquals(msg.length, file.parse(msg, 0));
		assertEquals("sub\\a b.txt", file.path);
		assertEquals(7, file.size);
		assertEquals(116444736000000000L, file.lastWriteTime);
		FileGroup list = new FileGroup();
		list.addEntry(file, true);
		assertEquals("sub", list.getEntry(0).path);
		assertEquals(16, list.getEntry(0).attributes);
		assertSame(file, list.getEntry(1));
		assertEquals(1, file.index);
	}
}
