/*
 * Holds the devices offered for redirection and gives each a sequential id and this registry as
 * its context. The host name and output directory are shared with the channel and the devices.
 * Lookups scan the list in insertion order.
 */
package com.privitra;

import java.util.ArrayList;

import net.renvatec.mcs.DeviceInfo;

public final class DeviceRegistry {
	private int nextDeviceId = 0;
	public PrintJobListener printJobListener;
	public String outputDir;
	ArrayList<RedirectedDevice> devices = new ArrayList<RedirectedDevice>();
	String host;
	
	
    /**
     * Creates a new registry for the given host; printers write their jobs to outputDir.
     */
    public DeviceRegistry(String host, String outputDir) {
    	this.host = host;;
    	if (host == null) this.host = "localhost";
    	this.outputDir = outputDir;
    }

	public final RedirectedDevice[] getRedirectableDevices() {
		ArrayList<RedirectedDevice> redirectable = new ArrayList<RedirectedDevice>();
		for (RedirectedDevice rd : devices) {
			// DeviceInfo entries are offered only when redirectable() is true; any other device is
			// always offered.
			if (rd instanceof DeviceInfo) {
				DeviceInfo drive = (DeviceInfo) rd;
				if (drive.redirectable()) {
					redirectable.add(rd);
				}
			} else {
				redirectable.add(rd);
			}

		}
		
		RedirectedDevice[] result = new RedirectedDevice[redirectable.size()]; 
		return redirectable.toArray(result);
	}

    public final void addDevice(RedirectedDevice rd) {
    	// Ids start at 0 and grow by one per call.
    	rd.deviceId = nextDeviceId++;
    	rd.getOperationInstance().setContext(this);
    	devices.add(rd);

    	// Every add renames all printers in list order starting at PRN2, so the first printer is
    	// always PRN2.
    	int prnCount = 2;
    	// Assign names to printers.
		for (RedirectedDevice r : devices) {
			if (r.deviceType == RedirectedDevice.RDPDR_DTYP_PRINT) {
				r.dosName = "PRN" + prnCount++;
			}
		}
    }

	/**
	 * Returns the first device with that id, or null.
	 */
	public final RedirectedDevice getDeviceById(int deviceId) {
		for (int loop = 0, c = devices.size(); loop < c; loop++) {
			if (devices.get(loop).deviceId == deviceId) {
				return devices.get(loop);
			}
		}
		return null;
	}

}
