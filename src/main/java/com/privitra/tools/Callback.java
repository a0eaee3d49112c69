package com.privitra.tools;

/** Outcome of a background job such as an external conversion. */
public interface Callback {

	void onSucceeded();

	/** errorID is the job's exit code, or -1 when it could not run. */
	void onFailed(int errorID);
}
