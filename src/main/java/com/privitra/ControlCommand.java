package com.privitra;

/**
 * The attributes of one RCCOMMAND element on the remote assistance "71" channel; a null field is
 * left out when the command is written.
 */
public class ControlCommand {

	public String name;
	public String fileName;
	public String fileSize;
	public String channelId;
	public String internalData;
	public String voipVer;
	public String voipGoKey;
	public String voipIpList;
	public String property;
	public String expertIpData;
	public String value;

	public ControlCommand() {
	}

	public ControlCommand(String name) {
		this.name = name;
	}
}
