package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.RequestHeader;
import com.privitra.http.handler.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Writes the responses that carry a file or a block of bytes. Each header constant below that ends a
 * line carries its CRLF; HEADERS_END is the last fixed header and LINE_BREAK ends it.
 */
public class ResponseWriter {
	public static final String HEADER_START = HttpResponse.statusLine(200);
	public static final String CONTENT_TYPE_LABEL = "Content-Type: ";
	public static final String CONTENT_TYPE_VALUE = "application/octet-stream\r\n";
	public static final String CONTENT_LENGTH_LABEL = "Content-Length: ";
	public static final String FILE_NAME_LABEL = "X-File-Name: \"";
	public static final String QUOTE_END = "\"\r\n";
	public static final String ATTACHMENT_LABEL = "Content-Disposition: attachment; filename=\"";
	public static final String ATTACHMENT_END = "\"\r\n";
	public static final String HEADERS_END = "Connection: close";
	public static final String LINE_BREAK = "\r\n";
	public static final String COOKIE_LABEL = "Set-Cookie: ";

	/**
	 * Sends data as a plain-text body, or a 404 when data is null.
	 */
	public static void writeBytes(byte[] data, HttpOutStream out, RequestHeader header) throws IOException {
		if (data == null) {
			writeNotFound(out);
			return;
		}
		StringBuilder sb = new StringBuilder(HEADER_START);
		sb.append(CONTENT_TYPE_LABEL).append("text/plain; charset=UTF-8").append(LINE_BREAK);
		sb.append(CONTENT_LENGTH_LABEL).append(data.length).append(LINE_BREAK);
		sb.append("Cache-Control: no-cache").append(LINE_BREAK);
		endHeaders(sb, null);
		out.write(sb.toString());
		out.write(data);
		out.flush();
	}

	public static void writeFile(File file, HttpOutStream out, boolean memoryMap, RequestHeader header,
			boolean attachment, boolean delete) throws IOException {
		writeFile(file, out, memoryMap, header, attachment, delete, null);
	}

	/**
	 * Sends a file, or a 404 when it is null or not a file; a 304 when the request's If-Modified-Since
	 * is not older than the file. With delete, the file is removed once sent.
	 *
	 * @param moreHeaders header lines (each ending with CRLF) to add, or null
	 */
	static void writeFile(File file, HttpOutStream out, boolean memoryMap, RequestHeader header, boolean attachment,
			boolean delete, String moreHeaders) throws IOException {
		if (file == null || !file.isFile()) {
			writeNotFound(out);
			return;
		}
		long modified = file.lastModified() / 1000 * 1000;
		String since = header == null ? null : header.getIfModifiedSince();
		if (since != null) {
			try {
				if (modified <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()) {
					StringBuilder sb = new StringBuilder(HttpResponse.statusLine(304));
					endHeaders(sb, moreHeaders);
					out.write(sb.toString());
					out.flush();
					return;
				}
			} catch (DateTimeParseException e) {
				// not a date: send the file
			}
		}
		long length = file.length();
		StringBuilder sb = new StringBuilder(HEADER_START);
		sb.append(CONTENT_TYPE_LABEL).append(HttpConfig.getMimeType(file.getName())).append(LINE_BREAK);
		sb.append(CONTENT_LENGTH_LABEL).append(length).append(LINE_BREAK);
		sb.append("Last-Modified: ").append(DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC))).append(LINE_BREAK);
		if (attachment)
			sb.append(ATTACHMENT_LABEL).append(quoteHeaderValue(file.getName())).append(ATTACHMENT_END);
		endHeaders(sb, moreHeaders);
		out.write(sb.toString());
		if (memoryMap && length > 0) {
			try (FileChannel ch = FileChannel.open(file.toPath())) {
				MappedByteBuffer buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, length);
				WritableByteChannel wc = Channels.newChannel(out);
				while (buf.hasRemaining())
					wc.write(buf);
			}
		} else {
			Files.copy(file.toPath(), out);
		}
		out.flush();
		if (delete)
			file.delete();
	}

	private static void endHeaders(StringBuilder sb, String moreHeaders) {
		if (moreHeaders != null)
			sb.append(moreHeaders);
		String extra = getExtraHeader();
		if (extra != null)
			sb.append(extra);
		sb.append(HEADERS_END).append(LINE_BREAK).append(LINE_BREAK);
	}

	private static void writeNotFound(HttpOutStream out) {
		new HttpResponse(out).sendText("Not found", 404);
	}

	/**
	 * @return a value that fits in a quoted header value: the URL encoding (UTF-8) of s
	 */
	public static String encodeHeaderValue(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * @return s as the inside of a quoted header value: backslash and quote escaped, CR and LF as spaces
	 */
	public static String quoteHeaderValue(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * @return the configured extra header lines, each ending with CRLF, or null
	 */
	public static String getExtraHeader() {
		return HttpConfig.getExtraHeaders();
	}
}
