package com.privitra;

/**
 * Reads the format part of a browser clipboard message.
 */
public final class ClipFormats {

	private ClipFormats() {
	}

	/**
	 * The clipboard format id for a mime type the gateway knows, or for a format number; -1 when
	 * the text is neither, so the caller takes the whole message as plain text.
	 */
	public static int parseFormat(String format) {
		int id = ClipboardFormatIds.formatIdForMime(format);
		if (id != 0) {
			return id;
		}
		try {
			return Integer.parseInt(format);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
