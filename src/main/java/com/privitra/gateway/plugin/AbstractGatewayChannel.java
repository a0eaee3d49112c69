/*
 * Base for named gateway channels that frame outgoing payloads for a client output. sendData wraps
 * the unread part of a packet in a frame carrying message id 28 and the channel's name. It sends
 * the frame as binary, or as text when the output lacks binary support. setOutput must be called
 * before any send.
 */
package com.privitra.gateway.plugin;

import com.privitra.GatewayChannelInterface;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.tools.Base64;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;

import net.renvatec.utils.DataView;

public abstract class AbstractGatewayChannel implements
		GatewayChannelInterface {
	
	private OutputInterface out;
	private SessionInformation sessionInfo;
	
	public AbstractGatewayChannel() {
	}

	public SessionInformation getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(SessionInformation sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public abstract String getName();

	public abstract int getFlags();

	public abstract void process(DataView packet);

	public final void setOutput(OutputInterface out) {
		this.out=out;
	}

	public abstract void open();

	public abstract void close();

	public void sendData(DataView packet) throws IOException {
		int start=packet.getPosition();
		int end=packet.getEnd();
		// A packet with nothing left to read is sent again in full, from its start.
		if (start>=end) start=packet.getStart();
		int len=end - start;
		// Frame layout is a 2-byte id, an 8-byte name and the payload: start 4 and end 20 give len
		// 16 and size 26.
		int size=len+2 + 8;
		DataView sendData=new DataView(size);
		sendData.setLittleEndian16(28);
		sendData.setAscllString(getName(),8);
		sendData.copyFromByteArray(packet.getData(), start, 2+8, len);
		
		if (out.supportBinary()) {
			out.send(sendData.getData(),0,size);
		} else {			
			// The text form is the id in hex ("1c") followed by Base64 of every byte after the
			// 2-byte id.
			String msgid=Integer.toString(28,16);
			String s=Base64.encode(sendData.getData(), 2, size-2);
			out.send(msgid + s);
		}
	}

}
