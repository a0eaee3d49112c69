package com.privitra.gateway.plugin;

public interface RemoteAppInterface {
	/**
	 * @param args program, working folder and arguments; may be changed in place
	 */
	void beforeExecute(String[] args, String railParam);

	void onClose(String first, String second, String sessionId);
}
