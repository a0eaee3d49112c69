package com.privitra.tools;

import java.util.HexFormat;

public final class Hex {

	private Hex() {
	}

	/** Lower-case hex digits, two per byte. */
	public static char[] encodeHex(byte[] data) {
		return HexFormat.of().formatHex(data).toCharArray();
	}

	/** Throws IllegalArgumentException for an odd length or a non-hex digit. */
	public static byte[] decodeHex(char[] data) {
		return HexFormat.of().parseHex(new String(data));
	}
}
