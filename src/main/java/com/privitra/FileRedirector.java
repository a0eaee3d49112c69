package com.privitra;

import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileReaderInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The browser's file manager over the gateway-side folder an RDP session sees as its redirected
 * drive.
 */
public class FileRedirector extends DriveRedirector {

	public FileRedirector(String dir, FileReaderInterface processor, boolean usingTempDir, SessionInformation sessionInfo) {
		super(dir, processor, usingTempDir, sessionInfo);
	}

	private File file(String rel) {
		return rel.isEmpty() ? new File(root) : new File(root, rel);
	}

	@Override
	protected List<Entry> list(String rel) throws IOException {
		File[] files = file(rel).listFiles();
		if (files == null) {
			throw new IOException("Not a folder: /" + rel);
		}
		List<Entry> result = new ArrayList<Entry>();
		for (File f : files) {
			result.add(new Entry(f.getName(), f.isDirectory() ? 0 : f.length(), f.lastModified(), f.isDirectory()));
		}
		return result;
	}

	@Override
	protected OutputStream create(String rel) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file(rel)));
	}

	@Override
	protected long length(String rel) {
		File f = file(rel);
		return f.isFile() ? f.length() : -1;
	}
}
