package com.privitra;

/**
 * Print-job events of a redirected printer: a job starts (first data written, with the sniffed
 * file format) and a job's file is complete, with the printer and driver names.
 */
public interface PrintJobListener
{
	public void filePrintStart(String fileName, int format);
	public void fileCreated(String fileName, String printerName, String driverName, int format);
}
