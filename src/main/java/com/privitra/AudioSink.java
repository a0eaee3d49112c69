package com.privitra;

import java.io.IOException;

/**
 * Takes the sound of one session in place of the browser (the audioStream option).
 */
public interface AudioSink {

	public void write(byte[] data) throws IOException;

	/** True once the sink takes no more data; the source then closes the stream. */
	public boolean isFinished();

	public void close() throws IOException;
}
