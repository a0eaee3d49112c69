package com.privitra;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

/**
 * Printer device that writes each print job to a file in an output directory.
 * */
public class PrinterDevice extends DeviceOperationsBase
{
    private static final Logger logger = Logger.getLogger(PrinterDevice.class.getName());

    //	pdfmark auto-print trailer, encoded but not stored
    static
    {
        "%AUTOPRINT\r\n[ /_objdef {PrintAction} /type /dict /OBJ pdfmark\r\n[ {PrintAction} << /Type /Action /S /Named /N /Print >> /PUT pdfmark\r\n[ {Catalog} << /OpenAction {PrintAction} >> /PUT pdfmark\r\n%%EOF\r\n\u0004".getBytes();
    }

    //open file info
    private Hashtable<Integer, OpenFile> openFiles = new Hashtable<Integer, OpenFile>();

    //where to write the print file
    private String outputDir;

    //printer of the current job, whose names go to the callback
    private RedirectedPrinter currentPrinter;

    static final int FILE_FORMAT_UNKNOWN = 0;
    static final int FILE_FORMAT_PDF = 1;
    static final int FILE_FORMAT_PCL = 2;

    /**
     * Create a printer device
     *
     * @param outputDir the directory where the printer file will be written
     */
    public PrinterDevice(String outputDir)
    {
        this.outputDir = outputDir;
    }

    /**
     * Create a new print job
     *
     * @param deviceId the printer's device id
     * @param desiredAccess desired acess
     * @param fileAttributes file attributes
     * @param sharedAccess shared access
     * @param disposition disposition
     * @param options options
     * @param path the path
     * @return [0]:NTStatusCode, [1]:fileHandle
     */
    @Override
    public final int[] createFile(int deviceId, int desiredAccess, int fileAttributes, int sharedAccess, int disposition, int options, String path)
    {
        if (logger.isLoggable(Level.FINE))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Create printer device=");
            sb.append(deviceId);
            sb.append(", desiredAccess=");
            sb.append(desiredAccess);
            sb.append(", fileAttributes=");
            sb.append(fileAttributes);
            sb.append(", sharedAccess=");
            sb.append(sharedAccess);
            sb.append(", disposition=");
            sb.append(disposition);
            sb.append(", options");
            sb.append(options);
            sb.append(", path=");
            sb.append(path);
            logger.fine(sb.toString());
        }

        // 1 -- look up the printer and set up a unique file name
        currentPrinter = (RedirectedPrinter) context.getDeviceById(deviceId);

        String fileName = UUID.randomUUID().toString() + ".ps";

        // 2 -- make sure output dir exists
        File dir = new File(outputDir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("Start printing " + fileName);
        }

        // 3 -- create new print file
        File printFile = new File(dir, fileName);

        // 4 -- create return
        int[] returnValue = new int[2];
        returnValue[1] = 0;
        try
        {
            printFile.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            returnValue[0] = 0xC0000022; // STATUS_ACCESS_DENIED
            return returnValue;
        }

        BufferedOutputStream bos;
        try
        {
            bos = new BufferedOutputStream(new FileOutputStream(printFile));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            returnValue[0] = 0xC0000022; // STATUS_ACCESS_DENIED
            return returnValue;
        }
        returnValue[0] = 0; // STATUS_SUCCESS
        returnValue[1] = nextFileId();
        // 5. add print file to hash table
        openFiles.put(returnValue[1], new OpenFile(printFile, bos));

        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("Print file created with fileHandle=" + returnValue[1] + ", filePath=" + printFile.getPath());
        }

        return returnValue;
    }

    /**
     * Close a file
     *
     * @param fileHandle the file handle
     * @return 0 for success, NT error code for failure
     */
    @Override
    public final int closeFile(int fileHandle)
    {
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("Close() printer device, file=" + fileHandle);
        }

        OpenFile openFile = openFiles.get(fileHandle);
        OutputStream outStream = openFile == null ? null : openFile.outputStream;

        if (outStream == null)
        {
            return 0xC0000008; // STATUS_INVALID_HANDLE
        }
        try
        {
            outStream.flush();
            outStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }

        // stream closed, check if we need to rename this print file(add pdf extension)
        File targetFile = openFile.file;
        if (openFile.fileFormat == FILE_FORMAT_PDF)
        {
            String name = openFile.file.getAbsolutePath();

            // remove old extension
            int index = name.lastIndexOf('.');
            if (index > 0)
            {
                name = name.substring(0, index);
            }

            // add ".pdf" extension
            name += ".pdf";
            targetFile = new File(name);

            openFile.file.renameTo(targetFile);
        }

        openFiles.remove(fileHandle);
        if (fileHandle == fileIdCounter - 1)
        {
            fileIdCounter--;
        }
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("Printing done " + targetFile.getName());
        }

        // callback only if data has been written to the file
        if (openFile.dataWritten && context.printJobListener != null)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine("Close() callback fileCreated()");
            }
            context.printJobListener.fileCreated(targetFile.getAbsolutePath(), currentPrinter.printerName, currentPrinter.driverName, openFile.fileFormat);
        }

        return 0;
    }

    /**
     * Read from a file; a print file gives nothing
     *
     * @param fileHandle the file handle
     * @param length the number of bytes to read
     * @param offset the offset where to read the data
     * @param buffer the buffer to read into
     * @param bufferOffset the index where to start filling the buffer
     * @return 0 for success, NT error code for failure
     */
    @Override
    public final int readFile(int fileHandle, int[] length, long offset, byte[] buffer, int bufferOffset)
    {
        // nothing to read from a printer
        return 0;
    }

    /**
     * Write data to a file
     *
     * @param fileHandle the file handle
     * @param bytesToWrite the number of bytes to write
     * @param offset the offset where to write the data
     * @param data the data buffer to write
     * @param position the index where to start writing data buffer
     * @return 0 for success, NT error code for failure
     */
    @Override
    public final int writeFile(int fileHandle, int bytesToWrite, long offset, byte[] data, int position)
    {
        OpenFile openFile = openFiles.get(fileHandle);
        OutputStream outStream = openFile == null ? null : openFile.outputStream;
        if (outStream == null)
        {
            return 0xC0000008; // STATUS_INVALID_HANDLE
        }

        try
        {
            // write to file
            outStream.write(data, position, bytesToWrite);

            if (!openFile.dataWritten)
            {
                openFile.fileFormat = getFileFormat(data, position);
                // first write to this file, notify the listener
                if (context.printJobListener != null)
                {
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.fine("callback filePrintStart()");
                    }
                    context.printJobListener.filePrintStart(openFile.file.getAbsolutePath(), openFile.fileFormat);
                }
            }

            if (bytesToWrite > 0)
            {
                openFile.dataWritten = true;
            }
            return 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }
    }

    /**
     * Answer an IO control request with success and no output
     *
     * @param ioControlCode the IO control-code
     * @param deviceId the device id
     * @param completionId the completion id of the request
     * @param input the input buffer
     * @return the completion
     */
    @Override
    public final DataView deviceControl(int ioControlCode, int deviceId, int completionId, DataView input)
    {
        DataView buffer = createHeader(deviceId, completionId, 0);
        buffer.setByte(0);
        buffer.markEnd();

        return buffer;
    }

    /**
     * Close all open print files
     */
    @Override
    public final void closeAllFiles()
    {
        Collection<OpenFile> collection = openFiles.values();
        for (OpenFile openFile : collection)
        {
            OutputStream outStream = openFile.outputStream;
            if (outStream != null)
            {
                try
                {
                    outStream.flush();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        outStream.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
        openFiles.clear();
    }

    private int getFileFormat(byte[] data, int offset)
    {
        int format = FILE_FORMAT_UNKNOWN;
        if (data.length - offset > 3)
        {
            //check PDF format
            if (data[offset] == 0x25 && data[offset + 1] == 0x50 && data[offset + 2] == 0x44 && data[offset + 3] == 0x46)
            {
                format = FILE_FORMAT_PDF;
            }
            else if (data[offset] == 0x1B)
            {
                format = FILE_FORMAT_PCL;
            }
        }
        else
        {
            logger.severe("No enough data for file format");
        }
        return format;
    }
}
