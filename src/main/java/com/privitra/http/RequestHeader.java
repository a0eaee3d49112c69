/*
 * Parses an HTTP request head, read from a socket stream or from a CRLF-joined string. It yields
 * the method, path and version, plus a map from lowercased header names to trimmed values. The
 * first line added is split as the request line. Each line containing a colon becomes a header
 * entry, and a repeated name replaces the earlier value. Accessors read well-known headers, split
 * comma-separated lists and work out the client address from proxy headers.
 */
package com.privitra.http;

import com.privitra.DataTooLargeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Header names are stored lowercased, so lookups through get and containsKey are case-insensitive.
 */
public class RequestHeader {
	private String firstLine;
	private String otherLines;
	private Map<String, String> properties = new HashMap<String, String>();
	private String method;
	private String path;
	private String version;
	/**
	 * Cap on the total header bytes read from a stream, counted across all lines rather than per
	 * line.
	 */
	private final static int MAX_SIZE_HEADER = 50 * 1024;
	private final static String HEADER_VALUE_SEPERATOR=",";
	
	public static final String HEADER_HOST = "Host";
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_AUTHORIZATION = "Authorization";
	
	public static final String HEADER_PARAM_SERVER = "gw_server";
	public static final String HEADER_PARAM_PORT = "gw_port";
	public static final String HEADER_PARAM_SYMLINK = "gw_symlink";
	public static final String HEADER_PARAM_USER = "gw_user";
	public static final String HEADER_PARAM_PWD = "gw_pwd";
	
	private String sourceIp;
	private int sourcePort;
	
	/**
	 * @return the sourceIp
	 */
	public String getSourceIp() {
		return sourceIp;
	}
	
	/**
	 * @param sourceIp the sourceIp to set
	 */
	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}
	
	/**
	 * @return the sourcePort
	 */
	public int getSourcePort() {
		return sourcePort;
	}
	
	/**
	 * @param sourcePort the sourcePort to set
	 */
	public void setSourcePort(int sourcePort) {
		this.sourcePort = sourcePort;
	}
	
	public int getHeaderSize() {
		return properties.size();
	}

	private void put(String key, String value) {
		properties.put(key.toLowerCase(), value);
	}

	private String get(String key) {
		return properties.get(key.toLowerCase());
	}

	/**
	 * Lines without a colon are ignored. The key is lowercased but not trimmed, so "Host :" is
	 * stored as "host ".
	 */
	private final void addLine(String line) {
		if (firstLine == null) {
			parseInitLine(line);
			firstLine = line;
		}
		int idx = line.indexOf(':');
		if (idx == -1) {
			return;
		}
		String key = line.substring(0, idx);
		String value = line.substring(idx + 1).trim();
		put(key, value);
	}

	private void parseInitLine(String line) {
		String parts[] = line.split(" ");
		// With fewer than three space-separated parts, method, path and version all stay null.
		if (parts.length < 3) {
			System.out.println("invliad header:" + line);
			return;
		}
		method = parts[0].toUpperCase();
		path = parts[1];
		version = parts[2];
	}

	public boolean isWebSocketUpgrade() {
		String value = get("Upgrade");
		if (value == null)
			return false;
		return value.toLowerCase().equals("websocket");

	}

	public boolean isJSON() {
		String value = get("Upgrade");
		if (value == null) {
			return false;
		}
		return value.toLowerCase().equals("json");
	}
	
	/**
	 * Returns the header value for <code>name</code>
	 * 
	 * @param name
	 * @return value
	 */
	public String getHeader(String name) {
		return get(name);
	}

	/**
	 * 
	 * @param name
	 * @return array of the values.
	 */
	public String[] getHeaders(String name) {
		String str = get(name);
		if (str != null)
			return str.split(HEADER_VALUE_SEPERATOR);
		return new String[0];
	}
	
	/**
	 * 
	 * @return set of header names.
	 */
	public Iterator<String> getHeaderNames() {
		return properties.keySet().iterator();
	}
	
	/**
	 * 
	 * @param key
	 * @return return true key is in headers.
	 */
	public boolean containsKey(String key) {
		return properties.containsKey(key.toLowerCase());
	}

	public String getPath() {
		return path;
	}

	public String getMethod() {
		return method;
	}

	public String getVersion() {
		return version;
	}

	public String getIfModifiedSince() {
		return get("If-Modified-Since");
	}

	public String getCookie() {
		return get("Cookie");
	}

	@Override
	public String toString() {
		return firstLine + "\r\n" + otherLines;
	}

	public String firstLine() {
		if (firstLine == null)
			return "";
		return firstLine;
	}

	public final static RequestHeader readFromStream(InputStream is)
			throws IOException, DataTooLargeException {
		SocketByteBuffer buff = new SocketByteBuffer(MAX_SIZE_HEADER);
		RequestHeader header = new RequestHeader();
		// Stops at the blank line that ends the head (count 0) or at end of stream (count -1). The
		// shared buffer throws DataTooLargeException once the head as a whole exceeds the cap.
		while (true) {
			int cnt = buff.readLine(is);
			if (cnt <= 0) {
				break;
			}
			header.addLine(buff.getLine());
		}
		return header;
	}

	public final static RequestHeader readFromString(String data) {
		RequestHeader header = new RequestHeader();
		// Unlike the stream reader, a blank line does not stop parsing here; every line is passed
		// to addLine.
		String lines[] = data.split("\\r\\n");
		for (String line : lines) {
			header.addLine(line);
		}
		return header;
	}

	private String getLastValue(String value) {
		if (value == null)
			return null;
		String parts[] = value.split(" ");
		if (parts.length > 0) {
			// Non-empty input always yields at least one part, so this returns the last
			// space-separated token.
			return parts[parts.length - 1].trim();
		}
		return null;
	}

	public String getRealIP() {
		// X-Real-IP takes precedence over X-Forwarded-For. From X-Forwarded-For, only the first
		// comma-separated entry is used.
		String value = get("X-Real-IP");
		if (value != null) {
			value = getLastValue(value.trim());
		} else {
			value = get("X-Forwarded-For");
			if (value != null) {
				String parts[] = value.split(",");
				if (parts.length > 0) {
					value = parts[0].trim();
					value = getLastValue(value.trim());
				}
			}
		}
		if (value != null) {
			int idx=value.indexOf(':');
			if (idx>0 && idx == value.lastIndexOf(':')) {
				value = value.substring(0, idx);
			}
		}
		return value;
		
	}
	
	public String getReferer() {
		return get("Referer");
	}
	
	/**
	 * http/https
	 * @return the protocol
	 */
	public String getRealProtocol() {
		return get("X-Forwarded-Proto");
	}

}
