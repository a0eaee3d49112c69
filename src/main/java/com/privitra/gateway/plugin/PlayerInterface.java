package com.privitra.gateway.plugin;

import java.util.Map;

/**
 * Opens the recording that a PLAY request names.
 */
public interface PlayerInterface {
	StreamInfo getInputStream(Map<String, String> parameters);
}
