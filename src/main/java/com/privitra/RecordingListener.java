package com.privitra;

/**
 * Told by a Recorder when its file has reached the size limit.
 */
public interface RecordingListener {
	void onSizeReachLimit(long limit);
}
