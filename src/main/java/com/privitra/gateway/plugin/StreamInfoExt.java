package com.privitra.gateway.plugin;

/**
 * A stream the player may ask for again (getInputStream) to play it from the start.
 */
public class StreamInfoExt extends StreamInfo {
	public boolean reentrantable;
}
