package com.privitra.gateway.client;

/**
 * All licensed connections are in use and no burst days are left.
 */
public class MaxEmergencyLicenseDaysReachedException extends ClientException {
	private static final long serialVersionUID = 1L;

	public MaxEmergencyLicenseDaysReachedException() {
		super("Maximum number of burst days reached");
	}
}
