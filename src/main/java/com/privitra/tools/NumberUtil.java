package com.privitra.tools;

/**
 * Integer parsing for protocol and configuration text.
 */
public final class NumberUtil {

	private NumberUtil() {
	}

	/** Parses a decimal integer; throws NumberFormatException for null or non-numeric text. */
	public static int parseInt(String s) {
		return Integer.parseInt(s);
	}

	/** Parses a hexadecimal integer without prefix, e.g. "F4" gives 244. */
	public static int parseHexInt(String s) {
		return Integer.parseInt(s, 16);
	}
}
