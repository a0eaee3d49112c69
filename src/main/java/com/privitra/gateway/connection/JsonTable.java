package com.privitra.gateway.connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Builds the admin tables: {"cols":[{"name":..}..],"size":n,"rows":[[..]..]}, the form
 * ClientManager.toJsonTable uses.
 */
public final class JsonTable {
	public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private JsonTable() {
	}

	public static JsonObject row(Object item) {
		return GSON.toJsonTree(item).getAsJsonObject();
	}

	public static String build(String[] cols, List<JsonObject> items) {
		JsonObject table = new JsonObject();
		JsonArray names = new JsonArray();
		for (String c : cols) {
			JsonObject col = new JsonObject();
			col.addProperty("name", c);
			names.add(col);
		}
		table.add("cols", names);
		table.addProperty("size", items.size());
		JsonArray rows = new JsonArray();
		for (JsonObject item : items) {
			JsonArray row = new JsonArray();
			for (String c : cols) {
				JsonElement v = item.get(c);
				row.add(v == null ? JsonNull.INSTANCE : v);
			}
			rows.add(row);
		}
		table.add("rows", rows);
		return GSON.toJson(table);
	}
}
