package com.privitra.gateway.oauth2;

/**
 * The claims of an ID token's payload that sign-in reads.
 */
public class JsonWebTokenPayload {
	public String email;
	public Boolean email_verified;
}
