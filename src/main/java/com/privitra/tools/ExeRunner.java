package com.privitra.tools;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs an external program to completion and reports its result to a Callback: exit code 0 is
 * success, any other code is passed to onFailed, and -1 means it could not be started or was
 * interrupted. The program's output is discarded.
 */
public final class ExeRunner implements Runnable {

	private static final Logger logger = Logger.getLogger(ExeRunner.class.getName());

	private final String[] command;
	private final String[] env;
	private final File directory;
	private final Callback callback;

	/**
	 * @param env "name=value" entries that replace the environment, or null to inherit it
	 * @param directory working directory, or null for the current one
	 */
	public ExeRunner(String[] command, String[] env, File directory, Callback callback) {
		this.command = command;
		this.env = env;
		this.directory = directory;
		this.callback = callback;
	}

	@Override
	public void run() {
		ProcessBuilder pb = new ProcessBuilder(command).directory(directory).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		if (env != null) {
			Map<String, String> e = pb.environment();
			e.clear();
			for (String entry : env) {
				int eq = entry.indexOf('=');
				if (eq > 0) {
					e.put(entry.substring(0, eq), entry.substring(eq + 1));
				}
			}
		}
		int exit;
		try {
			exit = pb.start().waitFor();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Cannot run " + command[0] + ": " + e.getMessage());
			exit = -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			exit = -1;
		}
		if (exit == 0) {
			callback.onSucceeded();
		} else {
			callback.onFailed(exit);
		}
	}
}
