package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Base class for smart-card device operations. It holds the registry context and a counter for
 * request ids.
 */
public abstract class CardHandlerBase implements DeviceOperations {
	
	protected DeviceRegistry context;

	@Override
	public final void setContext(DeviceRegistry service) {
			this.context = service;
	}
	
	/* next request-id */
	protected int requestCounter;

	protected CardHandlerBase() {
		// The first id handed out is 5, and each call to nextRequestId adds one.
		this.requestCounter = 5;	// starts at 5
		this.context = null;
	}

	protected final int nextRequestId() {
		return requestCounter++;
	}

	/**
	 * Builds the standard header in a 21-byte buffer with initFlags set to 0.
	 */
	protected static DataView createHeader(int deviceId, int lengthWhenOK, int lengthWhenERROR) {
		return createPacket(21, 0, deviceId, lengthWhenOK, lengthWhenERROR);
	}

	/**
	 * Writes two 16-bit marker values, then deviceId, the two lengths and initFlags as 32-bit
	 * values, all little-endian. That is 20 bytes in total, and inflate is the buffer size.
	 */
	protected static DataView createPacket(int inflate, int initFlags, int deviceId, int lengthWhenOK, int lengthWhenERROR) {
		DataView packet;
		(packet = new DataView(inflate)).setLittleEndian16(17522);
		packet.setLittleEndian16(18755);
		packet.setLittleEndian32(deviceId);
		packet.setLittleEndian32(lengthWhenOK);
		packet.setLittleEndian32(lengthWhenERROR);
		packet.setLittleEndian32(initFlags);
		return packet;
	}

}
