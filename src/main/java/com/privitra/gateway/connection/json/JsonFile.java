package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One JSON file of a store. With lazy save on, changes are written once, a second after the first
 * unsaved change, instead of on every change.
 */
public class JsonFile {
	private static final Logger logger = Logger.getLogger(JsonFile.class.getName());
	private static final Timer timer = new Timer("JsonFile", true);
	public static final long LAZY_DELAY = 1000;

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
	private final File file;
	private boolean lazy;
	private boolean pending;

	public JsonFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/** The file's content, or null when the file is missing or empty. */
	public <T> T read(Type type) throws IOException {
		if (!file.exists()) {
			return null;
		}
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		return text.trim().isEmpty() ? null : gson.fromJson(text, type);
	}

	public void enableLazySave() {
		lazy = true;
	}

	public void save(Supplier<Object> data) throws IOException {
		if (!lazy) {
			write(data.get());
			return;
		}
		synchronized (this) {
			if (pending) {
				return;
			}
			pending = true;
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (JsonFile.this) {
					pending = false;
				}
				try {
					write(data.get());
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Saving " + file + " failed", e);
				}
			}
		}, LAZY_DELAY);
	}

	private synchronized void write(Object data) throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		File tmp = new File(dir, file.getName() + ".tmp");
		Files.write(tmp.toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
