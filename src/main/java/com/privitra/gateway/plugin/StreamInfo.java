package com.privitra.gateway.plugin;

import java.io.InputStream;

public class StreamInfo {
	public String name;
	public InputStream input;
	public long length;
}
