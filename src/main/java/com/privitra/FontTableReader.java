package com.privitra;

import java.util.Map;

/**
 * Reads a {\fonttbl ...} group into the given map. Each entry's name is the text after its \f
 * word up to the ';'. Text of the nested panose and alternative-name groups is skipped.
 */
public final class FontTableReader extends RtfParser {
	private final Map<String, FontInfo> fonts;
	private final StringBuilder name = new StringBuilder();
	private int fontNumber = -1;
	private boolean skipText = false;

	public FontTableReader(Map<String, FontInfo> fonts) {
		this.fonts = fonts;
	}

	@Override
	public void onGroupStart() {
		skipText = false;
	}

	@Override
	public void onWord(String word) {
		if ("panose".equals(word) || "falt".equals(word)) {
			skipText = true;
		}
	}

	@Override
	public void onValue(String word, int value) {
		if ("f".equals(word)) {
			fontNumber = value;
			name.setLength(0);
		}
	}

	@Override
	public void onText(String text, boolean literal, boolean decodeAnsi) {
		if (!literal || fontNumber < 0) {
			return;
		}
		if (skipText) {
			skipText = false;
			return;
		}
		if (decodeAnsi) {
			text = decodeHex(text);
		}
		int end = text.indexOf(';');
		if (end < 0) {
			name.append(text);
			return;
		}
		name.append(text, 0, end);
		FontInfo info = new FontInfo();
		info.name = name.toString().trim();
		fonts.put("f" + fontNumber, info);
		fontNumber = -1;
		name.setLength(0);
	}

	@Override
	public String toHtml(int mode) {
		return "";
	}
}
