package com.privitra.license;

import com.google.gson.GsonBuilder;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A gateway licence: who holds it, how many connections (or users) it allows, which features
 * and for how long.
 */
public class License implements Cloneable {
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The expiry date the gateway gives a licence that never expires (the free edition's). */
	private static final Date NEVER = Date.from(LocalDate.of(2221, 11, 11).atStartOfDay(ZoneId.systemDefault()).toInstant());

	public String licensee;
	public String licensor;
	/** Licensed connections, or users when isUser(). */
	public int arg1;
	/** Feature flags; 0 for all features. */
	public int arg2;
	/** Serial number. */
	public int arg3;
	/** Start of the licence. */
	public Date valid;
	public Date expire;

	/** End of support of a perpetual licence; null when none is given. */
	private Date support;
	/** The licence counts users, not connections. */
	private boolean user;
	/** Id of the burst licence; null when there is none. */
	private String licenseID;
	/** Connections a burst may add beyond arg1. */
	private int emergencyLicenseNumber;
	/** Days bursts are allowed on. */
	private int emergencyLicenseDays;
	private int usedLicenseNumber;
	private int usedEmergencyDays;

	public License() {
	}

	public boolean isExpired() {
		return expire != null && expire.getTime() < System.currentTimeMillis();
	}

	/** Whole days until the expiry, negative once expired. */
	public int daysleft() {
		if (expire == null) {
			return Integer.MAX_VALUE;
		}
		return (int) Math.floorDiv(expire.getTime() - System.currentTimeMillis(), DAY);
	}

	/** A licence that never expires. */
	public boolean isPerpetual() {
		return expire != null && !expire.before(NEVER);
	}

	public Date endOfSupport() {
		return support;
	}

	public boolean isUser() {
		return user;
	}

	public String getLicenseID() {
		return licenseID;
	}

	public int getEmergencyLicenseNumber() {
		return emergencyLicenseNumber;
	}

	public int getEmergencyLicenseDays() {
		return emergencyLicenseDays;
	}

	public void setUsedLicenseNumber(int n) {
		usedLicenseNumber = n;
	}

	public void setUsedEmergencyDays(int days) {
		usedEmergencyDays = days;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		License l = (License) super.clone();
		l.valid = valid == null ? null : (Date) valid.clone();
		l.expire = expire == null ? null : (Date) expire.clone();
		l.support = support == null ? null : (Date) support.clone();
		return l;
	}

	/** The licence as a JSON object, dates in epoch milliseconds, the callback first when given. */
	public String toJson(String callback) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (callback != null) {
			map.put("callback", callback);
		}
		map.put("licensee", licensee);
		map.put("licensor", licensor);
		map.put("total", arg1);
		map.put("features", arg2);
		map.put("sn", arg3);
		map.put("valid", valid == null ? null : valid.getTime());
		map.put("expire", expire == null ? null : expire.getTime());
		map.put("daysLeft", daysleft());
		map.put("perpetual", isPerpetual());
		map.put("endOfSupport", support == null ? null : support.getTime());
		map.put("user", user);
		map.put("used", usedLicenseNumber);
		map.put("usedEmergencyDays", usedEmergencyDays);
		return new GsonBuilder().disableHtmlEscaping().create().toJson(map);
	}
}
