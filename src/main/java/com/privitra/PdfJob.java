package com.privitra;

/**
 * A PDF a print job produces; ready once the file is complete. Jobs are equal only to themselves.
 */
public final class PdfJob {
	public final String path;
	public volatile boolean ready;

	public PdfJob(String path) {
		this.path = path;
	}
}
