package com.privitra;

/**
 * A smart-card device (RDPDR_DTYP_SMARTCARD, DOS name "SCARD") whose operations a subclass hands
 * out. It carries no device data beyond its DOS name.
 */
public abstract class SmartCardDeviceBase extends RedirectedDevice {

	protected SmartCardDeviceBase() {
		deviceType = RDPDR_DTYP_SMARTCARD;
		dosName = "SCARD";
	}

	@Override
	public byte[] getDeviceData() {
		return null;
	}

	@Override
	public int getDeviceDataLength() {
		return 0;
	}

}
