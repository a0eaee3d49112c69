/*
 * Receives the result of a file transfer. On success it records a disposable link plus the
 * printer, driver and file path through the DataRecorder, then deletes the temporary file. On
 * failure it records the error id instead.
 */
package com.privitra;

import com.privitra.tools.Callback;

import java.io.File;

final class FileTransferCallback implements Callback {

	private String filePath;
	private String tempFilePath;
	private String printerName;
	private String driverName;
	private DataRecorder reporter;

	FileTransferCallback(String filePath, String tempFilePath, String printerName,
			String driverName, DataRecorder reporter) {
		this.filePath = filePath;
		this.tempFilePath = tempFilePath;
		this.printerName = printerName;
		this.driverName = driverName;
		this.reporter = reporter;
	}

	@Override
	public final void onSucceeded() {
		File transferredFile = new File(this.filePath);
		// For filePath "/out/job.pdf", the link is "/.disposable/job.pdf".
		String link = "/.disposable/" + transferredFile.getName();
		reporter.record(link, printerName, driverName, this.filePath);
		// Delete the source file.
		File temp = new File(this.tempFilePath);
		// The boolean result of delete is ignored, so a file that cannot be removed is left in
		// place silently.
		temp.delete();
	}

	@Override
	public final void onFailed(int errorID) {
		reporter.recordFailure(this.printerName, this.driverName, this.filePath,
				Integer.toString(errorID));
	}

}
