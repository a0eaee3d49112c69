package com.privitra.gateway.client;

/**
 * Session observer that also hears of the session's life and of control and join requests.
 */
public interface SessionListenerExt extends SessionListener {
	void onCreate(SessionInformation session);

	void onLoggedin(SessionInformation session);

	void onClose(SessionInformation session);

	void onGiveControl(SessionInformation session);

	void onTakeBackControl(SessionInformation session);

	void onRefuseControl(SessionInformation session);

	void onSessionPaused(SessionInformation session);

	void onRequestControl(SessionInformation requester, SessionInformation target);

	void onRequestJoin(SessionInformation requester, SessionInformation target);

	void onJoinModeChange(int mode);

	void onJoinCloseModeChange(int mode);
}
