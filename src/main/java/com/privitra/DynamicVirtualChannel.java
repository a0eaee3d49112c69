/*
 * Frames data for dynamic virtual channels inside the drdynvc static channel. Channel naming,
 * creation, closing and payload handling are left to subclasses through five abstract callbacks.
 * process takes the command from the upper nibble of the first byte and the id width from its low
 * two bits, and it answers create and capability requests itself. A first-data PDU and the data
 * PDUs after it are reassembled in one 1600-byte buffer before onChannelData is called. That
 * reassembly state lasts across calls, so only one fragmented message can be in progress at a
 * time. sendFragmented splits outgoing data into 1600-byte PDUs built in one reused send buffer.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class DynamicVirtualChannel extends AbstractChannel
{
	private static final int CREATE_REQUEST_PDU = 0x01;
	private static final int DATA_FIRST_PDU = 0x02;
	private static final int DATA_PDU = 0x03;
	private static final int CLOSE_REQUEST_PDU = 0x04;
	private static final int CAPABILITY_REQUEST_PDU = 0x05;

	/**
	 * Holds the message being reassembled. remainingBytes counts the bytes still expected, and
	 * zero means no reassembly is in progress.
	 */
	private DataView reassemblyBuffer;
	private int remainingBytes;
	private DataView sendBuffer;
	
	public DynamicVirtualChannel()
	{
		this.reassemblyBuffer = new DataView(1600);
		this.remainingBytes = 0;
	}
	
	@Override
	public int getFlags()
	{
		return -1065353216;
	}
	
	@Override
	public String getName()
	{
		return "drdynvc";
	}

	@Override
	public void process(DataView packet) throws IOException, CryptoException, InterruptedException
	{
		int firstByte = packet.getByte();
		int cmd = firstByte >> 4;
		// In a first-data PDU, bits 2-3 hold the width code of the total length, decoded with the
		// same table as the id width.
		int sp = (firstByte >> 2) & 0x03;
		int cbChID = firstByte & 0x03;
		int channelIdLen = decodeIdLength(cbChID);
				
		switch (cmd)
		{
			case CREATE_REQUEST_PDU:
			{

				int channelId = readValue(channelIdLen, packet);
				String channelName = packet.getAscllString();
				
				// A refused name is answered with this failure status, and onChannelCreated is not
				// called.
				int creationStatus = 0xC0000001;
				if (this.isValidChannelName(channelName))
				{
					this.onChannelCreated(channelName, channelId);
					creationStatus = 0x00000000;
				}
				
				DataView pdu = new DataView(channelIdLen + 5);
				pdu.setByte(0x10 | cbChID);

				//write channel id
				switch (channelIdLen)
				{
					case 1:
						pdu.setByte(channelId);
						break;
					case 2:
						pdu.setLittleEndian16(channelId);
						break;
					default:
						pdu.setLittleEndian32(channelId);
				}

				pdu.setLittleEndian32(creationStatus);
				pdu.markEnd();
				this.sendData(pdu);
				break;
			}

			case DATA_FIRST_PDU:
			{
				int lengthType = sp;
				int lengthLen = decodeIdLength(lengthType);
				
				int channelId = readValue(channelIdLen, packet);
				int length = readValue(lengthLen, packet);

				int available = packet.getEnd() - packet.getPosition();
				// The fragment is limited to what a 1600-byte PDU carries after the header, id and
				// length. With a one-byte id and a two-byte length that is 1596 bytes.
				int dataLen = Math.min(1600 - lengthLen - channelIdLen - 1, available);
				// A declared length smaller than the data present is rejected. remainingBytes is
				// cleared before the throw, so the next data PDU is treated as a whole message.
				if (length < 0 || dataLen < 0 || dataLen > length)
				{
					this.remainingBytes = 0;
					throw new IOException("Invalid DVC data length:" + length);
				}

				this.reassemblyBuffer.reset(length);
				this.reassemblyBuffer.copyFromPacket(packet, packet.getPosition(), 0, dataLen);
				this.reassemblyBuffer.skipPosition(dataLen);

				this.remainingBytes = length - dataLen;
				// A first fragment that holds the whole message is delivered as a completed one.
				if (this.remainingBytes == 0)
				{
					this.reassemblyBuffer.markEnd();
					this.reassemblyBuffer.setPosition(0);
					this.onChannelData(channelId, this.reassemblyBuffer);
				}

				break;
			}

			case DATA_PDU:
			{
				final int channelId = readValue(channelIdLen, packet);
				int dataLen = packet.getEnd() - packet.getPosition();
				// With no reassembly in progress, a data PDU is a complete message and is passed
				// on directly, positioned just after the id.
				if (this.remainingBytes > 0)
				{
					if (dataLen > this.remainingBytes)
					{
						this.remainingBytes = 0;
						throw new IOException("Invalid DVC fragment length:" + dataLen);
					}

					// Appends at the buffer position that earlier fragments advanced to. The id
					// delivered is the one from the completing fragment.
					this.reassemblyBuffer.copyFromPacket(packet, packet.getPosition(), this.reassemblyBuffer.getPosition(), dataLen);
					this.reassemblyBuffer.skipPosition(dataLen);

					this.remainingBytes -= dataLen;
					if (this.remainingBytes == 0)
					{
						this.reassemblyBuffer.markEnd();
						this.reassemblyBuffer.setPosition(0);
						this.onChannelData(channelId, this.reassemblyBuffer);
					}
				}
				else
				{
					this.onChannelData(channelId, packet);
				}

				break;
			}

			case CLOSE_REQUEST_PDU:
			{
				final int channelId = readValue(channelIdLen, packet);
				if (this.hasChannel(channelId))
				{
					this.onChannelClosed(channelId);
				}
				
				break;
			}

			case CAPABILITY_REQUEST_PDU:
			{
				packet.skipPosition(1); // pad
				// The requested version is read, but the reply always announces version 2. It
				// follows a header byte with command 5 in the upper nibble and one pad byte.
				int version = packet.getLittleEndian16();

				//send response
				DataView pdu = new DataView(4);
				pdu.setByte(0x5C);
				pdu.skipPosition(1);
				pdu.setLittleEndian16(2);
				pdu.markEnd();
				this.sendData(pdu);
				break;
			}
			
			default:
				System.out.println("xx DVC cmd:"+cmd);
			break;

		}
	}
	
	/**
	 * Maps a two-bit width code to a byte count: 0 gives 1, 1 gives 2, and 2 or 3 give 4. Any
	 * other value throws.
	 */
	private static final int decodeIdLength(int cb)
	{
		switch (cb)
		{
			case 0:
				return 1;
	
			case 1:
				return 2;
	
			case 2:
			case 3:
				return 4;
	
			default:
				throw new RuntimeException("Invalid cbChId");
		}
	}

	/**
	 * Picks the smallest width code for the value. For example, 300 gives code 1, which
	 * decodeIdLength turns into 2 bytes.
	 */
	private static final int encodeLengthType(int value)
	{
		if (value <= 0xFF)
			return 0;
		
		if (value <= 0xFFFF)
			return 1;

		return 2;
	}
	
	private static final int readValue(int len, DataView packet)
	{
		int ret;
	
		switch (len)
		{
			case 1:
				ret = packet.getByte();
				break;
			case 2:
				ret = packet.getLittleEndian16();
				break;
			default:
				ret = packet.getLittleEndian32();
				break;
		}
		
		return ret;
	}
	
	private static final void writeValue(int value, int len, DataView packet)
	{
		switch (len)
		{
		case 1:
			packet.setByte(value);
			break;

		case 2:
			packet.setLittleEndian16(value);
			break;

		default:
			packet.setLittleEndian32(value);
			break;
		}
	}
	
	public abstract boolean isValidChannelName(String name);

	public abstract boolean hasChannel(int channelId);
	
	public abstract void onChannelClosed(int channelId);
	
	public abstract void onChannelCreated(String channelName, int channelId);
	
	public abstract void onChannelData(int channelId, DataView packet) throws IOException, CryptoException;
	
	/**
	 * Creates one 1600-byte buffer on first use and rewinds it on every call, so each PDU built
	 * here overwrites the previous one.
	 */
	private DataView getSendBuffer()
	{
		if (sendBuffer == null)
		{
			sendBuffer = new DataView(1600);
		}
		
		sendBuffer.setPosition(0);

		return this.sendBuffer;
	}
	
	/**
	 * Sends what fits in 1600 bytes after the header byte and the id (1598 bytes with a one-byte
	 * id), taken from data.getStart(), as one data PDU and returns how many were sent. The caller
	 * advances the start.
	 */
	private int sendSingleChunk(DataView data, int channelId) throws IOException, CryptoException
	{
		int dataOffset = data.getStart();
		
		int dataLen = data.getEnd() - dataOffset;
		final int idLenType = encodeLengthType(channelId);
		final int idLen = decodeIdLength(idLenType);
		if (dataLen + idLen + 1 > 1600)
		{
			dataLen = 1600 - idLen - 1;
		}

		final DataView cmd = getSendBuffer();
		cmd.setByte(0x30 | idLenType);
		writeValue(channelId, idLen, cmd);
		cmd.copyFromPacket(data, dataOffset, cmd.getPosition(), dataLen);
		cmd.skipPosition(dataLen);

		cmd.markEnd();

		this.sendData(cmd);
		
		return dataLen;
	}

	/**
	 * Sends data on the given dynamic channel, split into a first data PDU
	 * and following data PDUs when it does not fit into one PDU.
	 * 
	 * @param data
	 * @param channelId
	 * @throws IOException, CryptoException
	 */
	public final void sendFragmented(DataView data, int channelId) throws IOException, CryptoException
	{
		int dataOffset = data.getStart();
		int dataLen = data.getEnd() - dataOffset;

		final int lenType = encodeLengthType(dataLen);
		final int idLenType = encodeLengthType(channelId);
		final int lenLen = decodeIdLength(lenType);
		final int idLen = decodeIdLength(idLenType);

		final DataView cmd = getSendBuffer();
		
		int maxSize = 1600 - 1;

		// Data that fits together with the header byte and the id goes out as one plain data PDU.
		// With a one-byte id that is up to 1598 bytes.
		if (dataLen + idLen + 1 <= 1600)
		{
			this.sendSingleChunk(data, channelId);
			return;
		}

		// The first-data header byte holds command 2, the length width code in bits 2-3 and the id
		// width code in bits 0-1. The id and the total length follow it.
		cmd.setByte(0x20 | (lenType << 2) | idLenType);
		writeValue(channelId, idLen, cmd);
		writeValue(dataLen, lenLen, cmd);

		// Example: 3000 bytes on a channel id below 256 use a two-byte length and a one-byte id.
		// The first PDU therefore carries 1599 - 2 - 1 = 1596 bytes, and 1404 bytes remain.
		final int chunk = maxSize - lenLen - idLen;
		
		//copy first packet
		cmd.copyFromPacket(data, dataOffset, cmd.getPosition(), chunk);
		cmd.skipPosition(chunk);
		cmd.markEnd();

		this.sendData(cmd);

		dataOffset += chunk;
		// Moving data's start is how sendSingleChunk finds the next slice. When sending ends, the
		// caller's view has its start at its end.
		data.setStart(dataOffset);

		// The rest follows in data PDUs of at most 1598 bytes (with the one-byte id). In the example
		// above, 1404 bytes go in one more PDU.
		while (data.getEnd() - data.getStart() > 0)
		{
			dataLen = this.sendSingleChunk(data, channelId);
			dataOffset += dataLen;
			data.setStart(dataOffset);
		}
	}
}
