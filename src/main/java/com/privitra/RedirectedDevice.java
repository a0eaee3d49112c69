package com.privitra;

/**
 * Base class for a device redirected over RDPDR. deviceType is expected to hold one of the
 * RDPDR_DTYP_ values.
 */
public abstract class RedirectedDevice {
	
	public transient int deviceType;
	
	/*
	 * Device types supported by the RDPDR channel
	 */

	/**
	 * A printer.
	 */
	public static final int RDPDR_DTYP_PRINT = 0x00000004;

	/**
	 * A disk drive.
	 */
	public static final int RDPDR_DTYP_FILESYSTEM = 0x00000008;

	/**
	 * Smart card access.
	 */
	public static final int RDPDR_DTYP_SMARTCARD = 0x00000020;

	/**
	 * deviceId and deviceType are transient, so serialization does not keep them.
	 */
	public transient int deviceId;
	public String dosName;

	/* the write delay */
	public int writeDelay;
	
	/*
	 * Required methods
	 */
	
	public abstract byte[] getDeviceData();

	public abstract int getDeviceDataLength();
	
	public abstract DeviceOperations getOperationInstance();

	// device-id counter
	protected static int _id = 0;
	
}
