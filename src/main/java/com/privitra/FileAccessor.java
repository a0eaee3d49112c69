package com.privitra;

public interface FileAccessor {
	
	void onSuccess(String outputFilePath);
	
	void onError(String errorMsg);
}
