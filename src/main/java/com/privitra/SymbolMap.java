package com.privitra;

import java.util.HashMap;
import java.util.Map;

/**
 * List bullets written with the Symbol or Wingdings font, by the hex byte of the \'xx escape,
 * mapped to the Unicode character a browser can show.
 */
public final class SymbolMap {
	public static final Map<String, String> symbols = new HashMap<String, String>();

	static {
		symbols.put("b7", "\u2022"); // Symbol bullet
		symbols.put("a7", "\u25aa"); // Wingdings small square
		symbols.put("a8", "\u25fb"); // Wingdings white square
		symbols.put("6c", "\u25cf"); // Wingdings black circle
		symbols.put("6e", "\u25a0"); // Wingdings black square
		symbols.put("71", "\u2751"); // Wingdings shadowed square
		symbols.put("76", "\u2756"); // Wingdings diamond
		symbols.put("d8", "\u27a2"); // Wingdings arrowhead
		symbols.put("fc", "\u2714"); // Wingdings check mark
	}
}
