package com.privitra.gateway.plugin;

import java.io.IOException;

/**
 * Messages a file manager sends to the browser: errors, folder listings, upload requests and
 * download offers.
 */
public interface FileReaderInterface {
	public void showMessge(int id, String parameters) throws IOException;

	public void close();

	public void fileList(String files) throws IOException;

	public void closeFile(int idFile) throws IOException;

	public void reqFile(int idFile, long begin, long end) throws IOException;

	public void openFile(int idFile, String filename, long size) throws IOException;

	public void readyToDownload(String folder, String files) throws IOException;
}
