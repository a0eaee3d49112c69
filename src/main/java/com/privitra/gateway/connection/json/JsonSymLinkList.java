package com.privitra.gateway.connection.json;

import com.google.gson.reflect.TypeToken;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.SymLink;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The symlinks in a JSON file, as an array.
 */
public class JsonSymLinkList extends AbstractSymLinkList {
	private final JsonFile file;

	public JsonSymLinkList(File file) throws IOException {
		this.file = new JsonFile(file);
		List<SymLink> list = this.file.read(new TypeToken<List<SymLink>>() {
		}.getType());
		if (list != null) {
			links.addAll(list);
		}
	}

	public void enableLazySave() {
		file.enableLazySave();
	}

	@Override
	public void persistent() throws IOException {
		file.save(() -> links);
	}
}
