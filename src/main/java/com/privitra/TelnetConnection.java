package com.privitra;

import com.privitra.websocket.telnet.TelnetConfig;
import com.privitra.websocket.telnet.TelnetParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The Telnet protocol on one connection (RFC 854, 855, 1073, 1079, 1091, 1143): separates data
 * from commands, agrees options against TelnetParameter's tables of supported local and remote
 * options, answers NAWS, TTYPE and TSPEED, and escapes IAC in data sent. Option state is kept per
 * connection.
 */
public class TelnetConnection {
	private static final int IAC = TelnetParameter.CMD_IAC, SB = TelnetParameter.CMD_SB, SE = TelnetParameter.CMD_SE;
	private static final int WILL = TelnetParameter.CMD_WILL, WONT = TelnetParameter.CMD_WONT;
	private static final int DO = TelnetParameter.CMD_DO, DONT = TelnetParameter.CMD_DONT;
	private static final int IS = 0, SEND = 1;
	private static final int OPTS = TelnetParameter.OPT_LAST + 1;

	private final InputStream in;
	private final OutputStream out;
	private final TelnetConfig config;
	/** Enabled state of our options and of the server's, and whether a request is unanswered. */
	private final boolean[] local = new boolean[OPTS], remote = new boolean[OPTS];
	private final boolean[] localPending = new boolean[OPTS], remotePending = new boolean[OPTS];

	private static final int DATA = 0, COMMAND = 1, OPTION = 2, SUB = 3, SUB_IAC = 4;
	private int state = DATA;
	private int command;
	private final ByteArrayOutputStream sub = new ByteArrayOutputStream();
	private final byte[] raw = new byte[8192];

	public TelnetConnection(InputStream in, OutputStream out, TelnetConfig config) {
		this.in = in;
		this.out = out;
		this.config = config;
	}

	/**
	 * Reads from the server and leaves the data bytes in buf; returns their count, which may be
	 * 0 when only commands came, or -1 at the end of the stream.
	 */
	public int read(byte[] buf) throws IOException {
		int n = in.read(raw, 0, Math.min(raw.length, buf.length));
		if (n < 0) return -1;
		int count = 0;
		for (int i = 0; i < n; i++) {
			int b = raw[i] & 0xff;
			switch (state) {
			case DATA:
				if (b == IAC) state = COMMAND;
				else buf[count++] = (byte) b;
				break;
			case COMMAND:
				state = DATA;
				if (b == IAC) {
					buf[count++] = (byte) b;
				} else if (b >= WILL) {
					command = b;
					state = OPTION;
				} else if (b == SB) {
					sub.reset();
					state = SUB;
				}
				break;
			case OPTION:
				state = DATA;
				received(command, b);
				break;
			case SUB:
				if (b == IAC) state = SUB_IAC;
				else sub.write(b);
				break;
			case SUB_IAC:
				if (b == SE) {
					state = DATA;
					subnegotiation(sub.toByteArray());
				} else {
					sub.write(b);
					state = SUB;
				}
				break;
			}
		}
		return count;
	}

	private static boolean supported(boolean[] table, int opt) {
		return opt < table.length && table[opt];
	}

	/**
	 * The server's WILL, WONT, DO or DONT. A reply to our own request is not answered; a new
	 * request is accepted if the option is supported and refused otherwise.
	 */
	private void received(int cmd, int opt) throws IOException {
		boolean on = cmd == WILL || cmd == DO;
		boolean mine = cmd == DO || cmd == DONT;
		boolean[] enabled = mine ? local : remote;
		boolean[] pending = mine ? localPending : remotePending;
		if (opt >= OPTS) {
			if (on) send(mine ? WONT : DONT, opt);
			return;
		}
		if (pending[opt]) {
			pending[opt] = false;
			enabled[opt] = on;
		} else if (enabled[opt] != on) {
			if (on && !supported(mine ? TelnetParameter.implocopts : TelnetParameter.impremopts, opt)) {
				send(mine ? WONT : DONT, opt);
				return;
			}
			enabled[opt] = on;
			send(mine ? (on ? WILL : WONT) : (on ? DO : DONT), opt);
		}
		if (mine && on && opt == TelnetParameter.OPT_NAWS) sendWindowSize();
	}

	private void subnegotiation(byte[] data) throws IOException {
		if (data.length < 2 || data[1] != SEND) return;
		switch (data[0]) {
		case TelnetParameter.OPT_TTYPE:
			sendTerminalType();
			break;
		case TelnetParameter.OPT_TSPEED:
			sendTerminalSpeed();
			break;
		}
	}

	/**
	 * Asks the server to agree an option: cmd is WILL, WONT, DO or DONT. The request is sent when it
	 * changes the option's state, or always with force; WILL and DO only for supported options.
	 */
	public synchronized void negotiate(int cmd, int opt, boolean force) throws IOException {
		if (cmd < WILL || cmd > DONT || opt < 0 || opt >= OPTS) return;
		boolean on = cmd == WILL || cmd == DO;
		boolean mine = cmd == WILL || cmd == WONT;
		if (on && !supported(mine ? TelnetParameter.implocopts : TelnetParameter.impremopts, opt)) return;
		boolean[] enabled = mine ? local : remote;
		if (enabled[opt] == on && !force) return;
		enabled[opt] = on;
		(mine ? localPending : remotePending)[opt] = true;
		send(cmd, opt);
	}

	private void send(int cmd, int opt) throws IOException {
		write(new byte[] { (byte) IAC, (byte) cmd, (byte) opt });
	}

	/**
	 * Writes data to the server, doubling IAC bytes, in one write: servers parse a command only
	 * when it arrives whole.
	 */
	public void writeBytes(byte[] data, int offset, int length) throws IOException {
		write(escape(data, offset, length));
	}

	private static byte[] escape(byte[] data, int offset, int length) {
		ByteArrayOutputStream b = new ByteArrayOutputStream(length + 8);
		for (int i = offset; i < offset + length; i++) {
			b.write(data[i]);
			if ((data[i] & 0xff) == IAC) b.write(IAC);
		}
		return b.toByteArray();
	}

	private synchronized void write(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	public void sendFormFeed() throws IOException {
		writeBytes(new byte[] { 0x0c }, 0, 1);
	}

	private void sendSub(int opt, byte[] data) throws IOException {
		byte[] e = escape(data, 0, data.length);
		byte[] m = new byte[e.length + 5];
		m[0] = (byte) IAC;
		m[1] = (byte) SB;
		m[2] = (byte) opt;
		System.arraycopy(e, 0, m, 3, e.length);
		m[m.length - 2] = (byte) IAC;
		m[m.length - 1] = (byte) SE;
		write(m);
	}

	private void sendIs(int opt, String value) throws IOException {
		byte[] v = value.getBytes(StandardCharsets.US_ASCII);
		byte[] data = new byte[v.length + 1];
		data[0] = IS;
		System.arraycopy(v, 0, data, 1, v.length);
		sendSub(opt, data);
	}

	public void sendTerminalType() throws IOException {
		sendIs(TelnetParameter.OPT_TTYPE, config.terminalType);
	}

	public void sendTerminalSpeed() throws IOException {
		sendIs(TelnetParameter.OPT_TSPEED, config.terminalSpeed);
	}

	/**
	 * Sends the terminal's columns and rows (NAWS) once the server has agreed to it.
	 */
	public void sendWindowSize() throws IOException {
		if (!local[TelnetParameter.OPT_NAWS] || localPending[TelnetParameter.OPT_NAWS]) return;
		sendSub(TelnetParameter.OPT_NAWS, new byte[] { (byte) (config.cols >> 8), (byte) config.cols,
				(byte) (config.rows >> 8), (byte) config.rows });
	}
}
