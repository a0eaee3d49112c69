package com.privitra.websocket;

import com.google.gson.JsonObject;

/**
 * A message for the browser: type 0 is a notice, 2 an error (usually followed by the close); id is
 * an Information code; param an optional text. Sent as JSON after the "1A" prefix.
 */
public class Message {
	public final int type;
	public final int id;
	public final String param;
	public final String callback;

	public Message(int type, int id, String param) {
		this(type, id, param, null);
	}

	public Message(int type, int id, String param, String callback) {
		this.type = type;
		this.id = id;
		this.param = param;
		this.callback = callback;
	}

	public String toJSON() {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("id", id);
		if (param != null)
			o.addProperty("param", param);
		if (callback != null)
			o.addProperty("callback", callback);
		return o.toString();
	}

	public static String toJSON(int type, int id, String param) {
		return new Message(type, id, param).toJSON();
	}
}
