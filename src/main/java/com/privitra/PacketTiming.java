package com.privitra;

/**
 * Timing of one rdpsnd wave block: its block number, the server time stamp, the local time it
 * arrived and the format tag it is coded in.
 */
public final class PacketTiming {

	public int blockNo;
	public int timeStamp;
	public long time;
	public int formatTag;

	public PacketTiming(int blockNo, int timeStamp, long time) {
		this.blockNo = blockNo;
		this.timeStamp = timeStamp;
		this.time = time;
	}
}
