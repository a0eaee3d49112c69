package com.privitra;

/**
 * The document defaults from the \def... words and groups (such as {\*\defchp \fs22}): the
 * default font size, which a run that sets none is shown with.
 */
public final class StyleTable extends RtfParser {
	String fontSize = "";

	@Override
	public void onWord(String word) {
	}

	@Override
	public void onValue(String name, int value) {
		if ("fs".equals(name)) {
			fontSize = (((double) value) / 2) + "pt";
		}
	}

	@Override
	public String toHtml(int mode) {
		return "";
	}
}
