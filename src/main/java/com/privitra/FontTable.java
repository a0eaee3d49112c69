package com.privitra;

import java.util.HashMap;
import java.util.Map;

/**
 * The document's fonts, keyed "f" plus the font number, as the \f word names them.
 */
public final class FontTable {
	public Map<String, FontInfo> fonts = new HashMap<String, FontInfo>();
}
