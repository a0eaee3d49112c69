package com.privitra.gateway.plugin;

import java.util.Map;

/**
 * Sees (and may replace) a session's handshake parameters.
 */
public interface HandshakeInterface {
	Map<String, String> onHandshake(Map<String, String> parameters);
}
