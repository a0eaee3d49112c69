/*
 * Runs the sound channel as a message state machine. The server's format list (message 7) is
 * filtered through isFormatSupported and the kept formats are sent back. Later wave messages pick
 * one of them by index and hand the samples to playData. A wave comes either in one message (13)
 * or as a header message (2) whose samples arrive in the next message; waitingForData, the stored
 * header, sequence, flags and time carry state between the two calls. Subclasses supply format
 * support, playback, the training reply and volume.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class RdpSoundChannel extends AbstractChannel
{
	/**
	 * Only the formats this client accepted, in server order; wave messages index into it, so
	 * message 7 must come before any wave message.
	 */
	private WaveFormat[] formats;
	private int formatIndex = -1;
	private byte[] header = new byte[4];
	private int version;
	private boolean waitingForData = false;
	private int dataLength;
	private int flags;
	private int sequence;
	private long startTime;


	public abstract boolean isFormatSupported(WaveFormat wf);
	public abstract void playData(WaveFormat wf, PacketTiming timing, byte[] data, int index, int len) throws IOException, CryptoException;
	public abstract void sendTrainingResponse() throws IOException;
	public abstract void setVolume(int left, int right) throws IOException;

	@Override
	public int getFlags()
	{
		return 0xC0000000;
	}

	@Override
	public String getName()
	{
		return "rdpsnd";
	}

	@Override
	public void process(DataView s) throws IOException,
			InterruptedException, CryptoException {
		// Second half of a split wave: the stored 4 bytes are written over the start of this
		// message, and dataLength from message 2 minus its 8 header bytes is played, so dataLength
		// 1032 plays 1024 bytes.
		if (waitingForData) {
			/* This message holds the data of the last wave message; its first four bytes get the stored header */
			s.copyFromByteArray(header, 0, s.getPosition(), 4);
			waitingForData = false;
			int length = dataLength - 8; // 2 for msg_type, 2 for bodysize, 4 for ts.
			playData(formats[formatIndex], new PacketTiming(
					flags, sequence, startTime), s.getData(), s.getPosition(), length);
			return;
		}

		int msg = s.getByte();
		/* Skip padding */
		s.skipPosition(1);
		/* Size of data after the header */
		dataLength = s.getLittleEndian16();

		switch (msg) {

		case 1:
			sendTrainingResponse();
			break;
		case 7:
			int volume = 0xFFFFFFFF;
			/* Skip the fixed fields in front of the format count */
			s.skipPosition(14);
			int reportedFormatCount = s.getLittleEndian16();
			s.getByte();
			version = s.getLittleEndian16();
			s.skipPosition(1);

			int remoteFormatCount = 0;
			java.util.ArrayList<WaveFormat> supportedFormats = new java.util.ArrayList<WaveFormat>();

			for (int i = 0; i < reportedFormatCount; i++) {
				WaveFormat wf = new WaveFormat();
				wf.formatTag = s.getLittleEndian16();
				wf.channels = s.getLittleEndian16();
				wf.samplesPerSec = s.getLittleEndian32();
				wf.avgBytesPerSec = s.getLittleEndian32();
				wf.blockAlign = s.getLittleEndian16();
				wf.bitsPerSample = s.getLittleEndian16();
				wf.dataLength = s.getLittleEndian16();
				if (wf.dataLength > 0) {
					wf.data = new byte[wf.dataLength];
					s.copyToByteArray(wf.data, 0, s.getPosition(), wf.dataLength);
					s.skipPosition(wf.dataLength);
				}
				// Each format's bytes are consumed even when it is rejected, so the next format is
				// read from the right place.
				if (isFormatSupported(wf)) {
					remoteFormatCount++;
					supportedFormats.add(wf);
				}
			}
			formats = new WaveFormat[remoteFormatCount];
			supportedFormats.toArray(formats);

			DataView sout;
			/* Calculate reply length*/
			int replyLength = 20; // fixed part of the reply
			// Each kept format adds 18 bytes plus its extra data, so two formats without extra
			// data give 20 + 36 = 56, plus the 4-byte message header in the buffer.
			for (int i = 0; i < remoteFormatCount; i++) {
				replyLength += 18 + formats[i].dataLength;
			}
			sout = new DataView(replyLength + 4);
			sout.setByte(7);
			sout.setByte(0x02);
			sout.setLittleEndian16(replyLength);
			sout.setLittleEndian32(3);
			sout.setLittleEndian32(volume);
			sout.setLittleEndian32(0);
			sout.setLittleEndian16(0); // 'UDPPort'
			sout.setLittleEndian16(remoteFormatCount);
			sout.skipPosition(1); // bLastBlockConfirmed
			sout.setLittleEndian16(version);
			sout.setByte(0x7c);

			for (int i = 0; i != remoteFormatCount; i++)
				WaveFormat.writeHeader(sout, formats[i]);

			sout.markEnd();
			sendData(sout);

			// For a version above 5, an extra 8-byte message of type 12 follows the format reply.
			if (version > 5) {
				sout = new DataView(8);
				sout.setByte(12);
				sout.skipPosition(1);
				sout.setLittleEndian16(4);
				sout.setLittleEndian16(0);
				sout.setLittleEndian16(0); /* reserved */
				sout.markEnd();
				sendData(sout);
			}

			break;
		case 4:
			break;
		case 13:
			// Single-message wave: the samples are the rest of this message after 8 more bytes.
			sequence = s.getLittleEndian16();
			startTime = System.currentTimeMillis();
			formatIndex = s.getLittleEndian16();
			flags = s.getByte();
			s.skipPosition(7);
			int index = s.getPosition();
			int len = s.getEnd() - index;
			playData(formats[formatIndex], new PacketTiming(flags, sequence, startTime), s.getData(), index, len);
			break;
		case 3:
			// Masking keeps each channel's volume within 0 to 65535.
			int left = s.getLittleEndian16() & 0xffff;
			int right = s.getLittleEndian16() & 0xffff;
			setVolume(left, right);
			break;
		case 2:
			
			/* Store wave information */
			sequence = s.getLittleEndian16();
			startTime = System.currentTimeMillis();
			formatIndex = s.getLittleEndian16();
			flags = s.getByte();
			/* Skip interrupts */
			s.skipPosition(3);
			/* Store wave header to enable us to catch the next message which should be the actual data */
			s.getBytes(header);
			// The next process call is treated as wave data, whatever it holds.
			waitingForData = true;
			break;
		case 6:
			/* Echo the two received values back to the server */
			int timestamp = s.getLittleEndian16();
			int packSize = s.getLittleEndian16();
			DataView s1 = new DataView(8);
			s1.setByte(6);
			s1.setByte(35);
			s1.setLittleEndian16(4);
			s1.setLittleEndian16(timestamp);
			s1.setLittleEndian16(packSize);
			s1.markEnd();
			sendData(s1);
			break;
		default:
			break;
		}
	}

}
