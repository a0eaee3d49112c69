package com.privitra;

import com.privitra.tools.Callback;

import java.io.File;

final class FileTransferCallback implements Callback {

	private String filePath;
	private String tempFilePath;
	private String owner;
	private String fileName;
	private DataRecorder reporter;

	FileTransferCallback(String filePath, String tempFilePath, String owner,
			String fileName, DataRecorder reporter) {
		this.filePath = filePath;
		this.tempFilePath = tempFilePath;
		this.owner = owner;
		this.fileName = fileName;
		this.reporter = reporter;
	}

	@Override
	public final void onSucceeded() {
		File transferredFile = new File(this.filePath);
		String expiredPath = "/.disposable/" + transferredFile.getName();
		reporter.record(expiredPath, owner, fileName, this.filePath);
		// Delete the source file.
		File temp = new File(this.tempFilePath);
		temp.delete();
	}

	@Override
	public final void onFailed(int errorID) {
		reporter.recordFailure(this.owner, this.fileName, this.filePath,
				Integer.toString(errorID));
	}

}
