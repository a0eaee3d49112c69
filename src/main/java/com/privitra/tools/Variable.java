package com.privitra.tools;

import java.net.InetAddress;
import java.util.Map;

/**
 * Fills ${name} placeholders in a template from a map. A name the map does not hold, and a "${"
 * without a closing brace, stay as written.
 */
public final class Variable {

	/** Name of the local host, "localhost" when it cannot be found. */
	public static final String HOST_NAME = localHostName();

	private final Map<String, String> values;

	public Variable(Map<String, String> values) {
		this.values = values;
	}

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	public String replace(String template) {
		StringBuilder sb = new StringBuilder(template.length());
		int pos = 0;
		int start;
		while ((start = template.indexOf("${", pos)) != -1) {
			int end = template.indexOf('}', start + 2);
			if (end == -1) {
				break;
			}
			String value = values.get(template.substring(start + 2, end));
			sb.append(template, pos, start);
			sb.append(value != null ? value : template.substring(start, end + 1));
			pos = end + 1;
		}
		return sb.append(template, pos, template.length()).toString();
	}
}
