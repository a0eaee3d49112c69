/*
 * Sends every incoming message on the CSDROID channel back out, with a fixed five-byte tag
 * appended; open and close do nothing.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

final public class CsDroidChannel extends AbstractChannel {
	private static final byte[] rdpTag = new byte[] { 45, 82, 68, 80, 0 };

	@Override
	final public String getName() {
		return "CSDROID";
	}

	@Override
	final public int getFlags() {
		return 0xC0200000;
	}

	@Override
	final public void process(DataView s) throws RdpProtocolException,
			IOException, CryptoException, InterruptedException {
		// The payload is the unread rest of the view, decoded and re-encoded with the platform
		// default charset, so the reply buffer is its byte length plus 5 for the tag.
		int messageSize = s.getEnd() - s.getPosition();
		String result = new String(s.getBytes(messageSize));
		byte[] send = (result).getBytes();
		DataView sout = new DataView(send.length + 5);
		sout.setBytes(send);
		sout.setBytes(rdpTag);
		sout.markEnd();
		sendData(sout);
	}

	@Override
	final public void open() {
	}

	@Override
	final public void close() {
	}

}
