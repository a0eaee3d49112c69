package com.privitra;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One frame of a recording file as Recorder writes it: its time in ms from the start, its length,
 * and its data (the LE16 type, then the payload). At the end of the file data is null.
 */
class Frame {
	int timestamp;
	int length;
	byte[] data;

	void read(DataInputStream in) throws IOException {
		try {
			timestamp = in.readInt();
			length = in.readInt();
			byte[] d = new byte[length];
			in.readFully(d);
			data = d;
		} catch (EOFException e) {
			data = null;
		}
	}
}
