package com.privitra.gateway.plugin;

import net.renvatec.mcs.AbstractChannel;

/**
 * Entry point of a deployed plugin (Config.getPluginManager); any part may be null.
 */
public interface ManagerInterface {
	HandshakeInterface getHandshakePlugin();

	PlayerInterface getPlayerPlugin();

	SessionInterface getSessionPlugin();

	ShadowingInterface getShadowingPlugin();

	/**
	 * @return the plugin's virtual channels for an RDP session, or null
	 */
	AbstractChannel[] getChannels(String sessionId);
}
