package com.privitra.tools.file;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public final class FileTool {

	private FileTool() {
	}

	/**
	 * Reads the whole stream as text in the given charset and closes it.
	 */
	public static String toString(InputStream input, String charset) throws IOException {
		try (InputStream in = input) {
			return IOUtils.toString(in, charset);
		}
	}

	/**
	 * Reads everything the scanner has left and closes it.
	 */
	public static String scannerToString(Scanner scanner) {
		try (Scanner s = scanner) {
			s.useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		}
	}

	/**
	 * True when child, once resolved, is parent itself or lies beneath it.
	 */
	public static boolean isSubDirectory(File parent, File child) {
		try {
			return child.getCanonicalFile().toPath().startsWith(parent.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

	public static void deleteDirectory(File dir) throws IOException {
		FileUtils.deleteDirectory(dir);
	}
}
