/*
 * Extends the RDP layer to decode incoming fast-path update packets and to send keyboard, unicode,
 * synchronize and mouse input as fast-path input packets. The constructor stores the instance in
 * the shared config. loadCapabilities sets the two flags that decide between fast-path and the
 * superclass. Incoming packets are decrypted when the security bits say so, then split by each
 * update's 16-bit little-endian size and passed to the data processor. Outgoing packets share one
 * layout: a header byte holding the event count and security bit, a total length byte, room for
 * the security header, then the event bytes.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Level;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class FastPathInputHandler extends RdpLayer {
	/**
	 * Copied from the server capability in loadCapabilities; when false, key and client events go
	 * to the superclass instead.
	 */
	private boolean fastPathInputEnabled;
	/**
	 * Copied from the server capability; sendUnicodeKey throws when false.
	 */
	private boolean unicodeEnabled;

	public FastPathInputHandler(ChannelFactory channelFactory, RdpConfig config) {
		super(channelFactory, config);
		config.rdp = this;
	}

	public final void processFastPathUpdates(DataView data, int flags)
			throws RdpProtocolException, CryptoException, IOException {
		int fpOutputUpdateSize;

		/* encrypted flag in the security bits */
		if (((flags & 0xC0) >> 6 & 2) != 0)
			secureLayer.decryptBuffer(data);
		// Handle each update PDU in FastPath packet
		while (data.getPosition() < data.getEnd()) {
			// The start of the update is kept so processFastPath receives the whole update,
			// including its header bytes.
			int fpPosition = data.getPosition();
			/* fragmentation value 2 carries an extra byte */
			if ((data.getByte() >> 6 & 3) == 2)
				data.getByte();
			fpOutputUpdateSize = data.getLittleEndian16();
			int fpNextPosition = data.getPosition() + fpOutputUpdateSize;
			// Example: position 10 after reading size 20 gives 30; if the packet ends at 25, the
			// update is rejected instead of being read past the end.
			if (fpNextPosition > data.getEnd())
				throw new RdpProtocolException("Fast-path update length exceeds packet length");
			dataProcessor.processFastPath(data, fpPosition, fpNextPosition - fpPosition);
			// The position is set explicitly, so the loop advances by the declared size however
			// much processFastPath consumed.
			data.setPosition(fpNextPosition);
		}
	}

	/**
	 * The base length of 4 covers the header byte, the length byte, the event flags and the
	 * scancode. A security header adds 8 bytes and the 0x80 header bit, plus 7 more when its
	 * length is 16, so 4+8+7 gives 19.
	 */
	private final void sendKeyEvent(int flags, int scancode) throws RdpProtocolException, IOException, CryptoException {
		int headerLen = 4;
		// 4 is one event shifted left by two, matching 28 for seven events in the synchronize
		// packet.
		int headerByte = 4;
		int securityLen;
        
		if ((securityLen = secureLayer.getIOSecrityHeaderLen()) > 0) {
			headerLen += 8;
			headerByte |= 0x80;
			if (securityLen == 16)
				headerLen += 7;
		}

		// Any non-zero flag collapses to 1, the same value the synchronize packet uses for key
		// releases.
		flags = (flags == 0 ? 0 : 1);
        /* 0x80 marks an extended scancode */
        if ((scancode & 0x80) != 0) {
            scancode &= ~0x80;
            // Extended scancode 69 is preceded by an event with flags 4 plus the release bit and
            // scancode 29; any other extended code gets flag 2 instead.
            if (scancode == 69) {
                //first send E1+1d key press
                sendInputPacket (headerByte, headerLen, securityLen, 4 | flags, 29);
            } else flags |= 2;                
        }
        sendInputPacket (headerByte, headerLen, securityLen, flags, scancode); 
	}

    /**
     * Writes one single-event packet of headerLen bytes, leaving securityLen bytes unwritten
     * between the length byte and the event.
     */
    private final void sendInputPacket (int headerByte, int headerLen, int securityLen, int flags, int scancode) throws RdpProtocolException, IOException, CryptoException {
        DataView view;
        
        /* Core fast-path input header */
        view = new DataView(headerLen);
        view.setByte(headerByte);
        /* fast path input length */
        view.setByte(headerLen);
        /* padding if security header present */
        view.skipPosition(securityLen);

        /* Fast path input data */
        /* One event (1 byte) */
        view.setByte(flags);
        view.setByte(scancode);
		view.markEnd();

        secureLayer.sendFastPathInput (view);
    }

	/**
	 * Sends two packets for one character: key down (event byte 128), then release (129), each
	 * with the code as 16-bit little-endian. The base length of 5 is two header bytes, the event
	 * byte and two code bytes.
	 */
	public final void sendUnicodeKey(int unicode) throws RdpProtocolException, IOException, CryptoException {
		if (unicodeEnabled) {
			int headerLen = 5;
			int headerByte = 4;
			int securityLen;

			if ((securityLen = secureLayer.getIOSecrityHeaderLen()) > 0) {
				headerLen += 8;
				headerByte |= 0x80;
				if (securityLen == 16)
					headerLen += 7;
			}

			DataView data = new DataView(headerLen);
			data.setByte(headerByte);
			data.setByte(headerLen);
			data.skipPosition(securityLen);

			/* unicode key down */
			data.setByte(128);
			data.setLittleEndian16(unicode);
			data.markEnd();
			secureLayer.sendFastPathInput(data);

			// A new view is built for the release, so the down packet is not rewritten.
			data = new DataView(headerLen);
			data.setByte(headerByte);
			data.setByte(headerLen);
			data.skipPosition(securityLen);

			/* unicode key release */
			data.setByte(129);
			data.setLittleEndian16(unicode);
			data.markEnd();
			secureLayer.sendFastPathInput(data);
		} else
			throw new RdpProtocolException("Unicode is not supported");
	}

	@Override
	public final void sendClientEvent(int type, int param1, int param2, int param3) {
		// Only types 0, 4 and 32769 produce output on the fast path; other types send nothing, and
		// any exception is swallowed.
		if (fastPathInputEnabled) {
			try {
				switch (type) {
				/* synchronize toggle keys and release modifiers */
				case 0:
					// 15 = header byte + length byte + sync byte + six two-byte key events.
					int headerLen = 15;
					int headerByte = 28; //seven events in the header
					int securityLen;
	
					if ((securityLen = secureLayer.getIOSecrityHeaderLen()) > 0) {
						headerLen += 8;
						headerByte |= 0x80;
						if (securityLen == 16)
							headerLen += 7;
					}
					DataView view = new DataView(headerLen);
					/* Core fast-path input header */
					view.setByte(headerByte);
					/* fast path input length */
					view.setByte(headerLen);
					/* padding if security header present */
					view.skipPosition(securityLen);
	
					/* Fast path input data */
					/* sync event with the toggle flags, then six key releases (flags, scancode) */
					view.setByte(0x60|param2);
					// Flag 1 releases scancodes 42, 54, 29 and 56; flag 3 also sets the extended
					// bit for the second 29 and 56.
					view.setByte(1);
					view.setByte(42);
					view.setByte(1);
					view.setByte(54);
					view.setByte(1);
					view.setByte(29);
					view.setByte(3);
					view.setByte(29);
					view.setByte(1);
					view.setByte(56);
					view.setByte(3);
					view.setByte(56);
					view.markEnd();
					secureLayer.sendFastPathInput (view);
					break;
				// param1 is passed as the key flags and param2 as the scancode.
				case 4:
					sendKeyEvent(param1, param2);
					break;
				case 32769:
					// Mouse packet: 9 bytes = two header bytes, event byte 32 and three 16-bit
					// values.
					if (secureLayer != null) {
						headerLen = 9;
						headerByte = 4;
	
						if ((securityLen = secureLayer.getIOSecrityHeaderLen()) > 0) {
							// Here the length is securityLen + 9 rather than a fixed +8; for
							// example, securityLen 8 gives 17.
							headerLen = securityLen + 9;
							headerByte |= 0x80;
							if (securityLen == 16)
								headerLen += 7;
						}
						view = new DataView(headerLen);
						/* Core fast-path input header */
						view.setByte(headerByte);
						/* fast path input length */
						view.setByte(headerLen);
						/* padding if security header present */
						view.skipPosition(securityLen);
	
						/* Fast path input data */
						/* mouse event */
						view.setByte(32);
						view.setLittleEndian16(param1);
						view.setLittleEndian16(param2);
						view.setLittleEndian16(param3);
						view.markEnd();
						secureLayer.sendFastPathInput(view);
					}
					break;
				};
			} catch (Exception ex) { }
		} else super.sendClientEvent(type, param1, param2, param3);
	}

	@Override
	public final void onKeyEvent(int flags, int scancode) {
		if (log.isLoggable(Level.FINEST)) log.finest("scancode:"+scancode+" flags:"+flags);
		// Send failures on the fast path are swallowed; otherwise the superclass handles the key.
		if (fastPathInputEnabled) {
			try {
				sendKeyEvent(flags, scancode);
			} catch (Exception e) {
			}
		} else super.onKeyEvent(flags, scancode);
	}		

	@Override
	protected final void loadCapabilities()
			throws RdpProtocolException, IOException, CryptoException {
		// Runs before the flags are copied from config.serverCapability.
		super.loadCapabilities();
		fastPathInputEnabled = config.serverCapability.fastPathInput;
		unicodeEnabled = config.serverCapability.unicodeInput;
	}
}
