package com.privitra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A run of text with one formatting, or a picture (kind "img") whose hex data is saved under the
 * web root and linked.
 */
public final class TextRun extends AbstractChunk {
	private static final Logger logger = Logger.getLogger(TextRun.class.getName());

	public String kind = "";
	/** The \pict group text: control words, then the picture bytes in hex. */
	public String payload;
	public boolean metafile;
	/** URL path of the picture folder, also its path under file. */
	public String baseUrl;
	/** The web root. */
	public File file;
	public boolean border;
	public int borderWidth;
	public String fontSize = "";
	/** Set while the run has no text yet; the parser then fills it with the next text. */
	public boolean pending;

	private String text = "";
	private String style = "";
	private boolean subscript;
	private boolean superscript;

	public void init(String text, boolean italic, boolean underline, boolean strike, boolean subscript,
			boolean superscript, boolean listText, String css) {
		this.text = text;
		this.subscript = subscript;
		this.superscript = superscript;
		StringBuilder sb = new StringBuilder(css);
		if (italic) {
			sb.append("font-style:italic;");
		}
		if (underline || strike) {
			sb.append("text-decoration:").append(underline ? "underline" : "").append(underline && strike ? " " : "")
					.append(strike ? "line-through" : "").append(';');
		}
		this.style = sb.toString();
		this.pending = text.length() == 0;
	}

	@Override
	public void appendTo(int mode, StringBuilder sb) {
		if ("img".equals(kind)) {
			appendPicture(sb);
			return;
		}
		StringBuilder css = new StringBuilder(style);
		if (border) {
			css.append("border:").append(Math.max(1, borderWidth / 15)).append("px solid;");
		}
		if (fontSize != null && fontSize.length() > 0) {
			css.append("font-size:").append(fontSize).append(';');
		}
		sb.append("<span");
		if (css.length() > 0) {
			sb.append(" style=\"").append(css).append('"');
		}
		sb.append('>');
		String tag = subscript ? "sub" : superscript ? "sup" : null;
		if (tag != null) {
			sb.append('<').append(tag).append('>');
		}
		sb.append(text);
		if (tag != null) {
			sb.append("</").append(tag).append('>');
		}
		sb.append("</span>");
	}

	private void appendPicture(StringBuilder sb) {
		byte[] data = pictureBytes(payload);
		if (data.length == 0) {
			return;
		}
		String type = metafile ? "wmf" : startsWith(data, 0x89, 'P', 'N', 'G') ? "png"
				: startsWith(data, 0xff, 0xd8) ? "jpg" : "emf";
		String name = UUID.randomUUID().toString() + "." + type;
		File dir = new File(file, baseUrl);
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return;
		}
		sb.append("<img data-sv-img=\"").append(type).append("\" src=\"").append(baseUrl).append(name).append("\">");
	}

	/**
	 * The hex digits after the group's last control word, as bytes. The payload is either bare
	 * hex or the \pict group from its first control word on.
	 */
	static byte[] pictureBytes(String payload) {
		if (payload == null) {
			return new byte[0];
		}
		int pos = payload.lastIndexOf('\\');
		if (pos >= 0) {
			pos++;
			while (pos < payload.length() && (Character.isLetterOrDigit(payload.charAt(pos)) || payload.charAt(pos) == '-')) {
				pos++;
			}
		} else {
			pos = 0;
		}
		StringBuilder hex = new StringBuilder();
		for (; pos < payload.length(); pos++) {
			if (Character.digit(payload.charAt(pos), 16) >= 0) {
				hex.append(payload.charAt(pos));
			}
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	private static boolean startsWith(byte[] data, int... head) {
		if (data.length < head.length) {
			return false;
		}
		for (int i = 0; i < head.length; i++) {
			if ((data[i] & 0xff) != head[i]) {
				return false;
			}
		}
		return true;
	}
}
