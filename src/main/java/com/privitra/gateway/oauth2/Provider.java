package com.privitra.gateway.oauth2;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An OAuth2 / OpenID Connect sign-in provider, as the config describes it, and the sign-ins
 * started with it and not yet called back.
 */
public class Provider {
	/** How long the browser has to come back from the provider, in ms. */
	private static final long SESSION_TIMEOUT = 10 * 60 * 1000;

	public String name;
	public String client_id;
	public String client_secret;
	/** The provider's authorisation address, where the browser signs in. */
	public String auth_uri;
	public String access_token_uri;
	/** The gateway's oauth2callback address, as registered with the provider. */
	public String redirect_uri;
	public String scope;
	/** The address that answers the user's profile for an access token; null when the provider sends an ID token. */
	public String profile_uri;

	/** Session id to the time it started. */
	private final transient Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();

	/**
	 * Starts a sign-in: the id comes back in the callback's state.
	 */
	public String newSession() {
		long now = System.currentTimeMillis();
		sessions.values().removeIf(t -> now - t > SESSION_TIMEOUT);
		String id = UUID.randomUUID().toString();
		sessions.put(id, now);
		return id;
	}

	public boolean isValidSession(String id) {
		Long start = sessions.get(id);
		return start != null && System.currentTimeMillis() - start <= SESSION_TIMEOUT;
	}

	public void removeSession(String id) {
		sessions.remove(id);
	}

	/**
	 * @return the address the browser is sent to for the given session, with state "id@name"
	 */
	public String getAuthorizationURI(String id) {
		StringBuilder sb = new StringBuilder(auth_uri);
		sb.append(auth_uri.indexOf('?') < 0 ? '?' : '&');
		sb.append("response_type=code&client_id=").append(encode(client_id));
		sb.append("&redirect_uri=").append(encode(redirect_uri));
		if (scope != null) {
			sb.append("&scope=").append(encode(scope));
		}
		sb.append("&state=").append(encode(id + "@" + name));
		return sb.toString();
	}

	/**
	 * @return the profile address for the access token, or null when the provider has none
	 */
	public String getProfileURI(String accessToken) {
		if (profile_uri == null) {
			return null;
		}
		return profile_uri + (profile_uri.indexOf('?') < 0 ? '?' : '&') + "access_token=" + encode(accessToken);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
