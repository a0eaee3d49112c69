package com.privitra.gateway.oauth2;

/**
 * The token endpoint's answer to an authorisation code, as Gson reads it.
 */
public class AccessToken {
	public String access_token;
	/** The OpenID Connect ID token (a JWT); absent for plain OAuth2 providers. */
	public String id_token;
}
