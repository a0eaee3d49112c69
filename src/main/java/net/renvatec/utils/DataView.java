package net.renvatec.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A byte array read and written at a moving position. Positions are absolute indices into the
 * array; end marks where the data stops and start where it logically begins. Every typed get/set
 * works at the position and advances it; the copy helpers take explicit positions and leave it.
 */
public class DataView {

	private byte[] data;
	private int position;
	private int end;
	private int start;
	private int pushed;

	public DataView(int size) {
		this(size, new byte[size]);
	}

	public DataView(byte[] data) {
		this(data.length, data);
	}

	/** Wraps data without copying; the first length bytes are the content. */
	public DataView(int length, byte[] data) {
		this.data = data;
		this.end = length;
	}

	/** Reads exactly len bytes, or throws EOFException when the stream ends first. */
	public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(buf, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}

	/** Makes room for n bytes (a larger array drops the old content) and rewinds to an n-byte view. */
	public void reset(int n) {
		if (data.length < n)
			data = new byte[n];
		position = 0;
		start = 0;
		end = n;
	}

	public byte[] getData() {
		return data;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void skipPosition(int n) {
		position += n;
	}

	public void pushPosition() {
		pushed = position;
	}

	public void popPosition() {
		position = pushed;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void markEnd() {
		end = position;
	}

	public void markEnd(int end) {
		this.end = end;
	}

	public boolean has(int n) {
		return end - position >= n;
	}

	public int getByte() {
		return data[position++] & 0xff;
	}

	public void setByte(int b) {
		data[position++] = (byte) b;
	}

	public int getLittleEndian16() {
		int v = (data[position] & 0xff) | (data[position + 1] & 0xff) << 8;
		position += 2;
		return v;
	}

	public void setLittleEndian16(int v) {
		data[position++] = (byte) v;
		data[position++] = (byte) (v >> 8);
	}

	public int getBigEndian16() {
		int v = (data[position] & 0xff) << 8 | (data[position + 1] & 0xff);
		position += 2;
		return v;
	}

	public void setBigEndian16(int v) {
		data[position++] = (byte) (v >> 8);
		data[position++] = (byte) v;
	}

	public int getLittleEndian32() {
		int v = (data[position] & 0xff) | (data[position + 1] & 0xff) << 8
				| (data[position + 2] & 0xff) << 16 | (data[position + 3] & 0xff) << 24;
		position += 4;
		return v;
	}

	public void setLittleEndian32(int v) {
		setLittleEndian16(v);
		setLittleEndian16(v >>> 16);
	}

	public int getBigEndian32() {
		int v = (data[position] & 0xff) << 24 | (data[position + 1] & 0xff) << 16
				| (data[position + 2] & 0xff) << 8 | (data[position + 3] & 0xff);
		position += 4;
		return v;
	}

	public void setBigEndian32(int v) {
		setBigEndian16(v >>> 16);
		setBigEndian16(v);
	}

	public long getLittleEndian64() {
		long low = getLittleEndian32() & 0xffffffffL;
		return low | (long) getLittleEndian32() << 32;
	}

	public void setLittleEndian64(long v) {
		setLittleEndian32((int) v);
		setLittleEndian32((int) (v >>> 32));
	}

	public byte[] getBytes(int n) {
		byte[] b = Arrays.copyOfRange(data, position, position + n);
		position += n;
		return b;
	}

	public void getBytes(byte[] dst) {
		System.arraycopy(data, position, dst, 0, dst.length);
		position += dst.length;
	}

	public void setBytes(byte[] src) {
		System.arraycopy(src, 0, data, position, src.length);
		position += src.length;
	}

	public void copyFromByteArray(byte[] src, int srcOff, int dstPos, int len) {
		System.arraycopy(src, srcOff, data, dstPos, len);
	}

	public void copyToByteArray(byte[] dst, int dstOff, int srcPos, int len) {
		System.arraycopy(data, srcPos, dst, dstOff, len);
	}

	/** The bytes from start to end. */
	public byte[] copyToByteArray() {
		return Arrays.copyOfRange(data, start, end);
	}

	public void copyFromPacket(DataView src, int srcPos, int dstPos, int len) {
		System.arraycopy(src.data, srcPos, data, dstPos, len);
	}

	/** Reads a NUL-terminated ASCII string; the NUL is consumed, not returned. */
	public String getAscllString() {
		int from = position;
		while (position < end && data[position] != 0)
			position++;
		String s = new String(data, from, position - from, StandardCharsets.ISO_8859_1);
		if (position < end)
			position++;
		return s;
	}

	/** Reads a len-byte ASCII field, cut at its first NUL when stopAtNul is set. */
	public String getAscllString(int len, boolean stopAtNul) {
		String s = new String(data, position, len, StandardCharsets.ISO_8859_1);
		position += len;
		return stopAtNul ? cutAtNul(s) : s;
	}

	/** Writes s as ASCII in a len-byte field, cut or zero-padded to fit. */
	public void setAscllString(String s, int len) {
		setField(s.getBytes(StandardCharsets.ISO_8859_1), len);
	}

	/** Reads a NUL-terminated UTF-16LE string; the NUL is consumed, not returned. */
	public String getUnicodeString() {
		int from = position;
		while (position + 1 < end && (data[position] | data[position + 1]) != 0)
			position += 2;
		String s = new String(data, from, position - from, StandardCharsets.UTF_16LE);
		if (position + 1 < end)
			position += 2;
		return s;
	}

	/** Reads a byteLen-byte UTF-16LE field up to its first NUL. */
	public String getUnicodeString(int byteLen) {
		return getUnicodeString(byteLen, true);
	}

	/** Reads a byteLen-byte UTF-16LE field, cut at its first NUL when stopAtNul is set. */
	public String getUnicodeString(int byteLen, boolean stopAtNul) {
		String s = new String(data, position, byteLen, StandardCharsets.UTF_16LE);
		position += byteLen;
		return stopAtNul ? cutAtNul(s) : s;
	}

	/** Writes s as UTF-16LE with no terminator. */
	public void setUnicodeString(String s) {
		setBytes(s.getBytes(StandardCharsets.UTF_16LE));
	}

	/** Writes s as UTF-16LE in a fieldBytes-byte field, cut or zero-padded to fit. */
	public void setUnicodeString(String s, int fieldBytes) {
		setField(s.getBytes(StandardCharsets.UTF_16LE), fieldBytes);
	}

	private void setField(byte[] b, int len) {
		int n = Math.min(b.length, len);
		System.arraycopy(b, 0, data, position, n);
		Arrays.fill(data, position + n, position + len, (byte) 0);
		position += len;
	}

	private static String cutAtNul(String s) {
		int i = s.indexOf('\0');
		return i < 0 ? s : s.substring(0, i);
	}
}
