package com.privitra;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, logger name, message; a thrown exception follows with its
 * stack trace.
 */
public class LogFormatter extends Formatter {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
			.withZone(ZoneId.systemDefault());
	private static final String LINE_END = System.lineSeparator();

	@Override
	public String format(LogRecord record) {
		StringBuilder b = new StringBuilder(128);
		b.append(TIME.format(Instant.ofEpochMilli(record.getMillis()))).append(' ')
				.append(record.getLevel().getName()).append(' ');
		String name = record.getLoggerName();
		if (name != null) {
			b.append(name.substring(name.lastIndexOf('.') + 1)).append(": ");
		}
		b.append(formatMessage(record)).append(LINE_END);
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			try (PrintWriter pw = new PrintWriter(sw)) {
				record.getThrown().printStackTrace(pw);
			}
			b.append(sw);
		}
		return b.toString();
	}
}
