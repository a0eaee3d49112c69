package com.privitra.gateway.plugin;

/**
 * Entry point of a deployed plugin (Config.getPluginManager); any part may be null.
 */
public interface ManagerInterface {
	HandshakeInterface getHandshakePlugin();

	PlayerInterface getPlayerPlugin();

	SessionInterface getSessionPlugin();

	ShadowingInterface getShadowingPlugin();
}
