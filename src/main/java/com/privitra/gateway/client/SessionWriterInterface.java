package com.privitra.gateway.client;

import java.util.Set;

/**
 * The session registry as plugins see it.
 */
public interface SessionWriterInterface {
	Set<String> getSessionIds();

	Set<Integer> getNumericIds();

	SessionInformation getSessionInfo(String id);

	SessionInformation getSessionInfo(int numericId);

	String getSessionIdByNumericId(int numericId);

	boolean terminateSession(String sessionId);

	void addThumbnailListener(ThumbnailListenerInteface listener);

	void removeThumbnailListener(ThumbnailListenerInteface listener);
}
