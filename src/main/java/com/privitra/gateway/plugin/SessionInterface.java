package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionWriterInterface;

public interface SessionInterface {
	void onSessionCreated(String sessionId, SessionInformation session, SessionWriterInterface sessions);

	void onSessionLogin(String sessionId, SessionInformation session);

	void onSessionTerminated(String sessionId, SessionWriterInterface sessions);
}
