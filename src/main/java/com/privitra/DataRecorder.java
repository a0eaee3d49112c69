package com.privitra;

/**
 * Receives the outcome of a print-job conversion.
 */
public interface DataRecorder {
    /**
     * Called when the job succeeded
     *
     * @param link          the download link of the output
     * @param printerName   printer name
     * @param driverName    driver name
     * @param outputPath    output path
     */
    void record(String link, String printerName, String driverName, String outputPath);

    /**
     * Called when the job failed
     *
     * @param printerName           printer name
     * @param driverName            driver name
     * @param outputPath            output path
     * @param error                 the converter's exit code
     */
    void recordFailure(String printerName, String driverName, String outputPath, String error);
}
