package com.privitra.tools;

public final class StringUtil {

	private StringUtil() {
	}

	/** Null-safe comparison: two nulls are equal, a null never equals a string. */
	public static boolean equals(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) {
			return a == b;
		}
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	/** Stores the low byte of each character of s into bytes, from index 0. */
	public static void toAsciiBytes(String s, byte[] bytes) {
		for (int i = 0; i < s.length(); i++) {
			bytes[i] = (byte) s.charAt(i);
		}
	}
}
