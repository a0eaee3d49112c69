/*
 * Turns element strings into parsers and renders them: set lines and the shared tables, call
 * parseLines, then toText joins each element's toHtml(2) output with CRLF.
 */
package com.privitra;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class RtfDocument {
	public List<String> lines = new ArrayList<String>();
	private List<RtfParser> elements = new ArrayList<RtfParser>();
	public ColorTableParser colorTable;
	public FontTable fontTable;
	public StyleTable styleTable;
	private String baseUrl;
	private File file;
	
	public RtfDocument(File file, String baseUrl) {
		this.file = file;
		this.baseUrl = baseUrl;
	}
	
	public void parseLines() {
		if (lines==null || lines.size()==0) 
			return;
		for (int i=0; i<lines.size(); i++) {
			
			// A line starting a table row or holding an in-table mark becomes one table converter;
			// any other line becomes a text node.
			if (lines.get(i).startsWith("\\trowd") || lines.get(i).contains("\\intbl")) {
				RtfTableConverter table = new RtfTableConverter();
				table.colorTable = colorTable;
				table.fontTable = fontTable;
				table.styleTable = styleTable;
				table.baseUrl = baseUrl;
				table.file = file;
				table.parseRtf(lines.get(i));
				
				elements.add(table);
			} else {
				TextNode node = new TextNode();
				node.colorTable = colorTable;
				node.fontTable = fontTable;
				node.styleTable = styleTable;
				node.baseUrl = baseUrl;
				node.file = file;
				
				node.parseRtf(lines.get(i));
				// A paragraph not ended by \par is still open after parsing, so it is closed here
				// with the node's list level and alignment; one with no runs is dropped.
				if (node.paragraph.runs.size() > 0) {
					node.paragraph.listLevel = node.listLevel;			
					node.paragraph.alignment = node.alignment;
					node.paragraphs.add(node.paragraph);
				}
				elements.add(node);
			}
		}
	}

	public String toText() {
		String s = "";
		StringBuilder sb = new StringBuilder(s);
		for (int i=0; i<elements.size(); i++) {
			sb.append(elements.get(i).toHtml(2));
			sb.append("\r\n");
		}
		s = sb.toString();
		return s;
	}
}
