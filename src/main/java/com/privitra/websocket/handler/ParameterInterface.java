/*
 * String keys for reading connection and join options from request parameter maps, plus a few
 * fixed option texts.
 */
package com.privitra.websocket.handler;

public interface ParameterInterface {
	/**
	 * When a request carries this key and no id, JoinManager looks the session up by symlink,
	 * narrowed by user and domain.
	 */
	public static final String symlink = "symlink";
	
	public static final String gwChannelName = "gwChannelName";
	
	public static final String joinCloseMode = "joinCloseMode";
	/**
	 * Read through AbstractParameter.isTrue, so only "on" or "true" enable it. JoinManager also
	 * needs the config's connectif setting to start a new session.
	 */
	public static final String connectif = "connectif";

	/**
	 * JoinManager passes this value to getProtocolTypeByName. Its own fallback checks it against
	 * "VNC" exactly.
	 */
	public static final String PROTOCOL = "PROTOCOL";
	/**
	 * JoinManager looks a 9-character value up as a numeric id and any other value as a string id.
	 */
	public static final String id = "id";

	public static final String gateway = "gateway";

	public static final String server = "server";
	public static final String port = "port";
	public static final String user = "user";
	public static final String pwd = "pwd";
	public static final String domain = "domain";
	/**
	 * When this equals the found session id, JoinManager applies the session's join close mode to
	 * decide whether the session counts as dead.
	 */
	public static final String preSymJoin = "preSymJoin";

	public static final String name = "name";

	public static final String ARG_CLIENT_IP = "__ip";
	public static final String ARG_HOST = "__host";
	public static final String numericId = "numericId";

	public static final String ARG_TAG = "__tag";

	/**
	 * The names read in verifyRecordingFileName must not contain '/' or '\'.
	 */
	public static final String RECORDING_FILE_NAME = "__record_name";

	public static final String account = "account";

	public static final String monitorDef = "monitorDef";

	public static final String monitor = "monitor";
	public static final String mac = "mac";
	public static final String macIP = "macIP";

	public static final String copyTextOnly = "copyTextOnly";
	
	public static final String audioStream = "audioStream";

	public static final String width = "width";
	public static final String height = "height";

	public static final String gatewayAddr = "gatewayAddr";

	public static final String CONNECTION_TO_GROUP = "connectToGroup";
	public static final String RELEASE_DELAY = "releaseDelay";
	/**
	 * Unlike the keys around them, these three constants hold readable text rather than parameter
	 * names.
	 */
	public static final String RELEASE_NO_DELAY = "Release right away";
	public static final String RELEASE_IN_ONE_HOUR = "Release after 1 hour";
	public static final String RELEASE_IN_TWO_HOURS = "Release after 2 hours";
	public static final String EMAIL_ADDRESS = "emailAddress";

	public static final String mapClipboard = "mapClipboard";
	public static final String copyToLocal = "copyToLocal";
	public static final String copyToRemote = "copyToRemote";

	public static final String sessionRecord = "sessionRecord";
	public static final String shadowing = "shadowing";

	public static final String mapDisk = "mapDisk";

	public static final String portCheckTimes = "portCheckTimes";
	public static final String portCheckInterval = "portCheckInterval";

}
