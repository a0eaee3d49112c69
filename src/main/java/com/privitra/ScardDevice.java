/*
 * A smart-card type device under the DOS name "SCARD" that sends no extra device data. Its
 * operations go to a SmartCardHandler created with each instance.
 */
package com.privitra;

public class ScardDevice extends RedirectedDevice {


	private transient DeviceOperations operationInstance;

	public ScardDevice() {
		operationInstance = new SmartCardHandler();
		deviceType = RDPDR_DTYP_SMARTCARD;
		dosName = "SCARD";
	}


	@Override
	public byte[] getDeviceData() {
		return null; //it has only the SCARD: dosname
	}

	@Override
	public int getDeviceDataLength() {
		return 0;
	}

	@Override
	public DeviceOperations getOperationInstance() {
		return this.operationInstance;
	}


}
