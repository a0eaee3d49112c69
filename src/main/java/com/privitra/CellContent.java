package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
 * The paragraphs of one table cell, with the cell's alignment and definition.
 */
public final class CellContent {
	public String alignment = "";
	public List<Paragraph> paragraphs = new ArrayList<Paragraph>();
	public CellFormat format;
}
