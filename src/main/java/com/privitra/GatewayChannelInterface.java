package com.privitra;

/**
 * A channel the gateway itself serves inside a session (registered with
 * HandlerManager.registerChannel and opened by the session's gwChannelName).
 */
public interface GatewayChannelInterface {
	String getName();

	int getFlags();

	void open();

	void close();
}
