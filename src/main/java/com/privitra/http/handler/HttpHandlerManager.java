package com.privitra.http.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP handlers by name: a request for "/NAME?..." goes to a new instance of the class registered
 * under NAME.
 */
public class HttpHandlerManager {
	private static final Map<String, Class> handlers = new HashMap<String, Class>();

	public static void register(String name, Class cls) {
		handlers.put(name, cls);
	}

	/**
	 * @param path the request path, with its query
	 * @return a new instance of the handler named by the path, or null when none is registered
	 */
	public static Object getHandler(String path) throws ReflectiveOperationException {
		int start = path.startsWith("//") ? 2 : (path.startsWith("/") ? 1 : 0);
		int end = path.indexOf('?');
		String name = end == -1 ? path.substring(start) : path.substring(start, Math.max(start, end));
		Class cls = handlers.get(name);
		return cls == null ? null : cls.getDeclaredConstructor().newInstance();
	}
}
