package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Redirected printer with device type 4 and the DOS name "PRN2".
 */
public final class FileHandle extends RedirectedDevice
{
	String printerName;
	String driverName;
	boolean isDefault;
	private String portName;

	private int flags = 0;
	
	private transient DeviceOperations operation;
	
	public FileHandle(String printerName, String driverName, boolean isDefault, String portName)
	{
		this.deviceType = 4;
		this.dosName = "PRN2";
		
		this.printerName = printerName;
		this.driverName = driverName;
		// The isDefault argument only sets bit 0x02 in flags, and the field stays false.
		this.isDefault = false;
		this.portName = portName;
		
		this.operation = new PrinterDevice(this.portName);
		
		if (isDefault)
		{
			flags |= 2;
		}
	}
	
	@Override
	public byte[] getDeviceData()
	{
		// Layout: flags, 8 skipped bytes, the printer name length, the driver name length, a zero,
		// and then both names as NUL-terminated UTF-16.
		DataView dataView = new DataView(this.getDeviceDataLength());
		dataView.setLittleEndian32(flags);
		dataView.skipPosition(8);
		// Lengths are in bytes and include the terminator, so "HP" gives 6.
		dataView.setLittleEndian32((printerName.length() + 1) << 1);
		dataView.setLittleEndian32((driverName.length() + 1) << 1);
		dataView.setLittleEndian32(0);

		dataView.setUnicodeString(printerName+'\0');
		dataView.setUnicodeString(driverName+'\0');
		
		return dataView.getData();
	}

	@Override
	public int getDeviceDataLength()
	{
		// Equals the 24-byte fixed part plus both names. For example, "HP" and "Drv" give 24 + 6 +
		// 8 = 38.
		return 24 + ((printerName.length() + 1) << 1) + ((driverName.length() + 1) << 1);
	}

	@Override
	public DeviceOperations getOperationInstance()
	{
		return operation;
	}

}
