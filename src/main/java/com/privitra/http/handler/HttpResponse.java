package com.privitra.http.handler;

import com.google.gson.Gson;
import com.privitra.HttpConfig;
import com.privitra.http.HttpOutStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes one complete response to the client. The send methods report a failed write to the log,
 * since the connection is closed after the response in any case.
 */
public class HttpResponse {
	private static final Logger logger = Logger.getLogger(HttpResponse.class.getName());
	private final HttpOutStream out;
	private final StringBuilder cookies = new StringBuilder();

	public HttpResponse(HttpOutStream out) {
		this.out = out;
	}

	public HttpOutStream getOuputStream() {
		return out;
	}

	/**
	 * Adds a cookie to the response; domain and path may be null, maxAge is in seconds.
	 */
	public void addCookie(String name, String value, String domain, String path, int maxAge) {
		cookies.append("Set-Cookie: ").append(name).append('=').append(value);
		if (domain != null)
			cookies.append("; Domain=").append(domain);
		if (path != null)
			cookies.append("; Path=").append(path);
		cookies.append("; Max-Age=").append(maxAge).append("\r\n");
	}

	public void sendRedirect(String url) {
		send(302, "Location: " + url + "\r\n", new byte[0]);
	}

	public void sendText(String text, int status) {
		send(status, "Content-Type: text/plain; charset=UTF-8\r\n", text.getBytes(StandardCharsets.UTF_8));
	}

	public void sendJson(String json, int status) {
		send(status, "Content-Type: application/json; charset=UTF-8\r\n", json.getBytes(StandardCharsets.UTF_8));
	}

	private void send(int status, String headers, byte[] body) {
		StringBuilder sb = new StringBuilder(statusLine(status)).append(headers);
		sb.append("Content-Length: ").append(body.length).append("\r\n").append(cookies);
		String extra = HttpConfig.getExtraHeaders();
		if (extra != null)
			sb.append(extra);
		sb.append("Connection: close\r\n\r\n");
		try {
			out.write(sb.toString());
			out.write(body);
			out.flush();
		} catch (IOException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * @return the status line, with its CRLF
	 */
	public static String statusLine(int status) {
		String reason;
		switch (status) {
		case 200: reason = "OK"; break;
		case 302: reason = "Found"; break;
		case 304: reason = "Not Modified"; break;
		case 400: reason = "Bad Request"; break;
		case 403: reason = "Forbidden"; break;
		case 404: reason = "Not Found"; break;
		case 500: reason = "Internal Server Error"; break;
		default: reason = "Status"; break;
		}
		return "HTTP/1.1 " + status + " " + reason + "\r\n";
	}

	public static String errorJson(String message) {
		return "{\"error\":" + new Gson().toJson(message) + "}";
	}

	/**
	 * Answers a request whose handler failed to write its response with a 500 and the message.
	 */
	public static void writeError(HttpOutStream out, IOException e) {
		logger.log(Level.WARNING, e.getMessage(), e);
		new HttpResponse(out).sendText(String.valueOf(e.getMessage()), 500);
	}
}
