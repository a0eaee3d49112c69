package com.privitra;

/**
 * One message of a recorded session: its type (the binary message type the client got) and a
 * copy of its payload. A raw entry went to the client without a type and is recorded so.
 */
public class RecordEntry {
	final int type;
	final byte[] data;
	final boolean raw;

	public RecordEntry(int type, byte[] data) {
		this(type, data, 0, data.length);
	}

	public RecordEntry(int type, byte[] data, int offset, int length) {
		this(type, data, offset, length, false);
	}

	public RecordEntry(int type, byte[] data, int offset, int length, boolean raw) {
		this.type = type;
		this.raw = raw;
		int head = raw ? 0 : 2;
		this.data = new byte[head + length];
		if (!raw) {
			this.data[0] = (byte) type;
			this.data[1] = (byte) (type >> 8);
		}
		System.arraycopy(data, offset, this.data, head, length);
	}
}
