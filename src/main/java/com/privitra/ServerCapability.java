package com.privitra;

/**
 * What the server announced: negotiation flags from the X.224 confirm, core data from the MCS
 * connect response and the capability sets of Demand Active.
 */
public final class ServerCapability {

	public int version;
	public boolean extendedClientData;
	public boolean restrictedAdminMode;
	public boolean authMode;
	public boolean supportEarlyCapability;

	public int refreshRectSupport;
	public int suppressOutputSupport;
	public int colorDepth;
	public int desktopWidth;
	public int desktopHeight;
	public int inputFlags;
	public boolean fastPathInput;
	public boolean unicodeInput;
	public int maxRequestSize;
	public boolean frameAcknowledgeSupport;
	public int maxUnacknowledgedFrames;
}
