package com.privitra;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Settings shared by every HTTP response: the MIME types by file extension, the pages served for a
 * directory, and the extra headers added to each response.
 */
public class HttpConfig {
	public static String[] defaultPages = { "index.html", "index.htm" };

	private static final String DEFAULT_MIME = "application/octet-stream";
	private static final Map<String, String> mimeTypes = new HashMap<String, String>();
	private static String extraHeaders;

	static {
		String[] pairs = { "html", "text/html", "htm", "text/html", "css", "text/css", "js", "application/javascript",
				"mjs", "application/javascript", "json", "application/json", "txt", "text/plain", "xml", "text/xml",
				"png", "image/png", "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "bmp", "image/bmp",
				"ico", "image/x-icon", "svg", "image/svg+xml", "webp", "image/webp", "pdf", "application/pdf",
				"zip", "application/zip", "wasm", "application/wasm", "woff", "font/woff", "woff2", "font/woff2",
				"ttf", "font/ttf", "mp3", "audio/mpeg", "wav", "audio/wav", "ogg", "audio/ogg", "mp4", "video/mp4",
				"webm", "video/webm", "manifest", "text/cache-manifest", "appcache", "text/cache-manifest" };
		for (int i = 0; i < pairs.length; i += 2) {
			mimeTypes.put(pairs[i], pairs[i + 1]);
		}
	}

	/**
	 * Adds or replaces MIME types, given as "ext:type" entries separated by ";", e.g.
	 * "wasm:application/wasm;.foo:application/x-foo" (the leading dot is optional).
	 */
	public static void addMimeTypes(String types) {
		if (types == null)
			return;
		for (String entry : types.split(";")) {
			int idx = entry.indexOf(':');
			if (idx == -1)
				continue;
			String ext = entry.substring(0, idx).trim().toLowerCase(Locale.ROOT);
			if (ext.startsWith("."))
				ext = ext.substring(1);
			mimeTypes.put(ext, entry.substring(idx + 1).trim());
		}
	}

	public static String getMimeType(String fileName) {
		int idx = fileName.lastIndexOf('.');
		if (idx == -1)
			return DEFAULT_MIME;
		String type = mimeTypes.get(fileName.substring(idx + 1).toLowerCase(Locale.ROOT));
		return type == null ? DEFAULT_MIME : type;
	}

	/**
	 * Sets the headers added to every response: one "Name: value" per line.
	 */
	public static void applyHeaders(String headers) {
		StringBuilder sb = new StringBuilder();
		for (String line : headers.split("\r?\n")) {
			line = line.trim();
			if (line.indexOf(':') > 0)
				sb.append(line).append("\r\n");
		}
		extraHeaders = sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * @return the extra header lines, each ending with CRLF, or null when none is set
	 */
	public static String getExtraHeaders() {
		return extraHeaders;
	}
}
