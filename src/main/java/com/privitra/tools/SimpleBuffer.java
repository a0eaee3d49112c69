package com.privitra.tools;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Collects whole messages read from a stream. Each read appends exactly the asked number of bytes
 * at position, so data holds the message from index 0; length is the number of valid bytes and
 * position the end of the last read. The array grows when a message needs more room.
 */
public final class SimpleBuffer {

	public byte[] data;
	public int length;
	public int position;
	private final BufferedInputStream input;

	public SimpleBuffer(int capacity, BufferedInputStream input) {
		this.data = new byte[capacity];
		this.input = input;
	}

	/**
	 * Reads count bytes, blocking until all have arrived. With resetFirst the buffer is emptied
	 * before. Throws EOFException when the stream ends first.
	 */
	public void read(int count, boolean resetFirst) throws IOException {
		if (resetFirst) {
			reset();
		}
		if (count <= 0) {
			return;
		}
		int end = position + count;
		if (end > data.length) {
			byte[] bigger = new byte[Math.max(end, data.length * 2)];
			System.arraycopy(data, 0, bigger, 0, position);
			data = bigger;
		}
		while (position < end) {
			int n = input.read(data, position, end - position);
			if (n < 0) {
				length = position;
				throw new EOFException();
			}
			position += n;
		}
		length = position;
	}

	public void reset() {
		position = 0;
		length = 0;
	}

	public void close() throws IOException {
		input.close();
	}
}
