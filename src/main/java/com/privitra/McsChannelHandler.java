/*
 * Builds the client connection data and frames channel messages for an RdpConnection created from
 * the config. buildConnectData first sizes each optional block (channels, monitors, message
 * channel) and then writes a header whose two lengths depend on that total. Sending channel data
 * takes two steps: allocatePdu reserves header space and records its size, and sendPdu fills in
 * userId and the channel. Static helpers write and read BER tag-length fields, and the join
 * request/confirm pair throws RdpProtocolException on any mismatch.
 */
package com.privitra;

import java.io.IOException;
import java.util.UUID;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class McsChannelHandler {
	/**
	 * userId goes into every join request and PDU header but is never assigned in this class, so
	 * it must be set before sending.
	 */
	public RdpConnection transport = null;
	public int userId;
	public ChannelFactory channelFactory;
	public SecureLayer secureLayer = null;
	private RdpConfig config;
	/**
	 * Set by the latest allocatePdu and read by sendPdu, so each allocated PDU must be sent before
	 * another is allocated.
	 */
	private int headerSize;

	public McsChannelHandler(ChannelFactory channelFactory, RdpConfig c) {
		this.config = c;
		this.channelFactory = channelFactory;
		transport = new RdpConnection(c);
	}

	public final DataView buildConnectData() {
		// reallen counts every byte after the first length field. The fixed fields take 258, each
		// channel 12 plus 8 for the block (two channels give 32), each monitor 20 plus 12, and the
		// message-channel block 8. Another 14 covers the bytes up to the second length.
		int reallen = 246 + 12;
		int clientname_len = config.hostname != null ? config.hostname.length() : 0;
		int cv = channelFactory.getChannelCount();
		int cvlen = cv > 0 ? 8 + (cv * 12) : 0;
		reallen = reallen + cvlen;
		int monitorlen = 0;
		boolean earlyCap_monitor = config.serverCapability.supportEarlyCapability; 
		boolean enable_monitor = earlyCap_monitor && config.monitors != null ? true : false;
		if (enable_monitor) {
			monitorlen = 12 + (config.monitors.entries != null ? config.monitors.entries.length : 0) * 20;
		}
		reallen = reallen + monitorlen;
		boolean earlyCap_messageChannel = config.serverCapability.supportEarlyCapability;
		boolean enable_message_channel =
				earlyCap_messageChannel && channelFactory.getMessageChannel() != null ? true : false;
		if (enable_message_channel) {
			reallen += 8;
		}
		reallen += 14;
		// The extra 9 bytes are those written before and including the first length field
		// (2+2+1+2+2), which that length does not count.
		DataView hdr = new DataView(reallen + 9);
		hdr.setBigEndian16(5);
		hdr.setBigEndian16(20);
		hdr.setByte(124);
		hdr.setBigEndian16(1);
		int len_ber = 0x8000 | (reallen);
		hdr.setBigEndian16(len_ber);
		hdr.setBigEndian16(8);
		hdr.setBigEndian16(16);
		hdr.setByte(0);
		hdr.setLittleEndian16(0xc001);
		hdr.setByte(0);
		hdr.setLittleEndian32(0x61637544);

		// This second two-byte length has the top bit set and excludes the 14 bytes written since
		// the first length.
		len_ber = 0x8000 | reallen - 14;
		hdr.setBigEndian16(len_ber);
		hdr.setLittleEndian16(0xc001);
		hdr.setLittleEndian16(234);
		hdr.setLittleEndian16(4);
		hdr.setLittleEndian16(8);
		hdr.setLittleEndian16(config.width);
		hdr.setLittleEndian16(config.height);
		hdr.setLittleEndian16(0xca01);
		hdr.setLittleEndian16(0xaa03);
		hdr.setLittleEndian32((int) config.keylayout);
		int version = 9200;
		hdr.setLittleEndian32(version);
		// The name is upper-cased and cut to 15 characters, then padded to 16 characters (32
		// bytes); "pc1" writes 6 bytes and skips 26.
		String clientName = config.hostname.toUpperCase();
		int maxPadLength = 15;
		if (clientName.length() > maxPadLength) {
			clientName = clientName.substring(0, maxPadLength);
		}
		hdr.setUnicodeString(clientName);
		hdr.skipPosition((maxPadLength + 1 - clientName.length()) * 2);
		// This one layout value overrides keyboard type, subtype and function-key count, and the
		// change is written back into config.
		if (config.keylayout == 0xe0010411L) {
			config.keyboard_type = 7;
			config.keyboard_subtype = 2;
			config.keyboard_functionkeys = 12;
		}
		hdr.setLittleEndian32(config.keyboard_type);
		hdr.setLittleEndian32(config.keyboard_subtype);
		hdr.setLittleEndian32(config.keyboard_functionkeys);
		hdr.skipPosition(64);
		hdr.setLittleEndian16(0xCA01);
		hdr.setLittleEndian16(1);
		hdr.setLittleEndian32(0);
		// A 32-bit depth is sent as 24 with 15 in the next field, and also sets connection-type
		// bit 0x02. Other depths are sent as they are, with 7.
		hdr.setLittleEndian16(config.server_bpp == 32 ? 24 : config.server_bpp);
		hdr.setLittleEndian16(config.server_bpp == 32 ? 15 : 7);

		int connectionType =
				0x04 | 0x01 | 0x20;
		if (config.server_bpp == 32) {
			connectionType |= 0x02;
		}
		if (config.supportGFX) {
			connectionType |= 0x0100;
		}
		if (enable_monitor) {
			connectionType |= 0x040;
		}
		hdr.setLittleEndian16(connectionType);
		hdr.setUnicodeString(UUID.randomUUID().toString(), 31 * 2);
		hdr.setByte(0);
		hdr.setByte(0);
		
		int cct = config.connectType;
		// The RemoteFX codec flag forces the LAN connection type whatever config.connectType
		// holds.
		if ((config.bitmapCodecs & RdpConfig.CODEC_REMOTEFX) != 0) {
			cct = RdpConfig.CONNECTION_TYPE_LAN;
		}
		hdr.setByte(cct);
		hdr.setByte(0);
		hdr.setLittleEndian32(config.selectedProtocol);
		// Pixels are scaled and truncated: a width of 1920 gives 507.
		int widthMM = (int) (config.width * 0.26458);
		int heightMM = (int) (config.height * 0.26458);
		hdr.setLittleEndian32(widthMM);
		hdr.setLittleEndian32(heightMM);
		hdr.setLittleEndian16(0);
		int screenScalingFactor = 100;
		hdr.setLittleEndian32(screenScalingFactor);
		int deviceScalingFactor = 100;
		hdr.setLittleEndian32(deviceScalingFactor);

		hdr.setLittleEndian16(0xc004);
		hdr.setLittleEndian16(12);
		int flag = 0x15;
		// Bit 0x02 is set when the console is requested or the session id is positive; the session
		// id itself follows.
		if (config.useConsole) {
			flag |= 0x02;
		}
		if (config.sessionId > 0) {
			flag |= 0x02;
		}
		hdr.setLittleEndian32(flag);
		hdr.setLittleEndian32(config.sessionId);
		
		hdr.setLittleEndian16(0xc002);
		hdr.setLittleEndian16(12);
		
		flag = 0x00000001 | 0x00000002;
		if (config.fips)
			flag |= 0x00000010;
		hdr.setLittleEndian32(flag); // encryptionMethods
		hdr.setLittleEndian32(0); // extEncryptionMethods

		if (cv > 0) {
			hdr.setLittleEndian16(0xc003);
			hdr.setLittleEndian16(cvlen);
			hdr.setLittleEndian32(cv);

			// Each channel takes 12 bytes: an 8-byte name field and 32-bit flags, matching cvlen.
			for (int i = 0; i < channelFactory.getChannelCount(); i++) {
				hdr.setAscllString(channelFactory.channel(i).getName(), 8);
				hdr.setLittleEndian32(channelFactory.channel(i).getFlags());
			}
		}

		if (monitorlen > 0) {
			hdr.setLittleEndian16(0xc005);
			hdr.setLittleEndian16(monitorlen);
			hdr.skipPosition(4);		
			int[][] monitors = config.monitors.entries;
			int count = monitors.length;
			hdr.setLittleEndian32(count);
			// Each monitor is written as its first five ints, 20 bytes, matching the per-monitor
			// size in monitorlen.
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 5; j++) {
					hdr.setLittleEndian32(monitors[i][j]);
				}
			}
		}
		if (enable_message_channel) {
			hdr.setLittleEndian16(0xc006);
			hdr.setLittleEndian16(8);
			hdr.setLittleEndian32(0);
		}
		hdr.markEnd();
		return hdr;
	}

	public final DataView allocatePdu(int length) {
		// A payload over 127 bytes gets a 2-byte length, so the header is 8 bytes instead of 7.
		// The position is pushed at the header start so that sendPdu can return there.
		headerSize = length > 127 ? 8 : 7;
		DataView data = RdpConnection.newPacket(headerSize + length);
		data.pushPosition();
		data.skipPosition(headerSize);
		return data;
	}

	public final synchronized void sendPdu(DataView data, int channel) throws IOException {
		data.popPosition();
		// After popPosition the position is the header start, so this is the payload size; above
		// 121 the 0x8000 bit marks the long form.
		int length = data.getEnd() - data.getPosition() - headerSize;
		length = length > 121 ? length | 0x8000 : length;
		data.setByte(100);
		data.setBigEndian16(this.userId);
		data.setBigEndian16(channel);
		data.setByte(112);
		if (headerSize == 7) {
			data.setByte(length);
		} else {
			data.setBigEndian16(length);
		}
		transport.sendPacket(data);
	}

	private static void writeBerInteger(DataView data, int value) {
		int len = 1;
		// Values up to 255 take one content byte and larger ones two, so with tag and length an
		// integer takes 3 or 4 bytes.
		if (value > 255) {
			len = 2;
		}
		writeBerHeader(data, 2, len);
		if (value > 255) {
			data.setBigEndian16(value);
		} else {
			data.setByte(value);
		}
	}

	public static void writeBerHeader(DataView data, int tag, int length) {
		if (tag > 255) {
			data.setBigEndian16(tag);
		} else {
			data.setByte(tag);
		}
		// Lengths over 127 use the long form: 0x82 followed by two length bytes.
		if (length > 127) {
			data.setByte(0x80 | 0x02);
			data.setBigEndian16(length);
		} else {
			data.setByte(length);
		}
	}

	private static int berIntegerSize(int i) {
		return (i > 255 ? 2 : 1) + 2;
	}

	public static void writeDomainParameters(DataView data, int maxChannelIds, int maxUserIds, int maxTokenIds,
			int maxPduSize) {
		// The sequence length is the sum of the eight encoded integers; 34, 2, 0, 1, 0, 1, 65535,
		// 2 gives 3×7 + 4 = 25.
		int childSize = 0;
		childSize += berIntegerSize(maxChannelIds);
		childSize += berIntegerSize(maxUserIds);
		childSize += berIntegerSize(maxTokenIds);
		childSize += berIntegerSize(1);
		childSize += berIntegerSize(0);
		childSize += berIntegerSize(1);
		childSize += berIntegerSize(maxPduSize);
		childSize += berIntegerSize(2);
		writeBerHeader(data, 0x30, childSize);
		writeBerInteger(data, maxChannelIds);
		writeBerInteger(data, maxUserIds);
		writeBerInteger(data, maxTokenIds);
		writeBerInteger(data, 1);
		writeBerInteger(data, 0);
		writeBerInteger(data, 1);
		writeBerInteger(data, maxPduSize);
		writeBerInteger(data, 2);
	}

	public final void sendChannelJoinRequest(int n) throws IOException, RdpProtocolException {
		DataView data = RdpConnection.newPacket(5);
		// The packet is one byte holding 14 shifted left by 2, then the user id and the channel
		// id, 5 bytes in all.
		data.setByte((0 << 2) | (14 << 2));
		data.setBigEndian16(this.userId);
		data.setBigEndian16(n);
		data.markEnd();
		transport.sendPacket(data);
	}

	public final void receiveChannelJoinConfirm() throws IOException, RdpProtocolException, CryptoException {
		DataView data = this.transport.receiveData();
		int tag = data.getByte();
		// The top six bits must be 15 and the next byte 0. After 4 more bytes, bit 0x02 of the tag
		// adds 2 more, and the packet must end exactly there.
		if (tag >> 2 != 15) {
			throw new RdpProtocolException("Expected CJCF got" + tag);
		}
		int response = data.getByte();
		if (response != 0) {
			throw new RdpProtocolException("Expected CJRQ got " + response);
		}
		data.skipPosition(4);
		boolean mcsCi = (tag & 0x02) != 0;
		if (mcsCi) {
			data.skipPosition(2);
		}
		if (data.getPosition() != data.getEnd()) {
			throw new RdpProtocolException();
		}
	}

	public static int readExpectedTag(DataView data, int tag) throws RdpProtocolException {
		int gt;
		if (tag > 255) {
			gt = data.getBigEndian16();
		} else {
			gt = data.getByte();
		}
		if (gt != tag) {
			throw new RdpProtocolException("Unexpected tag got " + gt + " expected " + tag);
		}
		// The return value is the field length, not the tag; the bytes 0x82 0x01 0x2C give 300.
		int size = data.getByte();
		// long form: the low bits give the number of following length bytes
		if ((size & 0x80) != 0) {
			int count = size & ~0x80;
			size = 0;
			while (count-- != 0) {
				size = (size << 8) + data.getByte();
			}
		}
		return size;
	}
}
