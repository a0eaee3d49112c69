package com.privitra;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import net.renvatec.utils.DataView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;

/**
 * Helpers of the RDP session: the TPKT header, wake-on-LAN, HTML to RTF for the clipboard, and
 * the print-on-open action of printed PDFs.
 */
public class PdfPrintAction {

	/**
	 * TPKT header: version 3, reserved 0, then the total packet length big-endian.
	 */
	public static void writeTpktHeader(DataView view, int totalLength) {
		view.setByte(3);
		view.setByte(0);
		view.setBigEndian16(totalLength);
	}

	/**
	 * Sends a magic packet (6 x 0xFF, then the MAC 16 times) to UDP port 9 of ip, which may be a
	 * broadcast address. The MAC may be written with ':' or '-' between the bytes, or without.
	 */
	public static void wakeOnLan(String ip, String mac) throws IOException {
		String hex = mac.replaceAll("[:\\-\\s]", "");
		if (hex.length() != 12) {
			throw new IOException("Invalid MAC address: " + mac);
		}
		byte[] macBytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			macBytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		byte[] packet = new byte[6 + 16 * 6];
		for (int i = 0; i < 6; i++) {
			packet[i] = (byte) 0xff;
		}
		for (int i = 6; i < packet.length; i += 6) {
			System.arraycopy(macBytes, 0, packet, i, 6);
		}
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ip), 9));
		}
	}

	/**
	 * Makes the PDF print when it is opened: the catalog's OpenAction becomes the named action
	 * Print. The file is rewritten in place.
	 */
	public static void attach(File pdf) throws IOException {
		File tmp = new File(pdf.getAbsolutePath() + ".tmp");
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDActionNamed print = new PDActionNamed();
			print.setN("Print");
			doc.getDocumentCatalog().setOpenAction(print);
			doc.save(tmp);
		}
		Files.move(tmp.toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * An HTML fragment as an RTF document, for pasting into the remote session. Kept: bold,
	 * italic, underline, strike, sub/superscript and text color (from tags or inline style),
	 * headings, paragraphs and line breaks, list items as bullets, table cells separated by tabs
	 * with a paragraph per row, and data-URI images. Everything else gives its text only.
	 */
	public String convert(BufferedReader reader) throws IOException {
		HtmlToRtf out = new HtmlToRtf();
		try {
			new ParserDelegator().parse(reader, out, true);
		} finally {
			reader.close();
		}
		return out.finish();
	}

	private static final class HtmlToRtf extends HTMLEditorKit.ParserCallback {
		private final StringBuilder body = new StringBuilder();
		private final List<Color> colors = new ArrayList<Color>();
		private final List<HTML.Tag> open = new ArrayList<HTML.Tag>();
		private int hidden;
		private boolean lineStart = true;

		@Override
		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			if (t == HTML.Tag.STYLE || t == HTML.Tag.SCRIPT || t == HTML.Tag.TITLE) {
				hidden++;
				return;
			}
			if (t == HTML.Tag.HTML || t == HTML.Tag.HEAD || t == HTML.Tag.BODY) {
				return;
			}
			if (t != HTML.Tag.TD && t != HTML.Tag.TH && (t.isBlock() || t == HTML.Tag.TR || t == HTML.Tag.LI)) {
				endLine();
			}
			String controls = controls(t, a);
			body.append('{').append(controls).append(controls.length() > 0 ? " " : "");
			open.add(t);
			if (t == HTML.Tag.LI) {
				body.append("\\bullet\\tab ");
			}
		}

		@Override
		public void handleEndTag(HTML.Tag t, int pos) {
			if (t == HTML.Tag.STYLE || t == HTML.Tag.SCRIPT || t == HTML.Tag.TITLE) {
				hidden = Math.max(0, hidden - 1);
				return;
			}
			int i = open.lastIndexOf(t);
			if (i < 0) {
				return;
			}
			while (open.size() > i) {
				open.remove(open.size() - 1);
				body.append('}');
			}
			if (t == HTML.Tag.TD || t == HTML.Tag.TH) {
				body.append("\\tab ");
			} else if (t.isBlock() || t == HTML.Tag.TR || t == HTML.Tag.LI) {
				endLine();
			}
		}

		@Override
		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			if (t == HTML.Tag.BR) {
				body.append("\\line ");
			} else if (t == HTML.Tag.IMG) {
				Object src = a.getAttribute(HTML.Attribute.SRC);
				if (src != null && src.toString().startsWith("data:image/")) {
					ImageRtfWriter writer = new ImageRtfWriter();
					writer.setSource("src=\"" + src + "\"");
					try {
						writer.write(false, body);
					} catch (IOException e) {
						// an unreadable image is left out
					}
					lineStart = false;
				}
			}
		}

		@Override
		public void handleText(char[] data, int pos) {
			if (hidden == 0) {
				body.append(RtfText.toRtfText(new String(data)));
				lineStart = false;
			}
		}

		private void endLine() {
			if (!lineStart) {
				body.append("\\par ");
				lineStart = true;
			}
		}

		private String controls(HTML.Tag t, AttributeSet a) {
			StringBuilder c = new StringBuilder();
			if (t == HTML.Tag.B || t == HTML.Tag.STRONG) {
				c.append("\\b");
			} else if (t == HTML.Tag.I || t == HTML.Tag.EM) {
				c.append("\\i");
			} else if (t == HTML.Tag.U) {
				c.append("\\ul");
			} else if (t == HTML.Tag.S || t == HTML.Tag.STRIKE) {
				c.append("\\strike");
			} else if (t == HTML.Tag.SUB) {
				c.append("\\sub");
			} else if (t == HTML.Tag.SUP) {
				c.append("\\super");
			} else if (t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3 || t == HTML.Tag.H4
					|| t == HTML.Tag.H5 || t == HTML.Tag.H6) {
				int level = t.toString().charAt(1) - '0';
				c.append("\\b\\fs").append(level == 1 ? 48 : level == 2 ? 36 : level == 3 ? 28 : 24);
			}
			Object color = a.getAttribute(HTML.Attribute.COLOR);
			Object style = a.getAttribute(HTML.Attribute.STYLE);
			if (style != null) {
				String s = style.toString().toLowerCase(Locale.ROOT).replace(" ", "");
				if (s.contains("font-weight:bold") || s.matches(".*font-weight:[6-9]00.*")) {
					c.append("\\b");
				}
				if (s.contains("font-style:italic")) {
					c.append("\\i");
				}
				if (s.matches(".*text-decoration[a-z-]*:[^;]*underline.*")) {
					c.append("\\ul");
				}
				if (s.matches(".*text-decoration[a-z-]*:[^;]*line-through.*")) {
					c.append("\\strike");
				}
				int at = s.indexOf(";color:");
				at = s.startsWith("color:") ? 0 : at < 0 ? -1 : at + 1;
				if (at >= 0) {
					int end = s.indexOf(';', at);
					color = s.substring(at + 6, end < 0 ? s.length() : end);
				}
			}
			Color rgb = color == null ? null : parseColor(color.toString());
			if (rgb != null) {
				int index = colors.indexOf(rgb);
				if (index < 0) {
					colors.add(rgb);
					index = colors.size() - 1;
				}
				c.append("\\cf").append(index + 1);
			}
			return c.toString();
		}

		private static Color parseColor(String v) {
			try {
				if (v.startsWith("#") && v.length() == 7) {
					return new Color(Integer.parseInt(v.substring(1), 16));
				}
				if (v.startsWith("#") && v.length() == 4) {
					int r = Character.digit(v.charAt(1), 16), g = Character.digit(v.charAt(2), 16), b = Character.digit(v.charAt(3), 16);
					return new Color(r * 17, g * 17, b * 17);
				}
				if (v.startsWith("rgb(") || v.startsWith("rgba(")) {
					String[] p = v.substring(v.indexOf('(') + 1, v.indexOf(')')).split(",");
					return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
				}
			} catch (RuntimeException e) {
				// not a color this converter reads
			}
			return null;
		}

		String finish() {
			while (!open.isEmpty()) {
				open.remove(open.size() - 1);
				body.append('}');
			}
			StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Helvetica;}}");
			if (!colors.isEmpty()) {
				rtf.append("{\\colortbl;");
				for (Color c : colors) {
					rtf.append("\\red").append(c.getRed()).append("\\green").append(c.getGreen()).append("\\blue").append(c.getBlue()).append(';');
				}
				rtf.append('}');
			}
			return rtf.append("\\f0\\pard ").append(body).append('}').toString();
		}
	}
}
