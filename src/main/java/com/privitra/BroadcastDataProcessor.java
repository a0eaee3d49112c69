package com.privitra;

import com.privitra.tools.Base64;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;

import java.io.IOException;

/**
 * Sends the server's data to the browser, to the recorder and to the joined viewers.
 */
public class BroadcastDataProcessor extends DataProcessor {

	public BroadcastDataProcessor(OutputInterface out, boolean isText) {
		super(out, isText);
	}

	@Override
	public void onReset(int width, int height, int bpp, int sessionId, boolean isRail) throws IOException {
	}

	/**
	 * Text outputs get the data in Base64. A viewer that fails is dropped.
	 */
	public void broadcast(byte[] data, int offset, int length) throws IOException {
		if (out != null) {
			if (isText) out.send(Base64.encode(data, offset, length));
			else out.send(data, offset, length);
		}
		if (level > 0 && record != null) record(data, offset, length);
		if (children != null) {
			for (int i = children.size() - 1; i >= 0; i--) {
				try {
					((BroadcastDataProcessor) children.get(i)).broadcast(data, offset, length);
				} catch (IndexOutOfBoundsException e) {
				} catch (Throwable e) {
					removeChild(children.get(i));
				}
			}
		}
	}

	protected void record(byte[] data, int offset, int length) {
		record.add(new RecordEntry(48, data, offset, length));
	}
}
