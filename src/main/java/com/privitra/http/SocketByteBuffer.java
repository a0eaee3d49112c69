/*
 * Reads an input stream one byte at a time into a growable buffer and returns one line per
 * readLine call. The LF and any trailing CR are stripped. The byte counter is never reset, so the
 * size limit covers everything read through one instance.
 */
package com.privitra.http;

import com.privitra.DataTooLargeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class SocketByteBuffer  {
	private final static String UTF8 = "UTF-8";
	private byte buffer[] = new byte[200];
	private int bufferLength = 0;
	private int max;
	private int counter;

	public SocketByteBuffer(int max) {
		// Set one above the limit, so the exception fires only once more than the limit has been
		// stored: a limit of 51200 gives max 51201.
		this.max = max + 1;
	}

	private void increaseCapacity(int increment) {
		int oldLen = buffer.length;
		byte[] oldBuffer = buffer;
		buffer = new byte[oldLen + increment];
		System.arraycopy(oldBuffer, 0, buffer, 0, bufferLength);
	}

	public int readLine(InputStream is) throws IOException, DataTooLargeException {
		bufferLength = 0;
		while (counter<max ) {
			int b = is.read();
			if (b == -1) {
				// A length of -1 tells the caller the stream has ended; getLine would then be
				// given a negative length.
				bufferLength = -1;
				break;
			}

			if (b != '\n') {
				if (bufferLength >= buffer.length) {
					increaseCapacity(100);
				}
				buffer[bufferLength++] = (byte) b;
				// LF bytes are not counted toward the limit.
				counter++;
			} else {
				if (bufferLength > 0 && buffer[bufferLength - 1] == '\r') {
					bufferLength--;
				}
				break;
			}
		}
		if (counter >= max) {
			throw new DataTooLargeException("Data is larger than " + max);
		}
		return bufferLength;
	}

	public String getLine() throws UnsupportedEncodingException {
		return new String(buffer, 0, bufferLength, UTF8);
	}

}
