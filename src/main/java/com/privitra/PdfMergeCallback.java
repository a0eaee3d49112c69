package com.privitra;

/**
 * Told by PdfMergeThread when the merged PDF is ready or the merge failed.
 */
public interface PdfMergeCallback {
	
	void onSuccess(String outputFilePath);
	
	void onError(String errorMsg);
}
