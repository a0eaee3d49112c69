/*
 * Writes integers into a DataView in variable-length big-endian forms. Each method returns the
 * number of bytes written, so callers can add it to their size counts.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public final class PacketWriter extends IntegerCodecBase
{
	/**
	 * Values below 0x80 take one byte. Larger values take two bytes, with 0x80 set in the high
	 * byte; for example, 0x1234 gives 0x92 0x34.
	 */
	public static final int encodeUnsigned16(DataView packet, int value)
	{
		if (value < 0x80)
		{
			packet.setByte(value);

			return 1;
		}

		packet.setByte(0x80 | (value >> 8));
		packet.setByte(value & 0xFF);

		return 2;
	}
	
	/**
	 * The top two bits of the first byte give the length (1 to 4 bytes), bit 0x20 gives the sign,
	 * and the remaining bits hold the magnitude. For example, -5 gives 0x25 and -300 gives 0x61
	 * 0x2C.
	 */
	public static final int encodeSigned(DataView packet, int value)
	{
		boolean sign = (value < 0);

		//signed bit at bit 5;
		final int absValue = Math.abs(value);
		
		if (absValue < 0x20) 
		{
			packet.setByte(sign ? (absValue | 0x20) : absValue);

			return 1;
		}
		
		if (absValue < 0x2000)
		{
			int first = 0x40 | (absValue >> 8);
			if (sign)
			{
				first |= 0x20;
			}
			
			packet.setByte(first);
			packet.setByte(absValue & 0xFF);

			return 2;
		}
		
		if (absValue < 0x200000)
		{
			int first = (0x80 | (absValue >> 16));
			if (sign)
			{
				first |= 0x20;
			}

			packet.setByte(first);
			packet.setByte((absValue >> 8) & 0xFF);
			packet.setByte((absValue) & 0xFF);

			return 3;
		}
		if (absValue < 0x20000000)
		{
			int first = (0xC0 | (absValue >> 24));
			if (sign)
			{
				first |= 0x20;
			}

			packet.setByte(first);
			packet.setByte((absValue >> 16) & 0xFF);
			packet.setByte((absValue >> 8) & 0xFF);
			packet.setByte((absValue) & 0xFF);

			return 4;
		}

		
		//values too large for the 4-byte form are not written
		return 0;
	}
}
