package com.privitra;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Data the browser stores in the gateway (cursor images, 8E8 and binary 0x8E 0x38), by id, for
 * HTTP /CURSOR to serve.
 */
public final class DataCache {
	private static final ConcurrentHashMap<Integer, byte[]> cache = new ConcurrentHashMap<Integer, byte[]>();

	private DataCache() {
	}

	public static boolean contains(int id) {
		return cache.containsKey(id);
	}

	public static void put(Integer id, byte[] data) {
		cache.put(id, data);
	}

	public static byte[] get(int id) {
		return cache.get(id);
	}
}
