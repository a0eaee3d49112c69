package com.privitra;

import com.privitra.gateway.plugin.AbstractGatewayChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gateway channels of one session, by name.
 */
public class ChannelRegistry {
	private final Map<String, AbstractGatewayChannel> channels = new ConcurrentHashMap<String, AbstractGatewayChannel>();

	public void addChannel(AbstractGatewayChannel channel) {
		channels.put(channel.getName(), channel);
	}

	public AbstractGatewayChannel findChannel(String name) {
		return name == null ? null : channels.get(name);
	}
}
