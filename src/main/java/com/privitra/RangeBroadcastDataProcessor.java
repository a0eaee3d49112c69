package com.privitra;

import com.privitra.websocket.OutputInterface;

/**
 * Broadcasts VNC messages, which already carry their 16-bit type; the recording keeps the message
 * under type 48, as the player sends VNC frames whole.
 */
public class RangeBroadcastDataProcessor extends BroadcastDataProcessor {

	public RangeBroadcastDataProcessor(OutputInterface out, boolean isText) {
		super(out, isText);
	}

	@Override
	protected void record(byte[] data, int offset, int length) {
		super.record(data, offset + 2, length - 2);
	}
}
