package com.privitra.gateway.client;

/**
 * Keyboard and mouse input into a running session.
 */
public interface InputInterface {
	void sendScancode(int flags, int scancode);

	void sendScancode(int flags, int scancode, int id);

	void sendMouse(int flags, int x, int y);

	void sendUnicode(int code);

	void sendKeyboardSynchronize(boolean scrollLock, boolean numLock, boolean capsLock, int id);
}
