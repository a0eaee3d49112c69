package com.privitra.tools;

/**
 * Splits text at a single delimiter character. Every delimiter ends a field, so empty fields are
 * returned as "" and "a;" gives "a" then "". next gives null once all fields are taken.
 */
public final class SimpleTokenizer {

	private String text;
	private char delimiter;
	private int pos;

	public SimpleTokenizer() {
		reset("", ' ');
		pos = 1;
	}

	public SimpleTokenizer(String text, char delimiter) {
		reset(text, delimiter);
	}

	public void reset(String text, char delimiter) {
		this.text = text;
		this.delimiter = delimiter;
		this.pos = 0;
	}

	public String next() {
		if (pos > text.length()) {
			return null;
		}
		int end = text.indexOf(delimiter, pos);
		if (end == -1) {
			end = text.length();
		}
		String field = text.substring(pos, end);
		pos = end + 1;
		return field;
	}
}
