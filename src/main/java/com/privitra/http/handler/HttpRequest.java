package com.privitra.http.handler;

import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A request as the handlers see it: the raw path and the parameters of its query and of a form body.
 */
public class HttpRequest {
	private final String path;
	private final Map<String, String> parameters;

	/**
	 * Reads the form body (application/x-www-form-urlencoded, Content-Length bytes) from input; its
	 * parameters join those of the query.
	 */
	public HttpRequest(RequestHeader header, InputStream input) throws IOException {
		path = header.getPath();
		parameters = HttpTool.queryToMap(path);
		String length = header.getHeader(RequestHeader.HEADER_CONTENT_LENGTH);
		String type = header.getHeader("Content-Type");
		if (length != null && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
			byte[] body = input.readNBytes(Integer.parseInt(length.trim()));
			parameters.putAll(HttpTool.queryToMap(new String(body, StandardCharsets.UTF_8)));
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * @return the path as requested, with its query
	 */
	public String getPath() {
		return path;
	}
}
