package net.renvatec.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class DataViewTest {

	@Test
	void byteOrderAndSignedness() {
		DataView v = new DataView(21);
		v.setLittleEndian16(0x1234);
		v.setBigEndian16(0x1234);
		v.setLittleEndian32(0x12345678);
		v.setBigEndian32(0x12345678);
		v.setLittleEndian64(0x8000000012345678L);
		v.setByte(0x1ff);
		assertArrayEquals(new byte[] { 0x34, 0x12, 0x12, 0x34, 0x78, 0x56, 0x34, 0x12, 0x12, 0x34, 0x56, 0x78,
				0x78, 0x56, 0x34, 0x12, 0, 0, 0, (byte) 0x80, (byte) 0xff }, v.getData());
		v.setPosition(0);
		assertEquals(0x1234, v.getLittleEndian16());
		assertEquals(0x1234, v.getBigEndian16());
		assertEquals(0x12345678, v.getLittleEndian32());
		assertEquals(0x12345678, v.getBigEndian32());
		assertEquals(0x8000000012345678L, v.getLittleEndian64());
		assertEquals(255, v.getByte());

		DataView ff = new DataView(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 });
		assertEquals(0xffff, ff.getLittleEndian16());
		assertEquals(0xffff, ff.getBigEndian16());
		assertEquals(-1, ff.getLittleEndian32());
		ff.setPosition(4);
		assertEquals(-1, ff.getBigEndian32());
	}

	@Test
	void positionsAndCopies() {
		DataView v = new DataView(16);
		assertEquals(16, v.getEnd());
		v.skipPosition(2);
		v.pushPosition();
		v.skipPosition(4);
		v.setBytes(new byte[] { 7, 8 });
		v.markEnd();
		assertEquals(8, v.getEnd());
		v.popPosition();
		assertEquals(2, v.getPosition());
		assertTrue(v.has(6));
		assertFalse(v.has(7));
		v.setStart(6);
		assertArrayEquals(new byte[] { 7, 8 }, v.copyToByteArray());

		// copies take explicit positions and leave the position alone
		DataView w = new DataView(8);
		w.setPosition(5);
		w.copyFromPacket(v, 6, 1, 2);
		w.copyFromByteArray(new byte[] { 1, 2, 3 }, 1, 3, 2);
		byte[] out = new byte[5];
		w.copyToByteArray(out, 1, 0, 4);
		assertEquals(5, w.getPosition());
		assertArrayEquals(new byte[] { 0, 0, 7, 8, 2 }, out);
		w.setPosition(1);
		assertArrayEquals(new byte[] { 7, 8 }, w.getBytes(2));

		// reset rewinds to an n-byte view, growing the array when it is too small
		w.setStart(3);
		w.reset(4);
		assertEquals(8, w.getData().length);
		assertEquals(0, w.getPosition() + w.getStart());
		assertEquals(4, w.getEnd());
		w.reset(20);
		assertEquals(20, w.getData().length);
		assertEquals(0, w.getData()[2]);
	}

	@Test
	void strings() {
		DataView v = new DataView(40);
		v.setAscllString("rdpdr-long", 8);
		v.setAscllString("ab", 4);
		v.setUnicodeString("xyz", 4);
		v.setUnicodeString("hi", 8);
		v.setUnicodeString("ok\0");
		v.setByte('A');
		v.setByte(0);
		v.markEnd();
		v.setPosition(0);
		assertEquals("rdpdr-lo", v.getAscllString(8, true));
		assertEquals("ab\0\0", v.getAscllString(4, false));
		v.setPosition(8);
		assertEquals("ab", v.getAscllString());
		assertEquals(11, v.getPosition());
		v.setPosition(12);
		assertEquals("xy", v.getUnicodeString(4));
		assertEquals("hi", v.getUnicodeString(8, true));
		assertEquals("ok", v.getUnicodeString());
		assertEquals(30, v.getPosition());
		assertEquals("A", v.getAscllString());
		assertEquals(v.getEnd(), v.getPosition());
	}

	@Test
	void readFullyLoopsUntilLengthOrEof() throws IOException {
		// a stream that hands out one byte per read
		InputStream slow = new FilterInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 })) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		byte[] buf = new byte[4];
		DataView.readFully(slow, buf, 1, 2);
		assertArrayEquals(new byte[] { 0, 1, 2, 0 }, buf);
		assertThrows(EOFException.class, () -> DataView.readFully(slow, buf, 0, 2));
	}
}
