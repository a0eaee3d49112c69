package com.privitra.websocket.general;

/**
 * Told when a joined DataProcessor is attached to its parent, and when it closes.
 */
public interface DataProcessListener {
	void beforeConnect();

	void onClose();
}
