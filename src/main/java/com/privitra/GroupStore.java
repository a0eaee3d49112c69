package com.privitra;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.privitra.gateway.connection.GroupInterface;
import com.privitra.gateway.connection.JsonTable;
import com.privitra.gateway.connection.json.JsonFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Groups of one kind (user groups or server groups), kept as a JSON array in their own file.
 * Groups are named by their id.
 */
public class GroupStore {
	protected final List<GroupInterface> groups = new CopyOnWriteArrayList<GroupInterface>();
	private final JsonFile file;
	private final Class<? extends GroupInterface> type;

	public GroupStore(File file, Class<? extends GroupInterface> type) throws IOException {
		this.file = new JsonFile(file);
		this.type = type;
		List<GroupInterface> loaded = this.file.read(TypeToken.getParameterized(List.class, type).getType());
		if (loaded != null) {
			groups.addAll(loaded);
		}
	}

	public GroupInterface getByName(String name) {
		for (GroupInterface g : groups) {
			if (g.getId() != null && g.getId().equals(name)) {
				return g;
			}
		}
		return null;
	}

	public boolean add(GroupInterface group) throws IOException {
		if (group.getId() == null || getByName(group.getId()) != null) {
			return false;
		}
		groups.add(group);
		save();
		return true;
	}

	public boolean update(GroupInterface group) throws IOException {
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).getId().equals(group.getId())) {
				groups.set(i, group);
				save();
				return true;
			}
		}
		return false;
	}

	public boolean delete(String name) throws IOException {
		boolean removed = groups.removeIf(g -> name.equals(g.getId()));
		if (removed) {
			save();
		}
		return removed;
	}

	public String toJsonTable(GroupQuery query) {
		String[] cols = Arrays.stream(type.getDeclaredFields())
				.filter(f -> (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
				.map(Field::getName).toArray(String[]::new);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (GroupInterface g : groups) {
			rows.add(JsonTable.row(g));
		}
		return JsonTable.build(cols, rows);
	}

	protected void save() throws IOException {
		file.save(() -> groups);
	}
}
