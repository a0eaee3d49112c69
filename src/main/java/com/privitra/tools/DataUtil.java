package com.privitra.tools;

/**
 * Reads and writes little- and big-endian integers in byte arrays. 16-bit reads are unsigned,
 * 32-bit reads give a signed int.
 */
public final class DataUtil {

	private DataUtil() {
	}

	public static int getLittleEndian16(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}

	public static int getLittleEndian32(byte[] data, int offset) {
		return getLittleEndian16(data, offset) | getLittleEndian16(data, offset + 2) << 16;
	}

	public static long getLittleEndian64(byte[] data, int offset) {
		return (getLittleEndian32(data, offset) & 0xFFFFFFFFL) | (long) getLittleEndian32(data, offset + 4) << 32;
	}

	public static int getBigEndian16(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
	}

	public static int getBigEndian32(byte[] data, int offset) {
		return getBigEndian16(data, offset) << 16 | getBigEndian16(data, offset + 2);
	}

	public static long getBigEndian64(byte[] data, int offset) {
		return (long) getBigEndian32(data, offset) << 32 | (getBigEndian32(data, offset + 4) & 0xFFFFFFFFL);
	}

	public static void setLittleEndian16(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}

	public static void setLittleEndian32(byte[] data, int offset, int value) {
		setLittleEndian16(data, offset, value);
		setLittleEndian16(data, offset + 2, value >> 16);
	}

	public static void setLittleEndian64(byte[] data, int offset, long value) {
		setLittleEndian32(data, offset, (int) value);
		setLittleEndian32(data, offset + 4, (int) (value >> 32));
	}
}
