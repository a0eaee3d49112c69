package com.privitra.tools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Persistent per-application values, kept in the user preferences node of the class's package.
 */
public final class AppPrefs {

	private final Preferences node;

	public AppPrefs(Class<?> owner) {
		this.node = Preferences.userNodeForPackage(owner);
	}

	/** The stored value, or null; reloads the store first so other processes' writes are seen. */
	public String getValue(String key) throws IOException {
		try {
			node.sync();
		} catch (BackingStoreException e) {
			throw new IOException(e);
		}
		return node.get(key, null);
	}

	/** Stores value under key; null removes the key. */
	public void setValue(String key, String value) {
		if (value == null) {
			node.remove(key);
		} else {
			node.put(key, value);
		}
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new UncheckedIOException(new IOException(e));
		}
	}
}
