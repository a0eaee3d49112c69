package com.privitra;

/**
 * Which groups GroupStore.toJsonTable lists.
 */
public enum GroupQuery {
	all
}
