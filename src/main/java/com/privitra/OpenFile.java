package com.privitra;

import java.io.File;
import java.io.OutputStream;

/**
 * Pairs a file with the stream writing it. dataWritten starts false.
 */
final class OpenFile
{
	OutputStream outputStream;
	File file;
	public boolean dataWritten;

	OpenFile(File file, OutputStream output)
	{
		this.file = file;
		this.outputStream = output;
	}
}
