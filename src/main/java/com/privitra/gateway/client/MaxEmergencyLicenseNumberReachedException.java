package com.privitra.gateway.client;

/**
 * The licensed connections and the burst connections are all in use.
 */
public class MaxEmergencyLicenseNumberReachedException extends ClientException {
	private static final long serialVersionUID = 1L;

	public MaxEmergencyLicenseNumberReachedException(int total) {
		super("Maximum number of burst connections reached: " + total);
	}
}
