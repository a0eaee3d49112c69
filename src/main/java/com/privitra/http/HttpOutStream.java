package com.privitra.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The output of an HTTP response: bytes, and text written as UTF-8 with CRLF line ends.
 */
public class HttpOutStream extends OutputStream {
	private static final byte[] CRLF = { '\r', '\n' };
	private final OutputStream out;

	public HttpOutStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void write(String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
	}

	public void writeln(String s) throws IOException {
		write(s);
		out.write(CRLF);
	}

	public void writeln() throws IOException {
		out.write(CRLF);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
