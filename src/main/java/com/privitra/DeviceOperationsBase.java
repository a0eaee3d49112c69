package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Base class for the operations of the drive, printer and smart card. It holds the registry
 * context and a counter for file ids.
 */
public abstract class DeviceOperationsBase implements DeviceOperations {
	
	protected DeviceRegistry context;

	@Override
	public final void setContext(DeviceRegistry registry) {
			this.context = registry;
	}
	
	/* next file id */
	protected int fileIdCounter;

	protected DeviceOperationsBase() {
		// The first id handed out is 5, and each call to nextFileId adds one.
		this.fileIdCounter = 5;	// starts at 5
		this.context = null;
	}

	protected final int nextFileId() {
		return fileIdCounter++;
	}

	/**
	 * Builds the standard header in a 21-byte buffer with outputLength set to 0.
	 */
	protected static DataView createHeader(int deviceId, int completionId, int ioStatus) {
		return createPacket(21, 0, deviceId, completionId, ioStatus);
	}

	/**
	 * Writes two 16-bit marker values, then deviceId, completionId, ioStatus and outputLength as
	 * 32-bit values, all little-endian. That is 20 bytes in total, and size is the buffer size.
	 */
	protected static DataView createPacket(int size, int outputLength, int deviceId, int completionId, int ioStatus) {
		DataView packet = new DataView(size);
		packet.setLittleEndian16(17522);
		packet.setLittleEndian16(18755);
		packet.setLittleEndian32(deviceId);
		packet.setLittleEndian32(completionId);
		packet.setLittleEndian32(ioStatus);
		packet.setLittleEndian32(outputLength);
		return packet;
	}

}
