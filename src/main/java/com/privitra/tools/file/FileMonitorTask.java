package com.privitra.tools.file;

import org.apache.commons.io.monitor.FileAlterationObserver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the observed files each time it runs; the observer's listeners hear of changes.
 */
public class FileMonitorTask implements TaskInterface {
	private static final Logger logger = Logger.getLogger(FileMonitorTask.class.getName());

	private final FileAlterationObserver observer;

	public FileMonitorTask(FileAlterationObserver observer) {
		this.observer = observer;
		try {
			observer.initialize();
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}

	@Override
	public void execute() {
		observer.checkAndNotify();
	}
}
