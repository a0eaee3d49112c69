package com.privitra.gateway.client;

/**
 * Codes of the messages shown to the browser (Message.id); all above 0, since callers treat 0 as
 * "no error".
 */
public final class Information {
	public static final int INFO_NOTIFY = 1;
	public static final int INFO_LOGIN = 2;
	public static final int INFO_DISCONNCT = 3;
	public static final int INFO_LICENSE_EXPIRE = 4;
	public static final int INFO_JOIN_REFUSED = 5;
	public static final int INFO_CONTRL_REFUSED = 6;

	public static final int ERROR_GENERAL = 100;
	public static final int ERROR_AUTH = 101;
	public static final int ERROR_ACCESS_RIGHT = 102;
	public static final int ERROR_INVALID_USER = 103;
	public static final int ERROR_LOCAL_HOST_ONLY = 104;
	public static final int ERROR_CONNECTION_REFUSED = 105;
	public static final int ERROR_UNKNOW_HOST = 106;
	public static final int ERROR_SESSIONTIMEOUT = 107;
	public static final int ERROR_SESSION_NOT_FOUND = 108;
	public static final int ERROR_INVALID_SYMLINK = 109;
	public static final int ERROR_WRONG_SYMLINK_PWD = 110;
	public static final int ERROR_FILE_NOT_FOUND = 111;
	public static final int ERROR_FILE_TYPE_BLOCKED = 112;
	public static final int ERROR_PDF_CONVERTOR = 113;
	public static final int ERROR_PDF_GENERATE = 114;

	private Information() {
	}
}
