package com.privitra.gateway.connection;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * A server's RDP settings from the server list; a field left null is not set.
 */
public class RdpOption {
	public Integer port;
	public String username;
	public String password;
	public String domain;
	public Long keyboard;
	public Boolean console;
	public Boolean legacyMode;
	public Integer width;
	public Integer height;
	public Integer color;
	public Integer connectType;
	public Integer playSound;
	public Integer soundPref;
	public String directory;
	public String remoteWorkDir;
	public String command;
	public String remoteProgram;
	public String remoteArgs;
	public Integer performanceflags;
	public Boolean mapClipboard;
	public String shareClipboardId;
	public Boolean copyToLocal;
	public Boolean copyToRemote;
	public Boolean mapPrinter;
	public Boolean mapDisk;
	public DeviceInfo[] disks;
	public Boolean shadowing;
	public String vmid;
	public Boolean remotefx;
	public Integer credSSP;
	public Integer sessionRecord;
	public Boolean audioRecord;
	public Boolean decompressingRDP61;
	public Boolean mapSmartCard;
	public Boolean passwordIsPin;
	public Integer minWidth;
	public Integer minHeight;
	public String gatewayAddr;
	public Integer portCheckTimes;
	public Integer portCheckInterval;

	/**
	 * Copies the set fields into the session config, as RdpParameter.toConfig does with request
	 * parameters. When the signed-in user's own credentials are passed on (transferCredential),
	 * the server's stored credentials are left out so the user's apply.
	 */
	public void assignConfig(RdpConfig config, boolean transferCredential) {
		if (port != null) config.port = port;
		if (!transferCredential) {
			if (notEmpty(username)) config.username = username;
			if (notEmpty(password)) config.password = password;
			if (domain != null) config.domain = domain;
		}
		if (keyboard != null) config.keylayout = keyboard;
		if (console != null) config.useConsole = console;
		if (legacyMode != null) config.legacyMode = legacyMode;
		if (width != null) config.width = width;
		if (height != null) config.height = height;
		if (color != null) config.server_bpp = color;
		if (connectType != null) config.connectType = connectType;
		if (playSound != null) config.playSound = playSound;
		if (soundPref != null) config.soundPref = soundPref;
		if (directory != null) config.directory = directory;
		if (remoteWorkDir != null) config.remoteWorkDir = remoteWorkDir;
		if (remoteProgram != null) {
			config.remoteProgram = config.command = remoteProgram;
			config.isRail = true;
		}
		if (command != null) config.command = command;
		if (remoteArgs != null) config.remoteArgs = remoteArgs;
		if (performanceflags != null) config.performanceflags = performanceflags;
		if (mapClipboard != null) config.mapClipboard = mapClipboard;
		if (shareClipboardId != null) config.shareClipboardId = shareClipboardId;
		if (copyToLocal != null) config.copyToLocal = copyToLocal;
		if (copyToRemote != null) config.copyToRemote = copyToRemote;
		if (mapPrinter != null) config.mapPrinter = mapPrinter;
		if (mapDisk != null) config.mapDisk = mapDisk;
		if (disks != null) config.devices = disks;
		if (shadowing != null) config.shadowing = shadowing;
		if (vmid != null) config.vmid = vmid;
		if (remotefx != null) config.bitmapCodecs = remotefx ? RdpConfig.CODEC_ALL : 0;
		if (credSSP != null) config.useCredSSP = credSSP;
		if (sessionRecord != null) config.sessionRecord = sessionRecord;
		if (audioRecord != null) config.audioRecord = audioRecord;
		if (decompressingRDP61 != null) config.decompressingRDP61 = decompressingRDP61;
		if (mapSmartCard != null) config.mapSmartCard = mapSmartCard;
		if (passwordIsPin != null) config.passwordIsPin = passwordIsPin;
		if (minWidth != null) config.minWidth = minWidth;
		if (minHeight != null) config.minHeight = minHeight;
		if (gatewayAddr != null) config.gatewayAddr = gatewayAddr;
		if (portCheckTimes != null) config.portCheckTimes = portCheckTimes;
		if (portCheckInterval != null) config.portCheckInterval = portCheckInterval;
	}

	static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}
}
