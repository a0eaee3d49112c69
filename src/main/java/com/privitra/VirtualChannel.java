package com.privitra;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Static virtual channel that hands all host data to one listener along with its name.
 */
public class VirtualChannel extends AbstractChannel
{

  private String channelName;

  private int channelFlags;

  private RdpDataListener channelListener;

  private static final Logger LOG = Logger.getLogger( VirtualChannel.class.getName() );

  public VirtualChannel(final String channelName, final int channelFlags, final RdpDataListener channelListener ) {
    this.channelName = channelName;
    // A flag value of 0 means unset and is replaced by 0xC0000000.
    if ( channelFlags == 0 )
    {
      this.channelFlags = CHANNEL_OPTION_INITIALIZED | CHANNEL_OPTION_ENCRYPT_RDP;
    }
    else
    {
      this.channelFlags = channelFlags;
    }
    this.channelListener = channelListener;
  }

  @Override
  public String getName()
  {
    return channelName;
  }

  @Override
  public int getFlags()
  {
    return channelFlags;
  }
  
  @Override
  public void process(final DataView data) throws IOException, InterruptedException, CryptoException,
      RdpProtocolException
  {
    LOG.info( "VC Data from host, lenth=" + (data.getEnd() - data.getPosition())  );
    channelListener.processChannel( data, channelName );
  }

  @Override
  public void open() {
  }

  @Override
  public void close() {
  }
}
