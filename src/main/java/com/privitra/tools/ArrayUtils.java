package com.privitra.tools;

import java.util.Objects;

public final class ArrayUtils {

	private ArrayUtils() {
	}

	/** Index of the first element equal to value at or after start, or -1. */
	public static int indexOf(String[] array, String value, int start) {
		for (int i = Math.max(start, 0); i < array.length; i++) {
			if (Objects.equals(array[i], value)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first occurrence of pattern in data, or -1. */
	public static int indexOf(byte[] data, byte[] pattern) {
		outer: for (int i = 0; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	public static String join(String[] array, String separator) {
		return array == null ? "" : String.join(separator, array);
	}
}
