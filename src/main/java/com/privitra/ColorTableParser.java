/*
 * Builds the color list of an RTF color table: only input starting with {\colortbl is parsed,
 * onValue keeps the latest red, green and blue values, and each ';' text appends them as one
 * Color.
 */
package com.privitra;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public final class ColorTableParser extends RtfParser {
	private int red = 0;
	private int green = 0;
	private int blue = 0;
	List<Color> colors;
	@Override
	public void onWord(String word) {
		onText(word, false, false);
	}
	@Override
	public void parseRtf(String rtf) {
		if ((rtf == null) ||"".equals(rtf))
			return;
		if (!rtf.startsWith("{\\colortbl"))
			return;
		colors = new ArrayList<Color>();

		super.parseRtf(rtf);
	}
	@Override
	public void onValue(String name, int value) {
		if ("red".equals(name)) {
			red = value;
		} else if ("green".equals(name)) {
			green = value;
		} else if ("blue".equals(name)) {
			blue = value;
		}
	}
	@Override
	public void onText(String text, boolean literal, boolean decodeAnsi) {
		 // Components are not reset after an entry, so an entry with no values repeats the last
		 // color; the leading ';' of a table gives black (0, 0, 0).
		 if (text.equals(";")) {
			 colors.add(new Color(red, green, blue));
		 }
	}
	@Override
	public String toHtml(int mode) {
		return "";
	}
}
