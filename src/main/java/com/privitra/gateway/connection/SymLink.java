package com.privitra.gateway.connection;

import java.util.Date;

/**
 * A link that opens one server (resourceId) without signing in, within its validity window
 * (epoch milliseconds, either end open when null) and with its password when one is set.
 * parameters is a query string of connection parameters the link adds.
 */
public class SymLink {
	private String id;
	private String resourceId;
	private String password;
	private Long validFrom;
	private Long validTo;
	private String comment;
	private String parameters;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom == null ? null : validFrom.getTime();
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo == null ? null : validTo.getTime();
	}

	/** Valid for this many minutes from validFrom, or from now when validFrom is not set. */
	public void setValidTime(String minutes) {
		long start = validFrom != null ? validFrom : System.currentTimeMillis();
		validTo = start + Long.parseLong(minutes.trim()) * 60000L;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public boolean isValid() {
		long now = System.currentTimeMillis();
		return (validFrom == null || validFrom <= now) && (validTo == null || now <= validTo);
	}
}
