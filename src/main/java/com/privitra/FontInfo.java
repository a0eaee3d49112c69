package com.privitra;

/**
 * One font table entry.
 */
public final class FontInfo {
	public String name;
}
