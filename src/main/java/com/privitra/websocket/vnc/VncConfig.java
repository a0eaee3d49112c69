package com.privitra.websocket.vnc;

import com.privitra.gateway.SessionConfig;

/**
 * Settings of one VNC session.
 */
public class VncConfig extends SessionConfig {
	public String pwd;
	public int server_bpp;
	public int encoding = -1;
	public boolean share;
	public String repeaterHost;
	public int repeaterPort;
	public String repeaterMagic;
	public boolean ignoreCursor;
	public boolean trackCursorLocally;
	public boolean mapClipboard = true;

	private static final String[] NAMES = { "raw", "copyrect", "rre", "", "corre", "hextile", "zlib", "tight" };

	public VncConfig() {
		port = 5900;
	}

	/**
	 * Maps an encoding number or name, or the first known one of a list (e.g. "tight,hextile"), to
	 * its RFB encoding number; -1 if none is known.
	 */
	public static int parseEncoding(String value) {
		for (String s : value.split("[,; ]+")) {
			s = s.trim().toLowerCase();
			if (s.isEmpty()) continue;
			if (s.matches("-?\\d+")) return Integer.parseInt(s);
			if (s.equals("zrle")) return 16;
			for (int i = 0; i < NAMES.length; i++) {
				if (NAMES[i].equals(s)) return i;
			}
		}
		return -1;
	}
}
