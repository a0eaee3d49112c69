package com.privitra.tools;

public interface TimeoutCallbackInterface {

	/** Called on the timer's thread once the timeout has run out. */
	void tiemeoutFired();
}
