package com.privitra;

import java.io.File;
import java.io.OutputStream;

/**
 * Pairs a print file with the stream writing it and the format its first write shows.
 * dataWritten starts false.
 */
final class OpenFile
{
	OutputStream outputStream;
	File file;
	public boolean dataWritten;
	int fileFormat = PrinterDevice.FILE_FORMAT_UNKNOWN;

	OpenFile(File file, OutputStream output)
	{
		this.file = file;
		this.outputStream = output;
	}
}
