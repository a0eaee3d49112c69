/*
 * Converts a spooled print file by running an external converter and hands the result to a
 * FileTransferCallback. run chooses the PCL converter for PCL jobs when one is configured and the
 * general converter otherwise, checks that the converter and input file exist, builds the
 * arguments and runs ExeRunner on this thread. Problems before launch reach the RDP session as a
 * converter error message.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.Information;
import com.privitra.tools.ExeRunner;
import com.privitra.websocket.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrintJobThread extends Thread {
    /**
     * Receives error messages and is passed on to the callback.
     */
    private RdpSessionHandler output;
    private static final Logger logger = Logger.getLogger(PrintJobThread.class.getName());

    private String inputPath;
    private String printerName;
    private String driverName;
    /**
     * Compared with PrinterDevice format constants to choose the converter.
     */
    private int converterMode;

    PrintJobThread(String inputPath, String printerName, String driverName, int converterMode, RdpSessionHandler output) {
        this.output = output;
        this.inputPath = inputPath;
        this.printerName = printerName;
        this.driverName = driverName;
        this.converterMode = converterMode;
        setName("PDFConvert");
    }


    @Override
    public void run() {
        String exe = null, parameters = null;
        Config config = Config.getInstance();
        if (converterMode == PrinterDevice.FILE_FORMAT_PCL) {
            exe = config.getPclConverter();
            parameters = config.getPclArguments();
        }
        // A PCL job with no PCL converter configured falls back to the general converter and its
        // arguments.
        if (exe == null || converterMode == PrinterDevice.FILE_FORMAT_UNKNOWN) {
            exe = config.getConverter();
            parameters = config.getArguments();
        }
        File file = new File(exe);
        if (!file.exists()) {
            try {
                output.showMessage(new Message(2, Information.ERROR_PDF_CONVERTOR, null));
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            return;
        }
        file = new File(inputPath);
        // Inputs shorter than 9 bytes count as corrupted.
        if (!file.exists() || file.length() < 9) {
            logger.severe("Corrupted file:" + inputPath);
            try {
                output.showMessage(new Message(2, Information.ERROR_PDF_CONVERTOR, null));
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            return;
        }

        ArrayList<String> args = new ArrayList<String>();
        args.add(exe);
        // The last ".ps" and all after it become ".pdf", e.g. "job1.ps" gives "job1.pdf"; the
        // input path must contain ".ps".
        int index = inputPath.lastIndexOf(".ps");
        String outPath = inputPath.substring(0, index) + ".pdf";
        // Arguments split on spaces, so none can hold a space; %1 becomes the output path and %2
        // the input, e.g. "-o %1 %2".
        StringTokenizer tokenizer = new StringTokenizer(parameters, " ");
        while (tokenizer.hasMoreTokens()) {
            String item = tokenizer.nextToken().trim();
            if (item.length() > 0) {
                item = item.replace("%1", outPath);
                item = item.replace("%2", inputPath);
                args.add(item);
            }

        }
        // Backslash is checked before slash, and the directory keeps its trailing separator.
        index = exe.lastIndexOf('\\');
        if (index == -1) {
            index = exe.lastIndexOf('/');
        }
        // run the converter from the directory of its executable
        File directory = null;
        if (index != -1) {
            directory = new File(exe.substring(0, index + 1));
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Converting to " + outPath);
        }
        // The converter runs on this thread; the callback gets both paths, printer, driver and
        // session.
        new ExeRunner(args.toArray(new String[args.size()]), null, directory,
                new FileTransferCallback(outPath, inputPath, printerName, driverName, output)).run();
    }
}
