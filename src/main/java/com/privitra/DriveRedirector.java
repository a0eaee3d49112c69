package com.privitra;

import com.google.gson.Gson;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.socket.ProtocolListener;
import com.privitra.tools.DataUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * The browser's file manager (binary 0x3A) over a folder tree below root. Byte 1 of a message
 * selects the command, multi-byte numbers are little-endian:
 * <ul>
 * <li>1 list: UTF-8 folder path from byte 2 (empty: the current folder), answered with
 * {@code 3A5} and the listing as JSON; the folder becomes the current one;</li>
 * <li>0 upload: size (8 bytes) and the UTF-8 file name, for a file in the current folder; the
 * gateway answers {@code 3A1} id, name, size and asks for the data with {@code 3A2} id, begin,
 * end;</li>
 * <li>3 data: id (4), position (8), length (8), then the bytes; the gateway asks for the next part,
 * or closes the file with {@code 3A4} id and lists the folder again;</li>
 * <li>2 download: UTF-8 folder, tab, file names separated by tabs; answered with {@code 3A9}
 * folder, tab, the names that exist, which the browser fetches from /DOWNLOAD.</li>
 * </ul>
 * Paths are relative to root; a path that leads out of it is refused and reported to listener.
 */
public abstract class DriveRedirector {
	protected static final Logger logger = Logger.getLogger(DriveRedirector.class.getName());
	public static ProtocolListener listener;
	static final int CHUNK = 512 * 1024;

	protected final String root;
	protected final boolean usingTempDir;
	protected FileReaderInterface reader;
	protected SessionInformation sessionInfo;
	protected String displayName;
	protected boolean upload = true;
	/**
	 * The current folder, relative to root, without leading or trailing slash.
	 */
	protected String folder = "";
	private final Map<Integer, Upload> uploads = new HashMap<Integer, Upload>();
	private int nextId = 1;

	/**
	 * A file or folder in a listing.
	 */
	public static class Entry {
		public String name;
		public long size;
		public long time;
		public boolean dir;

		public Entry(String name, long size, long time, boolean dir) {
			this.name = name;
			this.size = size;
			this.time = time;
			this.dir = dir;
		}
	}

	private static class Upload {
		String path;
		OutputStream out;
		long size;
		long written;
	}

	private static class Listing {
		String path;
		String name;
		boolean upload;
		List<Entry> files;
	}

	protected DriveRedirector(String root, FileReaderInterface processor, boolean usingTempDir, SessionInformation sessionInfo) {
		this.root = root;
		this.reader = processor;
		this.usingTempDir = usingTempDir;
		this.sessionInfo = sessionInfo;
	}

	/**
	 * The entries of a folder, given relative to root.
	 */
	protected abstract List<Entry> list(String path) throws IOException;

	/**
	 * Creates or truncates a file, given relative to root.
	 */
	protected abstract OutputStream create(String path) throws IOException;

	/**
	 * The size of a file given relative to root, or -1 if it is no file.
	 */
	protected abstract long length(String path);

	public static File createTempDir(String tmpRoot) {
		try {
			File dir = new File(tmpRoot);
			dir.mkdirs();
			return Files.createTempDirectory(dir.toPath(), "drive").toFile();
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}

	public void setFileReader(FileReaderInterface processor) {
		this.reader = processor;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}

	public void setUpload(boolean upload) {
		this.upload = upload;
	}

	/**
	 * Handles one 0x3A message from the browser.
	 */
	public void add(byte[] data) {
		try {
			switch (data[1]) {
			case 0:
				startUpload(DataUtil.getLittleEndian64(data, 2), text(data, 10));
				break;
			case 1:
				listFolder(text(data, 2));
				break;
			case 2:
				offerDownload(text(data, 2));
				break;
			case 3:
				receive(data);
				break;
			default:
				logger.warning("Unknown file command:" + data[1]);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				reader.showMessge(Information.ERROR_GENERAL, e.getMessage());
			} catch (IOException e1) {
			}
		}
	}

	private static String text(byte[] data, int offset) {
		return new String(data, offset, data.length - offset, StandardCharsets.UTF_8);
	}

	/**
	 * Resolves path against the current folder (or root, if it starts with /) into a path relative
	 * to root; null if it leads out of root.
	 */
	protected String resolve(String path) {
		List<String> parts = new ArrayList<String>();
		String full = path.startsWith("/") ? path : folder + "/" + path;
		for (String p : full.split("/")) {
			if (p.isEmpty() || p.equals(".")) continue;
			if (p.equals("..")) {
				if (parts.isEmpty()) {
					logger.warning("Path outside of the drive:" + path);
					if (listener != null) listener.onAttack(new SecurityException("Path outside of the drive: " + path));
					return null;
				}
				parts.remove(parts.size() - 1);
			} else {
				parts.add(p);
			}
		}
		return String.join("/", parts);
	}

	private void listFolder(String path) throws IOException {
		String rel = resolve(path);
		if (rel == null) return;
		Listing l = new Listing();
		l.files = list(rel);
		folder = rel;
		l.path = "/" + rel;
		l.name = displayName;
		l.upload = upload;
		reader.fileList(new Gson().toJson(l));
	}

	private synchronized void startUpload(long size, String name) throws IOException {
		String rel;
		if (!upload || name.indexOf('/') >= 0 || (rel = resolve(name)) == null || rel.isEmpty()) {
			reader.showMessge(Information.ERROR_GENERAL, "Upload refused: " + name);
			return;
		}
		Upload u = new Upload();
		u.path = rel;
		u.size = size;
		u.out = create(rel);
		int id = nextId++;
		uploads.put(id, u);
		reader.openFile(id, name, size);
		next(id, u);
	}

	private synchronized void receive(byte[] data) throws IOException {
		int id = DataUtil.getLittleEndian32(data, 2);
		long position = DataUtil.getLittleEndian64(data, 6);
		int length = (int) DataUtil.getLittleEndian64(data, 14);
		Upload u = uploads.get(id);
		if (u == null || position != u.written || length != data.length - 22) {
			throw new IOException("Unexpected file data, id:" + id + " position:" + position);
		}
		u.out.write(data, 22, length);
		u.written += length;
		next(id, u);
	}

	/**
	 * Asks for the next part of an upload, or finishes it.
	 */
	private void next(int id, Upload u) throws IOException {
		if (u.written < u.size) {
			reader.reqFile(id, u.written, Math.min(u.size, u.written + CHUNK));
			return;
		}
		uploads.remove(id);
		u.out.close();
		reader.closeFile(id);
		listFolder("/" + folder);
	}

	private void offerDownload(String request) throws IOException {
		String[] parts = request.split("\t");
		String dir = resolve(parts[0]);
		if (dir == null) return;
		StringBuilder files = new StringBuilder();
		for (int i = 1; i < parts.length; i++) {
			String rel = resolve("/" + dir + "/" + parts[i]);
			if (rel != null && parts[i].indexOf('/') < 0 && length(rel) >= 0) {
				if (files.length() > 0) files.append('\t');
				files.append(parts[i]);
			}
		}
		reader.readyToDownload("/" + dir, files.toString());
	}

	/**
	 * Closes unfinished uploads; a temporary folder is deleted.
	 */
	public synchronized void exit() {
		for (Upload u : uploads.values()) {
			try {
				u.out.close();
			} catch (IOException e) {
			}
		}
		uploads.clear();
		if (usingTempDir) {
			FileUtils.deleteQuietly(new File(root));
		}
	}
}
