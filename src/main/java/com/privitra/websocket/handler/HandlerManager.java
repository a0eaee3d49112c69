/*
 * Maps short names to handler and channel classes in two static maps, and makes a new instance on
 * every lookup. getHandler takes the name from the URL path and tries the handler map first. If
 * the name is not there, it tries the pluggable handlerLoader with the full URL, and it throws
 * when neither gives a handler. The map is seeded with ECHO.
 */
package com.privitra.websocket.handler;

import com.privitra.GatewayChannelInterface;
import com.privitra.HandlerFactory;
import com.privitra.PingHandler;
import com.privitra.ServerAssignmentHandler;

import java.util.HashMap;
import java.util.Map;

public class HandlerManager {
	private static Map<String, Class> handlers = new HashMap<String, Class>();
	private static Map<String, Class> channels = new HashMap<String, Class>();
	static {
		handlers.put("ECHO", PingHandler.class);
	}
	/**
	 * Fallback for names not in the map. While it is null, unknown names throw in getHandler.
	 */
	public static HandlerFactory handlerLoader;

	public static HandlerInterface getHandler(String url)
			throws InstantiationException, IllegalAccessException {
		// The name runs from after one or two leading slashes up to any '?'. For "/ECHO?a=1",
		// start is 1 and end is 5, giving "ECHO". For "//ECHO", start is 2, giving "ECHO". The URL
		// needs at least two characters, or charAt(1) throws.
		int end_idx = url.indexOf('?');
		int start_idx = 1;

		if (url.charAt(1) == '/')
			start_idx = 2;

		String name = null;
		HandlerInterface ret = null;

		if (end_idx > 0)
			name = url.substring(start_idx, end_idx);
		else
			name = url.substring(start_idx);

		Class cls;
		if ((cls = handlers.get(name)) != null) {
			// The cast throws ClassCastException if a registered class does not implement
			// HandlerInterface.
			ret = (HandlerInterface) cls.newInstance();
		} else if (handlerLoader != null) {
			// The loader gets the whole URL, query included, not just the parsed name.
			ret = handlerLoader.getHandler(url);
		}

		if (ret == null)
			throw new InstantiationException("No handler for " + url);

		return ret;
	}

	public static ServerAssignmentHandler getHandlerByName(String name
			) throws InstantiationException, IllegalAccessException {
		ServerAssignmentHandler ret = null;
		Class cls;
		// null for a name that is not an assignment handler; ServerGroup then falls back to random
		if ((cls = handlers.get(name)) != null && ServerAssignmentHandler.class.isAssignableFrom(cls)) {
			ret = (ServerAssignmentHandler) cls.newInstance();
		}

		return ret;
	}

	/**
	 * A name can be registered only once, and a second register with the same name throws. Classes
	 * must have an accessible no-argument constructor for newInstance.
	 */
	public static void register(String name, Class cls) {
		Class registered = null;
		if ((registered = handlers.get(name)) != null)
			throw new RuntimeException(name + " handler has been registed by " + registered.getName());

		handlers.put(name, cls);
	}

	/**
	 * Unlike register, a repeated channel name silently replaces the earlier class.
	 */
	public static void registerChannel(String name, Class cls) {
		channels.put(name, cls);
	}

	/**
	 * Returns null for an unknown channel name instead of throwing.
	 */
	public static GatewayChannelInterface getChannel(String name) throws InstantiationException, IllegalAccessException {
		Class cls;

		if ((cls = channels.get(name)) != null)
			return (GatewayChannelInterface) cls.newInstance();

		return null;
	}
}
