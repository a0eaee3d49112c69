package com.privitra.tools;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text for binary frames. Decoding takes the standard and the URL-safe alphabet, with or
 * without padding (a JWT part is unpadded base64url).
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data, int offset, int length) {
		java.nio.ByteBuffer out = java.util.Base64.getEncoder().encode(java.nio.ByteBuffer.wrap(data, offset, length));
		return new String(out.array(), out.position(), out.remaining(), StandardCharsets.ISO_8859_1);
	}

	/** Throws IllegalArgumentException when the text is not Base64. */
	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text.replace('-', '+').replace('_', '/'));
	}
}
