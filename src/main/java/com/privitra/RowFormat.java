package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
 * A table row; written as a tr with one td per cell.
 */
public final class RowFormat {
	public List<CellContent> cells = new ArrayList<CellContent>();

	public void appendHtml(int mode, StringBuilder sb) {
		sb.append("<tr>");
		for (CellContent cell : cells) {
			sb.append("<td style=\"");
			if (cell.format != null) {
				sb.append(cell.format.toStyle());
			}
			if (cell.alignment != null && cell.alignment.length() > 0) {
				sb.append("text-align:").append(cell.alignment).append(';');
			}
			sb.append("\">");
			for (Paragraph p : cell.paragraphs) {
				p.appendTo(mode, sb);
			}
			sb.append("</td>");
		}
		sb.append("</tr>\r\n");
	}
}
