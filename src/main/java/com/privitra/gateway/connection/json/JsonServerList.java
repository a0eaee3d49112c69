package com.privitra.gateway.connection.json;

import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The server list in a JSON file: {"type":..,"display":..,"servers":[Connection..]}.
 */
public class JsonServerList extends AbstractServerList {
	private static class Data {
		String type;
		boolean display = true;
		List<Connection> servers;
	}

	private final JsonFile file;

	public JsonServerList(File file) throws IOException {
		this.file = new JsonFile(file);
		Data data = this.file.read(Data.class);
		if (data != null) {
			type = data.type;
			display = data.display;
			if (data.servers != null) {
				connections.addAll(data.servers);
			}
			lastModified = file.lastModified();
		}
	}

	public void enableLazySave() {
		file.enableLazySave();
	}

	@Override
	public void persistent() throws IOException {
		file.save(() -> {
			Data data = new Data();
			data.type = type;
			data.display = display;
			data.servers = connections;
			return data;
		});
	}
}
