package com.privitra.gateway.client;

/**
 * Keyboard input into a running session.
 */
public interface InputInterface {
	void sendScancode(int code, int flag);

	void sendScancode(int code, int flag, int id);
}
