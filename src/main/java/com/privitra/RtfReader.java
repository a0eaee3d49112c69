/*
 * Splits an RTF document into element strings. read feeds each line to scanGroups, which appends
 * it to an accumulated buffer and cuts out each complete top-level group and the text before it.
 * Table content collects in a table buffer that becomes one element at a \lastrow group or at end
 * of input, and other pieces go through classifyGroup, which stores ignored destinations, extends
 * the current text or adds standalone elements. What remains at the end is split by splitRows.
 * State carries over between lines, so one instance reads one document.
 */
package com.privitra;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class RtfReader {

	public RtfDocument document;
	public FontTable fontTable;
	public ColorTableParser colorTable;
	public StyleTable styleTable;
	/**
	 * inTable sends top-level text and groups to tableText; inText marks that currentText holds
	 * text not yet added to elements.
	 */
	private boolean inTable = false;
	private boolean inText = false;
	private String currentText = "";
	private String tableText = "";
	public List<String> elements = new ArrayList<String>();
	private List<String> rawGroups = new ArrayList<String>(); 
	public HashMap<String, String> destinations = new HashMap<String,String>();
	/**
	 * Brace counts and start index of the top-level group being scanned; they persist across
	 * calls, so a group may span several lines.
	 */
	private int openDepth = 0;
	private int closeCount = 0;
	private int groupStart = 0;
	private int groupEnd = 0;
	// Destinations to ignore

private String ignoredDestinations = "fonttbl;colortbl;stylesheet;"+
										 								 "mmathPr;info;upr;themedata";

	public RtfReader() {
	}

	/**
	 * Every line after the first gets CRLF back, because readLine strips it. Text or a table still
	 * open at end of input is flushed before table rows are split out.
	 */
	public void read(final BufferedReader reader) throws IOException {

		String line;

		StringBuilder rawText = new StringBuilder();

		
		try {
			line = reader.readLine();
			// The first character is dropped, so for a document opening with its outer brace,
			// top-level groups start at depth one and the final brace never completes a group.
			line = line.substring(1);
			scanGroups(rawText.length(), line, rawText);
			
			while (line != null) {
				line = reader.readLine();
				if (line != null) {
					line += "\r\n";
					scanGroups(rawText.length(), line, rawText);
				}
			}
			if (!currentText.equals("")) {
				elements.add(currentText);
				currentText = "";
			}
			// a table whose last row has no \lastrow ends with the document
			if (inTable) {
				inTable = false;
				elements.add(tableText);
				tableText = "";
			}
			// Only text left after the last complete group is still in rawText here.
			splitRows(rawText.toString());
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Text through the first \trowd becomes an element, and the part up to the last \row is split:
	 * consecutive rows join into one element, text between rows breaks them. For example, \trowd
	 * A\row\trowd B\row gives one element, while \trowd A\row x\trowd B\row gives three.
	 */
	private void splitRows(String s) {
		if (s.length()>0) {
			String rowText = "";
			String rawText = "";
			int indexStart, indexEnd;
			indexStart = 0;
			indexEnd = 0;
			
			if (s.indexOf("\\trowd") >=0) {
				elements.add(s.substring(0, s.indexOf("trowd")));
				String rows = s.substring(s.indexOf("\\trowd"));
				rawText = rows.substring(0, rows.lastIndexOf("\\row")+4);
				s = rows.substring(rows.lastIndexOf("\\row")+4);
			}
			
			scan:
			while (true) {
				indexStart = rawText.indexOf("\\trowd");
				indexEnd = rawText.indexOf("\\row");
				while (indexEnd > indexStart && indexStart==0) {
					rowText = rowText + rawText.substring(0, indexEnd+4);
					rawText = rawText.substring(indexEnd+4);
					indexStart = rawText.indexOf("\\trowd");
					indexEnd = rawText.indexOf("\\row");
					if (indexStart > 0) {
						elements.add(rowText);
						rowText = "";
						elements.add(rawText.substring(0, rawText.indexOf("trowd")));
						rawText = rawText.substring(rawText.indexOf("\\trowd"));
						continue scan;
					} else if (indexStart == -1) {
						rowText = rowText + rawText;
						elements.add(rowText);
					}
				}
				break;
			}
			// Text after the last row, or all of it when there are no rows, is its own element
			// unless it is only a closing brace.
			if (s.length() > 0 && !s.equals("}")) {
				elements.add(s);
			}
		}
	}
	
	private void scanGroups(int lastPos, String scan, StringBuilder rawText) {
		int ndx = 0;
		int left = 0;
		int right = 0;
		int result = 1;
		// Escaped braces become placeholder marks before counting, so only real group delimiters
		// change the depth; the marks stay in the stored text.
		while (scan.indexOf("\\{")>=0) {
			scan = scan.replace("\\{", "++==++");
		}
		while (scan.indexOf("\\}")>=0) {
			scan = scan.replace("\\}", "@@==@@");
		}
		rawText.append(scan);
		while (result > 0) {
			left = scan.indexOf("{",ndx);
			if (left-1 > 0) {
				if (scan.charAt(left-1) == '\\') {
					left = scan.indexOf("{", left+1);
				}
			}
			right = scan.indexOf("}",ndx);
			if (right-1 > 0) {
				if (scan.charAt(right-1) == '\\') {
					right = scan.indexOf("}", right+1);
				}
			}
			// Bit 1 means an opening brace remains and bit 2 a closing one; when both remain the
			// nearer is taken, e.g. left 5 and right 9 gives 1.
			result = ((left >= 0) ? 1 : 0) + ((right >= 0) ? 2 : 0); 
			switch (result) {
				case 0:
					break;
				case 3:
					if (left < right) {
						result = 1;
					} else {
						if (left > right) {
							result = 2;
						} else {
							result = 0;
						}
					}
					break;
				default:
					break;
			}
			switch (result) {
				case 0:
					break;
				case 1:
					openDepth += 1;
					ndx = left + 1;
					if (openDepth == 1) {
						// lastPos is where this line begins in rawText, so a group opening at
						// index 3 of a line appended after 120 characters gets groupStart 120 + 4
						// - 1 = 123.
						groupStart = lastPos + ndx - 1;
					}
					break;
				case 2:
					closeCount += 1;
					ndx = right + 1;
					break;
			}	
			// At a top-level group's first brace, the text before it either opens a table
			// (flushing pending text), joins the open table or is classified; it is then cut off,
			// so the group starts at index 0 and scanning resumes after its brace.
			if (openDepth == 1 && groupStart > 0) {
				String word = rawText.substring(0, groupStart);
				if (inTable == false) {
					if (word.startsWith("\\trowd") || word.contains("\\intbl")) {
						inTable = true;
						tableText += word;
						if (inText) {
							elements.add(currentText);
							inText = false;
							currentText = "";
						}
					} else {
						rawGroups.add(word);
						classifyGroup(word);
					}	
				} else {
					// The marks let RtfParser.onText take the picture text up to \perpictdataend
					// as one image run.
					if (word.contains("\\pict")) {
						word = "\\perpictdatastart" + word + "\\perpictdataend";
					}
					tableText += word;
				}
				rawText = rawText.replace(0, groupStart, "");
				scan = rawText.toString();
				ndx = 1;
				lastPos = 0;
				groupStart = 0;
			}
			// The group is complete when closing braces equal opening ones, e.g. {a{b}} reaches 2
			// and 2 at its last brace; it is routed, cut from rawText, and every counter reset.
			if ((openDepth == closeCount) && (openDepth > 0)) {
				groupEnd = lastPos + ndx;
				String word = rawText.substring(groupStart, groupEnd);
				
				if (inTable) {
					if (word.contains("\\pict")) {
						word = "\\perpictdatastart" + word + "\\perpictdataend";
					}
					// A group holding \lastrow ends the table, whose collected text becomes one
					// element.
					if (word.contains("\\lastrow")) {
						inTable = false;
						tableText += word;
						elements.add(tableText);
						tableText = "";
					} else {
						tableText += word;
					}
				} else {
					classifyGroup(word);
				}
				rawText = rawText.replace(groupStart, groupEnd, "");
				scan = rawText.toString();
				rawGroups.add(word);
				ndx = 0;
				lastPos = 0;
				openDepth = 0;
				closeCount = 0;
				groupStart = 0;
				groupEnd = 0;
			}
		}
	}
	
	
	/**
	 * Classifies a group by its first control word. Ignored destinations are saved by name, text
	 * groups and plain text between groups are appended to the current text, and any other group
	 * ends the current text (one with a paragraph mark is then an element of its own). Returns the
	 * word.
	 */
	private String classifyGroup(String rawText) {
		StringBuilder word = new StringBuilder();
		int ndx=0;
		
		String oldWord = rawText;
		char c;
		
		rawText = rawText.replace("\r\n", "");
		
		// ndx skips the opening brace, a \* marker or a leading backslash, so word is the first
		// control word; text with none of these keeps ndx 0 and counts as plain text.
		if (rawText.startsWith("{\\*\\")) {
			ndx = 4;
		} else if (rawText.startsWith("{\\")) {
			ndx = 2;
		} else if (rawText.startsWith("\\")) {
			ndx = 1;
		}
		for (int j = ndx; j<rawText.length(); j++) {
			c = rawText.charAt(j);
			if (Character.isLetter(c)) {
				word.append(c);
			} else {
				break;
			}
		}
		// Only groups opened as {\ reach this branch; {\* groups fall to the later tests.
		if (ndx==2) {
			if (ignoredDestinations.contains(word.toString()+";")) {
				destinations.put(word.toString(), oldWord);
				if (inText) {
					elements.add(currentText);
					inText = false;
					currentText="";
				}
			} else {
				if (inText == false)  {
					inText = true;
				}
				if (oldWord.contains("\\pict")) {
					oldWord = "\\perpictdatastart" + oldWord + "\\perpictdataend";
				}
				currentText += oldWord;
			}
		} else if (word.toString().startsWith("def")) {
			// Seeding an empty entry keeps the concatenation below from starting with the text
			// null.
			if (destinations.get("defpro")==null) {
				destinations.put("defpro","");
			}
			destinations.put("defpro", destinations.get("defpro")+oldWord);
		} else if (("pard".equals(word.toString()) && ndx==1) || (ndx==0 && rawText.trim().length()>0)) {
			if (inText == false)  {
				inText = true;
			}
			currentText+=oldWord;
		} else {
			if (inText) {
				elements.add(currentText);
				inText = false;
				currentText = "";
			}
			// This element is the text with CRLF removed, unlike the other branches, which keep
			// oldWord.
			if (rawText.indexOf("\\par")>=0 || rawText.startsWith("\\cbpat")) {
				elements.add(rawText);
				inText = false;
				currentText = "";
			}
		}
		return word.toString();
	}
}
