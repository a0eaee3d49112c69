package com.privitra.gateway.plugin;

import java.io.IOException;

/**
 * File transfer towards the browser.
 */
public interface FileReaderInterface {
	void showMessge(int id, String parameters) throws IOException;

	void fileList(String files) throws IOException;

	void closeFile(int idFile) throws IOException;

	void reqFile(int idFile, long begin, long end) throws IOException;

	void openFile(int idFile, String filename, long size) throws IOException;

	void readyToDownload(String folder, String files) throws IOException;

	void close();
}
