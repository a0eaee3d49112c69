/*
 * Reads status messages from the encomsp channel. Changes in the control bit of type-8 messages
 * become start and stop calls on the listener. A type-8 message also stores the owner id and sets
 * initialized, which RaControlChannel reads when it chooses its login sequence. Type-7 messages
 * are read and discarded, and other types are ignored.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class AssistanceSender extends AbstractChannel
{
	public boolean initialized;
	public int controlOwnerId;
	
	private int lastFlags;
	private SessionListener listener;
	
	public AssistanceSender(SessionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final String getName()
	{
		return "encomsp";
	}

	@Override
	public final int getFlags()
	{
		return -1064304640;
	}

	@Override
	public final void open()
	{
	}

	@Override
	public final void close()
	{
	}

	@Override
	public final void process(DataView packet) throws IOException, InterruptedException, CryptoException, RdpProtocolException
	{
		int cmd = packet.getLittleEndian16();
		// This 16-bit length is only printed; all reads are bounded by the packet's own end.
		int dataLeft = packet.getLittleEndian16();
		
		System.out.println("encomsp, type:"+cmd+" len:"+dataLeft+" dataLen:"+(packet.getEnd()-packet.getPosition()));

		switch (cmd)
		{
			case 8:
			{
				this.controlOwnerId = packet.getLittleEndian32();
				// This 32-bit value is skipped; the participant name after the status is likewise
				// read only to move past it.
				packet.getLittleEndian32();
				
				int controlStatus = packet.getLittleEndian16();
				int nameLen = packet.getLittleEndian16();
				packet.getUnicodeString(nameLen, true);
				
				this.initialized = true;
				
				// Only a change of bit 0x02 reaches the listener, and a repeated status does
				// nothing. lastFlags starts at 0, so the first status with the bit set calls
				// start.
				boolean controlGiven = (controlStatus & 0x02) != 0 && (this.lastFlags & 0x02) == 0;
				boolean controlRemoved = (controlStatus & 0x02) == 0 && (this.lastFlags & 0x02) != 0;
				
				if (controlGiven)
				{
					this.listener.start();
				}
				else if (controlRemoved)
				{
					this.listener.stop();
				}
				
				// Example: statuses 0x02, 0x02, 0x00 give start, then nothing, then stop.
				this.lastFlags = controlStatus;
				
				break;
			}
			
			case 7:
			{
				packet.getLittleEndian32();
				packet.getLittleEndian32();
				packet.getLittleEndian32();

				break;
			}
			
			default:break;
		}
	}

}
