package com.privitra;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.io.monitor.FileEntry;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the licence file and reads it again when it is written or created anew. A licence
 * that cannot be read leaves the current one in force.
 */
public class LicenseFileWatcher extends FileAlterationObserver {
	private static final long serialVersionUID = 1L;

	public LicenseFileWatcher(final File file, final Logger logger) {
		super(new FileEntry(file.getAbsoluteFile().getParentFile()), f -> f.getName().equals(file.getName()), IOCase.SYSTEM);
		addListener(new FileAlterationListenerAdaptor() {
			@Override
			public void onFileCreate(File f) {
				reload(f);
			}

			@Override
			public void onFileChange(File f) {
				reload(f);
			}

			private void reload(File f) {
				logger.info("License file changed: " + f);
				try {
					LicenseManager.readLicenseFile(f);
				} catch (Exception e) {
					logger.log(Level.WARNING, "License file not applied: " + e.getMessage(), e);
				}
			}
		});
	}
}
