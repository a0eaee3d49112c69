package com.privitra;

import static org.junit.jupiter.api.Assertions.*;

import com.privitra.websocket.telnet.TelnetConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TelnetConnectionTest {
	static final int IAC = 255, SB = 250, SE = 240, WILL = 251, WONT = 252, DO = 253, DONT = 254;
	static final int ECHO = 1, TTYPE = 24, NAWS = 31, NEWENV = 39;

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
		return r;
	}

	final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	final TelnetConfig cfg = new TelnetConfig();

	/** Reads everything the server parts send, as the runner does, and returns the data. */
	byte[] serve(byte[]... parts) throws IOException {
		ByteArrayInputStream[] in = new ByteArrayInputStream[parts.length];
		for (int i = 0; i < parts.length; i++) in[i] = new ByteArrayInputStream(parts[i]);
		TelnetConnection c = new TelnetConnection(new SequenceInputStream(java.util.Collections.enumeration(Arrays.asList(in))), sent, cfg);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[100];
		for (int n; (n = c.read(buf)) >= 0;) data.write(buf, 0, n);
		return data.toByteArray();
	}

	@Test
	void commandsAreAnsweredAndTakenOutOfTheData() throws IOException {
		cfg.cols = 255;
		cfg.rows = 24;
		// split inside a command and inside a subnegotiation, across reads
		byte[] data = serve(b('a', IAC, IAC, 'b', IAC), b(DO, NAWS, IAC, WILL, ECHO, IAC, DO, NEWENV, IAC, WILL, TTYPE, IAC, SB, TTYPE),
				b(1, IAC, SE, 'c', IAC, WILL, ECHO));
		assertArrayEquals(b('a', 255, 'b', 'c'), data);
		assertArrayEquals(b(IAC, WILL, NAWS, IAC, SB, NAWS, 0, 255, 255, 0, 24, IAC, SE, // NAWS, 255 doubled
				IAC, DO, ECHO, IAC, WONT, NEWENV, IAC, DONT, TTYPE, // accepted, refused local, refused remote
				IAC, SB, TTYPE, 0, 'x', 't', 'e', 'r', 'm', IAC, SE), sent.toByteArray()); // second WILL ECHO not answered
	}

	@Test
	void ownRequestsAreNotAnsweredAgain() throws IOException {
		TelnetConnection c = new TelnetConnection(new ByteArrayInputStream(b(IAC, DO, NAWS, IAC, DONT, TTYPE)), sent, cfg);
		c.negotiate(WILL, NAWS, false);
		c.negotiate(WILL, TTYPE, false);
		c.negotiate(WILL, ECHO, false); // not supported locally: not asked
		c.negotiate(DO, ECHO, false);
		c.negotiate(DO, ECHO, false); // already asked
		c.negotiate(DO, ECHO, true);
		c.sendWindowSize(); // NAWS not agreed yet: nothing
		c.read(new byte[10]);
		c.sendWindowSize();
		assertArrayEquals(b(IAC, WILL, NAWS, IAC, WILL, TTYPE, IAC, DO, ECHO, IAC, DO, ECHO,
				IAC, SB, NAWS, 0, 80, 0, 24, IAC, SE, IAC, SB, NAWS, 0, 80, 0, 24, IAC, SE), sent.toByteArray());
	}

	@Test
	void writtenDataDoublesIac() throws IOException {
		TelnetConnection c = new TelnetConnection(new ByteArrayInputStream(new byte[0]), sent, cfg);
		c.writeBytes(b(0, 1, IAC, 2, IAC), 1, 4);
		c.sendFormFeed();
		assertArrayEquals(b(1, IAC, IAC, 2, IAC, IAC, 12), sent.toByteArray());
	}
}
