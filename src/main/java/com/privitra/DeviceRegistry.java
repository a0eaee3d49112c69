package com.privitra;

import java.util.ArrayList;

import net.renvatec.mcs.DeviceInfo;

public final class DeviceRegistry {
	private int nextDeviceId = 0;
	public PrintJobListener settings;
	public String username;
	ArrayList<RedirectedDevice> devices = new ArrayList<RedirectedDevice>();
	String host;
	
	
    /**
     * Creates a new registry for the given host and user.
     */
    public DeviceRegistry(String host, String username) {
    	this.host = host;;
    	if (host == null) this.host = "localhost";
    	this.username = username;
    }

	public final RedirectedDevice[] getRedirectableDevices() {
		ArrayList<RedirectedDevice> fws = new ArrayList<RedirectedDevice>();
		for (RedirectedDevice rd : devices) {
			if (rd instanceof DeviceInfo) {
				DeviceInfo fw = (DeviceInfo) rd;
				if (fw.redirectable()) {
					fws.add(rd);
				}
			} else {
				fws.add(rd);
			}

		}
		
		RedirectedDevice[] result = new RedirectedDevice[fws.size()]; 
		return fws.toArray(result);
	}

    public final void addDevice(RedirectedDevice rd) {
    	rd.deviceId = nextDeviceId++;
    	rd.getOperationInstance().setContext(this);
    	devices.add(rd);

    	int prnCount = 2;
    	// Assign names to printers.
		for (RedirectedDevice r : devices) {
			if (r.deviceType == 4) {
				r.dosName = "PRN" + prnCount++;
			}
		}
    }

	public final RedirectedDevice getDeviceById(int deviceId) {
		for (int loop = 0, c = devices.size(); loop < c; loop++) {
			if (devices.get(loop).deviceId == deviceId) {
				return devices.get(loop);
			}
		}
		return null;
	}

}
