package com.privitra.gateway.oauth2;

import com.google.gson.Gson;
import com.privitra.gateway.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The sign-in providers set in the config: "openIdProviders" is a JSON array of
 * {@link Provider} objects (name, client_id, client_secret, auth_uri, access_token_uri,
 * redirect_uri, scope, profile_uri). They are read again when the setting changes.
 */
public class Providers {
	private static final Logger logger = Logger.getLogger(Providers.class.getName());

	private static String source;
	private static Map<String, Provider> providers = new HashMap<String, Provider>();

	/**
	 * @return the provider of that name, or null when the config has none
	 */
	public static synchronized Provider getProvider(String name) {
		Config cfg = Config.getInstance();
		String json = cfg == null ? null : cfg.getOpenIdProviders();
		if (json == null) {
			return null;
		}
		if (!json.equals(source)) {
			Map<String, Provider> map = new HashMap<String, Provider>();
			try {
				for (Provider p : new Gson().fromJson(json, Provider[].class)) {
					map.put(p.name, p);
				}
			} catch (RuntimeException e) {
				logger.log(Level.SEVERE, "Invalid openIdProviders", e);
			}
			providers = map;
			source = json;
		}
		return providers.get(name);
	}
}
