package com.privitra.gateway.connection.json;

import com.google.gson.reflect.TypeToken;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.User;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The users in a JSON file, as an array.
 */
public class JsonUserList extends AbstractUserList {
	private final JsonFile file;

	public JsonUserList(File file) throws IOException {
		this.file = new JsonFile(file);
		List<User> list = this.file.read(new TypeToken<List<User>>() {
		}.getType());
		if (list != null) {
			users.addAll(list);
		}
	}

	@Override
	public void persistent() throws IOException {
		file.save(() -> users);
	}
}
