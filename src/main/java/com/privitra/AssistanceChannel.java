/*
 * Demultiplexes the remdesk static channel. Each incoming packet starts with a name length, a data
 * length and the name. process then passes the rest of the packet to the handler registered under
 * that name. The constructor registers three handlers, and each gets this channel as its back
 * reference. The handlers then use the fields here to show messages and to start or stop the
 * session: RaControlChannel reads session and encomspChannel, and RcCommandChannel reads session
 * and callback.
 */
package com.privitra;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class AssistanceChannel extends AbstractChannel
{
	/**
	 * Keyed by each handler's getTypeName, so a later handler with the same name replaces the
	 * earlier one.
	 */
	private Map<String, ProtocolMessage> handlers = new HashMap<String, ProtocolMessage>();
	RdpDataListener session;
	
	public static final Logger log = Logger.getLogger(AssistanceChannel.class.getName());
	
	public RcCommandChannel rcCommandChannel;
	SessionListener callback;
	public RcDataChannel rcDataChannel;
	public AssistanceSender encomspChannel;

	public AssistanceChannel(AssistanceInfo info, RdpDataListener session, SessionListener callback, AssistanceSender encomspChannel)
	{
		
		this.session = session;
		this.callback = callback;
		this.encomspChannel = encomspChannel;
		
		// The ticket, the credentials and the pass stub fill RaControlChannel's first, second and
		// third constructor parameters, in that order.
		this.registerHandler(new RaControlChannel(info.rcTicket, info.buildCredentials(), info.passStub));
		this.rcCommandChannel = new RcCommandChannel();
		this.registerHandler(rcCommandChannel);
		this.rcDataChannel = new RcDataChannel();
		this.registerHandler(rcDataChannel);
	}
	
	@Override
	public String getName()
	{
		return "remdesk";
	}

	@Override
	public int getFlags()
	{
		return -2138046464;
	}

	@Override
	public void open()
	{
	}

	@Override
	public void process(DataView packet) throws IOException, InterruptedException, CryptoException, RdpProtocolException
	{
		int nameLen = packet.getLittleEndian32();
		// dataLen is only printed; the handler reads from the packet position just after the name.
		int dataLen = packet.getLittleEndian32();

		String name = packet.getUnicodeString(nameLen);
		System.out.println("remdesk, name:"+name+" dataLen:"+dataLen+" nameLen:"+nameLen);
		
		ProtocolMessage channel = handlers.get(name);
		if (channel != null)
		{
			
			channel.handle(packet);
		}
		else
		{
			// A packet with an unknown name is only logged and its payload is dropped. Once close
			// has emptied the map, every packet ends up here.
			log.warning("Remdesk channel not found:" + name);
		}
	}
	
	@Override
	public void close()
	{
		handlers.clear();
	}
	
    private void registerHandler(ProtocolMessage channel)
    {
    	channel.setChannel(this);
    	handlers.put(channel.getTypeName(), channel);
    }

}
