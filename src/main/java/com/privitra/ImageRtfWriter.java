package com.privitra;

import com.privitra.tools.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes a data-URI image as an RTF \pict group. PNG and JPEG go in as they are; other types are
 * turned into PNG first.
 */
public final class ImageRtfWriter {
	private String type = "";
	private byte[] data = new byte[0];

	/**
	 * Takes an img src attribute, src="data:image/TYPE;base64,DATA", or the bare data URI.
	 */
	public void setSource(String src) {
		int start = src.indexOf("data:image/");
		int semi = start < 0 ? -1 : src.indexOf(';', start);
		int comma = semi < 0 ? -1 : src.indexOf("base64,", semi);
		if (comma < 0) {
			type = "";
			data = new byte[0];
			return;
		}
		type = src.substring(start + "data:image/".length(), semi).toLowerCase();
		int end = src.indexOf('"', comma);
		data = Base64.decode(src.substring(comma + "base64,".length(), end < 0 ? src.length() : end).trim());
	}

	/**
	 * Appends {\pict\pngblip\picwN\pichN\picwgoalN\pichgoalN DATA}; picw/pich are pixels and the
	 * goal sizes twips at 96 dpi. The data is hex, or with binary set a \bin block of raw bytes
	 * held one per char. Nothing is written for data that is no readable image.
	 */
	public void write(boolean binary, StringBuilder sb) throws IOException {
		if (data.length == 0) {
			return;
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			return;
		}
		byte[] bytes = data;
		String blip = "\\pngblip";
		if ("jpeg".equals(type) || "jpg".equals(type)) {
			blip = "\\jpegblip";
		} else if (!"png".equals(type)) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			bytes = png.toByteArray();
		}
		int w = image.getWidth(), h = image.getHeight();
		sb.append("{\\pict").append(blip).append("\\picw").append(w).append("\\pich").append(h)
				.append("\\picwgoal").append(w * 15).append("\\pichgoal").append(h * 15);
		if (binary) {
			sb.append("\\bin").append(bytes.length).append(' ');
			for (byte b : bytes) {
				sb.append((char) (b & 0xff));
			}
		} else {
			sb.append(' ');
			for (byte b : bytes) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
		}
		sb.append('}');
	}
}
