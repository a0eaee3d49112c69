package com.privitra.gateway.client;

public interface ThumbnailListenerInteface {
	void onThumbnailAvailable(String sessionId, String encoded);
}
