package com.privitra;

/**
 * Text helpers of the clipboard and the PDF print action.
 */
public final class RtfText {

	private RtfText() {
	}

	/**
	 * Plain text as RTF body text: backslash and braces escaped, each line break (CRLF, LF or CR)
	 * a par word, tabs a tab word and any character past ASCII a u-escape (the UTF-16 unit as a
	 * signed number) with '?' as the fallback.
	 */
	public static String toRtfText(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
			case '{':
			case '}':
				sb.append('\\').append(c);
				break;
			case '\r':
				if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
			case '\n':
				sb.append("\\par ");
				break;
			case '\t':
				sb.append("\\tab ");
				break;
			default:
				if (c < 0x80) {
					sb.append(c);
				} else {
					sb.append("\\u").append((int) (short) c).append('?');
				}
			}
		}
		return sb.toString();
	}
}
