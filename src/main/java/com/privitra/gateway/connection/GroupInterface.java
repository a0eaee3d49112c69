package com.privitra.gateway.connection;

/**
 * A named group kept in a GroupStore.
 */
public interface GroupInterface {
	String getId();

	Object clone() throws CloneNotSupportedException;
}
