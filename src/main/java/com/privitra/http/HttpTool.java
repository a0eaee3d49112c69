package com.privitra.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpTool {
	/**
	 * Decodes a URL-encoded (UTF-8) value.
	 */
	public static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Parses the query of a URL ("/path?a=b&c=d") or a bare query ("a=b&c=d") into decoded pairs; a
	 * name without "=" maps to "". A path without a query gives an empty map.
	 */
	public static Map<String, String> queryToMap(String url) {
		Map<String, String> map = new HashMap<String, String>();
		int idx = url.indexOf('?');
		String query = idx != -1 ? url.substring(idx + 1) : (url.startsWith("/") ? "" : url);
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			if (eq == -1)
				map.put(decode(pair), "");
			else
				map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return map;
	}
}
