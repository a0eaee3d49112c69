package com.privitra.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date helpers in the local time zone. Instances convert dates to and from stored text.
 */
public final class DateUtil {

	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** Midnight of the given day; month is 1 to 12. */
	public static Date date(int year, int month, int day) {
		return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** True when d falls on the current local day; false for null. */
	public static boolean isToday(Date d) {
		if (d == null) {
			return false;
		}
		ZoneId zone = ZoneId.systemDefault();
		return d.toInstant().atZone(zone).toLocalDate().equals(LocalDate.now(zone));
	}

	public String convertToStr(Date d) {
		return format.format(d);
	}

	/** Parses text written by convertToStr; null when it cannot be parsed. */
	public Date convertFromStr(String s) {
		try {
			return format.parse(s);
		} catch (ParseException e) {
			return null;
		}
	}
}
