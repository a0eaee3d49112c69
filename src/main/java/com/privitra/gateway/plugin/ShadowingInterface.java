package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;

import java.util.Map;

public interface ShadowingInterface {
	void onHandshake(Map<String, String> parameters);

	void onJoin(SessionInformation session);

	void onExit(SessionInformation session);
}
