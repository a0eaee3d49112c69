package com.privitra.tools.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest {
	@TempDir
	Path dir;

	private String[] list(String pattern) {
		return Arrays.stream(dir.toFile().listFiles(new WildcardFilter(pattern))).map(File::getName).sorted()
				.toArray(String[]::new);
	}

	@Test
	void windowsWildcards() throws IOException {
		for (String name : new String[] { "a.txt", "ab.TXT", "README" }) {
			Files.createFile(dir.resolve(name));
		}
		assertArrayEquals(new String[] { "a.txt", "ab.TXT" }, list("*.txt"));
		assertArrayEquals(new String[] { "a.txt" }, list("?.TXT"));
		assertArrayEquals(new String[] { "README", "a.txt", "ab.TXT" }, list("*.*"));
		assertArrayEquals(new String[] { "README" }, list("readme"));
	}

	@Test
	void subDirectoryStaysInside() {
		File root = new File(dir.toFile(), "drive");
		assertTrue(FileTool.isSubDirectory(root, new File(root, "x/y.txt")));
		assertTrue(FileTool.isSubDirectory(root, new File(root, "")));
		assertFalse(FileTool.isSubDirectory(root, new File(root, "../secret.txt")));
		assertFalse(FileTool.isSubDirectory(root, new File(dir.toFile(), "drive2/a.txt")));
	}
}
