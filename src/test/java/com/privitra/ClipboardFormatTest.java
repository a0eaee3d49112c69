package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.renvatec.utils.DataView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The clipboard formats: what the browser gets from the host's data, and what goes to the host. */
class ClipboardFormatTest {
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

	@TempDir
	static Path www;

	@BeforeAll
	static void config() {
		Properties p = new Properties();
		p.setProperty("wwwRoot", www.toString());
		Config.getInstance(p);
		ClipboardFormat.tempDir = Config.getInstance().getTempHtmlDir();
		ClipboardFormat.tempDir.mkdirs();
	}

	static KeyValuePair parse(ClipboardFormat format, byte[] data) {
		return format.parseData(new DataView(data), data.length);
	}

	@Test
	void rtfFromServerArrivesAsHtml() throws Exception {
		String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Arial;}{\\f1\\froman{\\*\\panose 02020603050405020304}Times New Roman{\\*\\falt Times};}"
				+ "{\\f2\\fnil\\fcharset2 Symbol;}}\r\n{\\colortbl;\\red255\\green0\\blue0;}\r\n{\\*\\defchp \\fs22}\r\n"
				+ "\\pard\\qc\\f1\\fs24 Hello \\b bold\\b0  \\cf1 red\\cf0\\par\r\n"
				+ "\\pard\\ql{\\listtext\\f2 \\'b7\\tab}{\\f0 item}\\par\r\n"
				+ "\\pard\\intbl{\\f0 A1\\cell B1\\cell }\\pard\\intbl{\\trowd\\irow0\\irowband0\\lastrow\\clbrdrt\\brdrs\\brdrw10\\brdrcf1\\cellx2000"
				+ "\\clbrdrt\\brdrnone\\cellx4000\\row }\r\n"
				+ "\\pard{\\pict\\picw1\\pich1\\picwgoal15\\pichgoal15\\pngblip 89504e470d0a1a0a0000000d49484452000000010000000108020000"
				+ "00907753de0000000c49444154789c63f8cfc0000003010100c9fe92ef0000000049454e44ae426082}\\par\r\n}\0\0";
		KeyValuePair result = parse(new RtfFormat(), rtf.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("text/html", result.key);
		String html = result.value;
		assertTrue(html.contains("<p style=\"margin:0;white-space:pre-wrap;text-align:center;\"><span style=\"font-family:'Times New Roman';font-size:12.0pt;\">Hello </span>"), html);
		assertTrue(html.contains("<span style=\"font-weight:bold;font-family:'Times New Roman';font-size:12.0pt;\">bold</span>"), html);
		assertTrue(html.contains("<span style=\"color:#ff0000;font-family:'Times New Roman';font-size:12.0pt;\">red</span>"), html);
		// Symbol bullet mapped; a run without a size gets the document default from \defchp
		assertTrue(html.contains(">\u2022</span>") && html.contains("font-family:'Arial';font-size:11.0pt;\">item</span>"), html);
		assertTrue(html.contains("<table") && html.contains("<td style=\"width:133px;border-top:0.75pt solid #ff0000;border-bottom:none;"), html);
		assertTrue(html.contains("<td style=\"width:133px;border-top:none;") && html.contains(">B1</span>"), html);
		int src = html.indexOf("<img data-sv-img=\"png\" src=\"/temp/");
		assertTrue(src > 0, html);
		String name = html.substring(src + 34, html.indexOf('"', src + 34));
		byte[] png = Files.readAllBytes(www.resolve("temp").resolve(name));
		assertEquals(69, png.length);
		assertEquals((byte) 0x89, png[0]);
	}

	@Test
	void htmlTextAndImageToRtf() throws Exception {
		RtfFormat rtf = new RtfFormat();
		String html = "<html><head><style>p{color:red}</style></head><body><!--StartFragment--><b>Bold</b> and "
				+ "<span style=\"font-style: italic; color: rgb(255, 0, 0)\">red</span><p>Para {x} \\ \u00e9</p>"
				+ "<ul><li>one</li></ul><table><tr><td>A1</td><td>B1</td></tr></table>x<br>y<img src=\"data:image/png;base64," + PNG
				+ "\"><!--EndFragment--></body></html>";
		String out = new String(rtf.getBytes(html), StandardCharsets.ISO_8859_1);
		assertEquals("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Helvetica;}}{\\colortbl;\\red255\\green0\\blue0;}\\f0\\pard "
				+ "{\\b Bold} and {\\i\\cf1 red}\\par {Para \\{x\\} \\\\ \\u233?}\\par {{\\bullet\\tab one}\\par }"
				+ "{{{A1}\\tab {B1}\\tab }\\par }x\\line y{\\pict\\pngblip\\picw1\\pich1\\picwgoal15\\pichgoal15 89504e47", out.substring(0, out.indexOf("89504e47") + 8));
		// and back: the RTF reader sees the bold run
		assertTrue(parse(rtf, out.getBytes(StandardCharsets.ISO_8859_1)).value.contains("font-weight:bold;\">Bold</span>"));

		assertEquals("{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard a\\{b\\}\\\\c\\par d\\par e\\tab \\u252?\\u20013?\\u-3?}\0",
				new String(rtf.getBytes("a{b}\\c\r\nd\ne\t\u00fc\u4e2d\ufffd"), StandardCharsets.ISO_8859_1));
		String image = new String(rtf.getBytes(PNG), StandardCharsets.ISO_8859_1);
		assertTrue(image.startsWith("{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard {\\pict\\pngblip\\picw1\\pich1\\picwgoal15\\pichgoal15 89504e47"), image);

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

	@Test
	void textAndHtmlRoundTrip() throws Exception {
		UnicodeStringHandler text = new UnicodeStringHandler();
		byte[] wire = text.getBytes("a\u00e9");
		assertArrayEquals(new byte[] { 'a', 0, (byte) 0xe9, 0, 0, 0 }, wire);
		assertEquals("text/plain;a\u00e9", parse(text, wire).format());

		HtmlFormat html = new HtmlFormat();
		byte[] cf = html.getBytes("<b>\u00e9</b>");
		String s = new String(cf, StandardCharsets.UTF_8);
		int start = Integer.parseInt(s.substring(s.indexOf("StartFragment:") + 14, s.indexOf("StartFragment:") + 22));
		int end = Integer.parseInt(s.substring(s.indexOf("EndFragment:") + 12, s.indexOf("EndFragment:") + 20));
		assertEquals("<b>\u00e9</b>", new String(cf, start, end - start, StandardCharsets.UTF_8));
		assertEquals("text/html;<b>\u00e9</b>", parse(html, cf).format());

		ClipboardFormat.copySize = 4;
		try {
			assertEquals("text/plain;Too much data, Please download instead", parse(html, cf).format());
		} finally {
			ClipboardFormat.copySize = 0;
		}

		assertEquals(49338, ClipFormats.parseFormat("text/html"));
		assertEquals(8, ClipFormats.parseFormat("image/png"));
		assertEquals(49386, ClipFormats.parseFormat("49386"));
		assertEquals(-1, ClipFormats.parseFormat("hello world"));
	}

	@Test
	void imageToDibAndBack() throws Exception {
		ImageFormat image = (ImageFormat) new ImageFormat().setBaseUrl("/temp/");
		byte[] dib = image.getBytes(PNG);
		assertEquals(40 + 4, dib.length);
		assertEquals(24, dib[14]);
		KeyValuePair back = parse(image, dib);
		assertTrue(back.value.startsWith("<img data-sv-img=\"bmp\" src=\"/temp/") && back.value.endsWith("width=\"1\" height=\"1\">"), back.value);
		String name = back.value.substring(back.value.indexOf("/temp/") + 6, back.value.indexOf(".png") + 4);
		assertTrue(new File(ClipboardFormat.tempDir, name).length() > 0);
	}

	static String rtfToHtml(String body) {
		String rtf = "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Arial;}{\\colortbl;\\red255\\green0\\blue0;}" + body + "}";
		return parse(new RtfFormat(), rtf.getBytes(StandardCharsets.ISO_8859_1)).value;
	}

	@Test
	void rtfTextKeepsEveryCharacterAndEachGroupsFormatting() {
		// text after \' bytes, after \i0 and after the data of \bin
		assertEquals("<p style=\"margin:0;white-space:pre-wrap;\"><span>\u4f60</span><span>abc </span><span style=\"font-style:italic;\">it</span>"
				+ "<span> up</span><span> after</span></p>\r\n", rtfToHtml("\\pard \\'c4\\'e3abc \\i it\\i0  up\\bin4 DATA after\\par"));
		// formatting ends with its group
		assertTrue(rtfToHtml("{\\pard {\\b bold} plain\\par}").contains("<span style=\"font-weight:bold;\">bold</span><span> plain</span>"));
		// text before and between groups, and a group with a paragraph mark after them
		String html = rtfToHtml("\\f0\\pard plain {\\b bold} and {\\i it}\\cf1 red\\par {\\i more}\\par");
		assertTrue(html.contains(">plain </span>") && html.contains("</span><span> and </span><span") && html.contains("<span style=\"color:#ff0000;\">red</span>"), html);
	}

	@Test
	void rtfTableWithoutRowIndexOrLastRowMark() {
		String html = rtfToHtml("\\pard\\intbl{A1\\cell }{\\trowd\\cellx2000\\row }\\pard\\intbl{A2\\cell }{\\trowd\\cellx2000\\row }");
		assertTrue(html.contains("<tr><td style=\"width:133px;border-top:none;border-bottom:none;border-left:none;border-right:none;\">"
				+ "<p style=\"margin:0;white-space:pre-wrap;\"><span>A2</span>"), html);
	}

	@Test
	void aTextOnlyClipboardOffersTheHostNoImage() {
		ClipboardChannel clip = new ClipboardChannel(null, new int[] { 13 }, null, true, true);
		assertEquals(List.of(clip.formatRegistry.formats.get(0)), clip.formatRegistry.formatsForMimeTypes(new String[] { "image/png", "text/plain" }));
	}
}
