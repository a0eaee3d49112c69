package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Redirected printer with device type 4 and the DOS name "PRN2".
 */
public final class RedirectedPrinter extends RedirectedDevice
{
	String driverName;
	String printerName;
	boolean isDefault;
	private String outputDir;

	private int flags = 0;
	
	private transient DeviceOperations operation;
	
	public RedirectedPrinter(String driverName, String printerName, boolean isDefault, String outputDir)
	{
		this.deviceType = RDPDR_DTYP_PRINT;
		this.dosName = "PRN2";
		
		this.driverName = driverName;
		this.printerName = printerName;
		// The isDefault argument only sets bit 0x02 in flags, and the field stays false.
		this.isDefault = false;
		this.outputDir = outputDir;
		
		this.operation = new PrinterDevice(this.outputDir);
		
		if (isDefault)
		{
			flags |= 2;
		}
	}
	
	@Override
	public byte[] getDeviceData()
	{
		// Layout: flags, 8 skipped bytes, the driver name length, the printer name length, a zero,
		// and then both names as NUL-terminated UTF-16.
		DataView dataView = new DataView(this.getDeviceDataLength());
		dataView.setLittleEndian32(flags);
		dataView.skipPosition(8);
		// Lengths are in bytes and include the terminator, so "HP" gives 6.
		dataView.setLittleEndian32((driverName.length() + 1) << 1);
		dataView.setLittleEndian32((printerName.length() + 1) << 1);
		dataView.setLittleEndian32(0);

		dataView.setUnicodeString(driverName+'\0');
		dataView.setUnicodeString(printerName+'\0');
		
		return dataView.getData();
	}

	@Override
	public int getDeviceDataLength()
	{
		// Equals the 24-byte fixed part plus both names. For example, driver "Drv" and printer "HP" give
		// 24 + 8 + 6 = 38.
		return 24 + ((driverName.length() + 1) << 1) + ((printerName.length() + 1) << 1);
	}

	@Override
	public DeviceOperations getOperationInstance()
	{
		return operation;
	}

}
