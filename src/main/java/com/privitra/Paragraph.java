package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
 * One paragraph: its runs, left indent in twips (\li) and alignment. Spaces are kept as written.
 */
public final class Paragraph extends AbstractChunk {
	public List<TextRun> runs = new ArrayList<TextRun>();
	public int listLevel;
	public String alignment = "";

	public void addRun(TextRun run) {
		runs.add(run);
	}

	@Override
	public void appendTo(int mode, StringBuilder sb) {
		sb.append("<p style=\"margin:0;white-space:pre-wrap;");
		if (listLevel > 0) {
			sb.append("margin-left:").append(listLevel / 15).append("px;");
		}
		if (alignment != null && alignment.length() > 0) {
			sb.append("text-align:").append(alignment).append(';');
		}
		sb.append("\">");
		for (TextRun run : runs) {
			run.appendTo(mode, sb);
		}
		sb.append("</p>");
	}
}
