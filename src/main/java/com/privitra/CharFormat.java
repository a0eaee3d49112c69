package com.privitra;

/**
 * Character formatting of the text being read. Colors are six hex digits without '#'.
 */
public final class CharFormat {
	public String bold = "";
	public String foreground = "";
	public String background = "";
	public String highlight = "";
	public String fontSize = "";
	public String fontName = "";

	/**
	 * CSS for these settings. A highlight wins over the background. The font size is left to the
	 * run; only when none is set does the document default from the style table apply.
	 */
	public String toStyle(StyleTable styles) {
		StringBuilder css = new StringBuilder();
		if (bold.length() > 0) {
			css.append("font-weight:").append(bold).append(';');
		}
		if (foreground.length() > 0) {
			css.append("color:#").append(foreground).append(';');
		}
		String back = highlight.length() > 0 ? highlight : background;
		if (back.length() > 0) {
			css.append("background-color:#").append(back).append(';');
		}
		if (fontName.length() > 0) {
			css.append("font-family:'").append(fontName.replace("'", "")).append("';");
		}
		if (fontSize.length() == 0 && styles != null && styles.fontSize.length() > 0) {
			css.append("font-size:").append(styles.fontSize).append(';');
		}
		return css.toString();
	}
}
