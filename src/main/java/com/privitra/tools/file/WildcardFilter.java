package com.privitra.tools.file;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

import java.io.File;
import java.io.FileFilter;

/**
 * Matches file names against a Windows wildcard pattern: '*' is any run of characters, '?' one
 * character, case is ignored, and "*.*" matches every name, with or without a dot.
 */
public class WildcardFilter implements FileFilter {
	private final String pattern;

	public WildcardFilter(String pattern) {
		this.pattern = "*.*".equals(pattern) ? "*" : pattern;
	}

	@Override
	public boolean accept(File file) {
		return FilenameUtils.wildcardMatch(file.getName(), pattern, IOCase.INSENSITIVE);
	}
}
