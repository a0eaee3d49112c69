package com.privitra;

/**
 * Receives the outcome of a job together with its input and output paths and the user it ran for.
 */
public interface DataRecorder {
    /**
     * Called when the job succeeded
     *
     * @param inputPath     input path
     * @param outputPath    output path
     * @param user          user name
     * @param userId        user id
     */
    void onSuccess(String inputPath, String outputPath, String user, String userId);

    /**
     * Called when the job failed
     *
     * @param inputPath             input path
     * @param outputPath            output path
     * @param user                  user name
     * @param userId                user id
     */
    void onFailure(String inputPath, String outputPath, String user, String userId);
}
