package com.privitra.gateway.connection;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An editable list of symlinks.
 */
public abstract class AbstractSymLinkList {
	private static final String[] COLUMNS = { "id", "resourceId", "validFrom", "validTo", "comment", "parameters" };

	protected List<SymLink> links = new CopyOnWriteArrayList<SymLink>();

	/** Writes the list out. */
	public abstract void persistent() throws IOException;

	public SymLink getSymLink(String id) {
		for (SymLink l : links) {
			if (l.getId().equals(id)) {
				return l;
			}
		}
		return null;
	}

	public boolean add(SymLink link) throws IOException {
		if (link.getId() == null || getSymLink(link.getId()) != null) {
			return false;
		}
		links.add(link);
		persistent();
		return true;
	}

	public boolean update(SymLink link) throws IOException {
		for (int i = 0; i < links.size(); i++) {
			if (links.get(i).getId().equals(link.getId())) {
				links.set(i, link);
				persistent();
				return true;
			}
		}
		return false;
	}

	public boolean delete(String id) throws IOException {
		boolean removed = links.removeIf(l -> l.getId().equals(id));
		if (removed) {
			persistent();
		}
		return removed;
	}

	public String toJsonTable() {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (SymLink l : links) {
			rows.add(JsonTable.row(l));
		}
		return JsonTable.build(COLUMNS, rows);
	}
}
