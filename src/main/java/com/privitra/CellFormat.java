package com.privitra;

/**
 * A cell definition of a table row: width in pixels, border widths in points with their colors,
 * and the background. A side has a border only when it got a width and was not set to none.
 */
public final class CellFormat {
	public int width;
	public float topWidth, bottomWidth, leftWidth, rightWidth;
	public String topColor = "", bottomColor = "", leftColor = "", rightColor = "";
	public String background = "";
	private boolean noTop, noBottom, noLeft, noRight;

	public void setNoBorder(String side, boolean none) {
		if ("top".equals(side)) {
			noTop = none;
		} else if ("bottom".equals(side)) {
			noBottom = none;
		} else if ("left".equals(side)) {
			noLeft = none;
		} else if ("right".equals(side)) {
			noRight = none;
		}
	}

	String toStyle() {
		StringBuilder css = new StringBuilder();
		css.append("width:").append(width).append("px;");
		border(css, "top", noTop, topWidth, topColor);
		border(css, "bottom", noBottom, bottomWidth, bottomColor);
		border(css, "left", noLeft, leftWidth, leftColor);
		border(css, "right", noRight, rightWidth, rightColor);
		if (background.length() > 0) {
			css.append("background:").append(background).append(';');
		}
		return css.toString();
	}

	private static void border(StringBuilder css, String side, boolean none, float width, String color) {
		css.append("border-").append(side).append(':');
		if (none || width <= 0) {
			css.append("none;");
		} else {
			css.append(width).append("pt solid ").append(color.length() > 0 ? color : "#000000").append(';');
		}
	}
}
