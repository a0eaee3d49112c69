package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClipboardRtfTest {
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

	@TempDir
	Path www;

	/** RTF from the server, read the way RtfFormat reads it, arrives as HTML. */
	static String rtfToHtml(String rtf, File wwwRoot) throws Exception {
		RtfReader r = new RtfReader();
		r.read(new BufferedReader(new StringReader(rtf)));
		r.fontTable = new FontTable();
		r.colorTable = new ColorTableParser();
		r.styleTable = new StyleTable();
		r.document = new RtfDocument(wwwRoot, "/temp/");
		new FontTableReader(r.fontTable.fonts).parseRtf(r.destinations.get("fonttbl"));
		r.colorTable.parseRtf(r.destinations.get("colortbl"));
		r.styleTable.parseRtf(r.destinations.get("defpro"));
		r.document.lines = r.elements;
		r.document.colorTable = r.colorTable;
		r.document.fontTable = r.fontTable;
		r.document.styleTable = r.styleTable;
		r.document.parseLines();
		return r.document.toText();
	}

	@Test
	void rtfArrivesAsHtml() throws Exception {
		String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Arial;}{\\f1\\froman{\\*\\panose 02020603050405020304}Times New Roman{\\*\\falt Times};}"
				+ "{\\f2\\fnil\\fcharset2 Symbol;}}\r\n{\\colortbl;\\red255\\green0\\blue0;}\r\n{\\*\\defchp \\fs22}\r\n"
				+ "\\pard\\qc\\f1\\fs24 Hello \\b bold\\b0  \\cf1 red\\cf0\\par\r\n"
				+ "\\pard\\ql{\\listtext\\f2 \\'b7\\tab}{\\f0 item}\\par\r\n"
				+ "\\pard\\intbl{\\f0 A1\\cell B1\\cell }\\pard\\intbl{\\trowd\\irow0\\irowband0\\lastrow\\clbrdrt\\brdrs\\brdrw10\\brdrcf1\\cellx2000"
				+ "\\clbrdrt\\brdrnone\\cellx4000\\row }\r\n"
				+ "\\pard{\\pict\\picw1\\pich1\\picwgoal15\\pichgoal15\\pngblip 89504e470d0a1a0a0000000d49484452000000010000000108020000"
				+ "00907753de0000000c49444154789c63f8cfc0000003010100c9fe92ef0000000049454e44ae426082}\\par\r\n}";
		String html = rtfToHtml(rtf, www.toFile());
		assertTrue(html.contains("<p style=\"margin:0;white-space:pre-wrap;text-align:center;\"><span style=\"font-family:'Times New Roman';font-size:12.0pt;\">Hello </span>"), html);
		assertTrue(html.contains("<span style=\"font-weight:bold;font-family:'Times New Roman';font-size:12.0pt;\">bold</span>"), html);
		assertTrue(html.contains("<span style=\"color:#ff0000;font-family:'Times New Roman';font-size:12.0pt;\">red</span>"), html);
		// Symbol bullet mapped; a run without a size gets the document default from \defchp
		assertTrue(html.contains(">\u2022</span>") && html.contains("font-family:'Arial';font-size:11.0pt;\">item</span>"), html);
		assertTrue(html.contains("<table") && html.contains("<td style=\"width:133px;border-top:0.75pt solid #ff0000;border-bottom:none;"), html);
		assertTrue(html.contains("<td style=\"width:133px;border-top:none;") && html.contains(">B1</span>"), html);
		int src = html.indexOf("<img data-sv-img=\"png\" src=\"/temp/");
		assertTrue(src > 0, html);
		String name = html.substring(src + 28 + 6, html.indexOf('"', src + 28));
		byte[] png = Files.readAllBytes(www.resolve("temp").resolve(name));
		assertEquals((byte) 0x89, png[0]);
		assertEquals(69, png.length);
	}

	@Test
	void htmlAndTextToRtf() throws Exception {
		String html = "<html><head><style>p{color:red}</style></head><body><!--StartFragment--><b>Bold</b> and "
				+ "<span style=\"font-style: italic; color: rgb(255, 0, 0)\">red</span><p>Para {x} \\ \u00e9</p>"
				+ "<ul><li>one</li></ul><table><tr><td>A1</td><td>B1</td></tr></table>x<br>y<img src=\"data:image/png;base64," + PNG
				+ "\"><!--EndFragment--></body></html>";
		String rtf = new PdfPrintAction().convert(new BufferedReader(new StringReader(html)));
		assertEquals("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Helvetica;}}{\\colortbl;\\red255\\green0\\blue0;}\\f0\\pard "
				+ "{\\b Bold} and {\\i\\cf1 red}\\par {Para \\{x\\} \\\\ \\u233?}\\par {{\\bullet\\tab one}\\par }"
				+ "{{{A1}\\tab {B1}\\tab }\\par }x\\line y{\\pict\\pngblip\\picw1\\pich1\\picwgoal15\\pichgoal15 89504e47", rtf.substring(0, rtf.indexOf("89504e47") + 8));
		// and back: the server's RTF reader sees the bold run
		assertTrue(rtfToHtml(rtf, www.toFile()).contains("font-weight:bold;\">Bold</span>"));

		assertEquals("a\\{b\\}\\\\c\\par d\\par e\\tab \\u252?\\u20013?\\u-3?", ChatSession.toRtfText("a{b}\\c\r\nd\ne\t\u00fc\u4e2d\ufffd"));

		ImageRtfWriter gif = new ImageRtfWriter();
		gif.setSource("src=\"data:image/gif;base64,R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs=\"");
		StringBuilder sb = new StringBuilder();
		gif.write(false, sb);
		assertTrue(sb.toString().startsWith("{\\pict\\pngblip\\picw1\\pich1\\picwgoal15\\pichgoal15 89504e47"), sb.toString());
		ImageRtfWriter broken = new ImageRtfWriter();
		broken.setSource("src=\"data:image/png;base64,AAAA\"");
		sb.setLength(0);
		broken.write(false, sb);
		assertEquals("", sb.toString());
	}
}
