package com.privitra.gateway.client;

/**
 * Keyboard and mouse input into a running session.
 */
public interface InputInterface {
	void sendScancode(int code, int flag);

	void sendScancode(int code, int flag, int id);

	void sendMouse(int flags, int x, int y);

	void sendUnicode(int code);

	void sendKeyboardSynchronize(boolean scrollLock, boolean numLock, boolean capsLock, int kana);
}
