package com.privitra;

import java.io.File;
import java.io.OutputStream;

/**
 * Pairs a file with the stream writing it. finished starts false.
 */
final class OpenFile
{
	OutputStream output;
	File file;
	public boolean finished;

	OpenFile(File file, OutputStream output)
	{
		this.file = file;
		this.output = output;
	}
}
