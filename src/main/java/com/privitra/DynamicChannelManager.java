package com.privitra;

import java.io.IOException;
import java.util.Hashtable;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Tracks dynamic channels by name; an id of 0 marks a listed channel that has not been opened yet.
 */
final public class DynamicChannelManager extends DynamicVirtualChannel
{
  public Hashtable<String, Integer> channels;
  private RdpDataProcessor processor;

  public int inputChannelId = 0;

  public DynamicChannelManager( String[] channelNames, final RdpDataProcessor processor,
    final boolean isMultiTouch )
  {
    channels = new Hashtable<String, Integer>();

    if ( channelNames != null )
    {
      for ( String dcName : channelNames )
      {
        // The input channel is registered only when multi-touch is enabled.
        if ( isMultiTouch || !"Microsoft::Windows::RDS::Input".equals( dcName ) )
        {
          channels.put( dcName, 0 );
        }
      }
    }
    this.processor = processor;
  }

  @Override
  public final boolean isValidChannelName( final String channelName )
  {
    return ( channels.get( channelName ) != null );
  }

  @Override
  public final boolean hasChannel( final int id )
  {
    return ( channels.containsValue( id ) );
  }

  @Override
  public final void onChannelCreated( final String channelName, final int id )
  {
    channels.put( channelName, id );

    if ( "Microsoft::Windows::RDS::Input".equals( channelName ) )
    {
      // Records the id of the input channel in inputChannelId.
      this.inputChannelId = id;
    }
    else if ( "Microsoft::Windows::RDS::DisplayControl".equals( channelName ) )
    {
      // no extra handling for the display control channel
    }

    // Header of 2+1+4 bytes, then the name and a terminating byte; "abc" gives 11 bytes.
    final int dataLength = 2 + 1 + 4 + channelName.length() + 1;
    DataView dp = new DataView( dataLength );
    dp.setLittleEndian16( 64 );
    dp.setByte( 1 );
    dp.setLittleEndian32( id );
    dp.setAscllString( channelName, channelName.length() + 1 );
    dp.markEnd();
    try
    {
      processor.processDynamicVirtualChannel( dp, 0, dataLength );
    }
    catch ( final IOException e )
    {
      throw new RuntimeException( e );
    }
  }

  @Override
  public final void onChannelClosed( final int id )
  {
    DataView dp = new DataView( 2 + 1 + 4 );
    dp.setLittleEndian16( 64 );
    dp.setByte( 4 );
    dp.setLittleEndian32( id );
    dp.markEnd();

    try
    {
      processor.processDynamicVirtualChannel( dp, 0, 2 + 1 + 4 );
    }
    catch ( final IOException e )
    {
      throw new RuntimeException( e );
    }
  }

  @Override
  public final void onChannelData( final int id, final DataView dp )
    throws IOException, CryptoException
  {
    // Payload starts at the current position; the 7-byte header goes right before it when there is
    // room.
    final int payloadStart = dp.getPosition();
    // At position 7 or more the header fits in place and no copy is needed; otherwise the payload
    // is copied into a new buffer.
    if ( payloadStart > 6 )
    {
      // enough room before the payload: write the 7-byte header in place
      dp.setPosition( payloadStart - 7 );
      dp.setLittleEndian16( 64 );
      dp.setByte( 3 );
      dp.setLittleEndian32( id );
      processor.processDynamicVirtualChannel( dp, payloadStart - 7, dp.getEnd() - ( payloadStart - 7 ) );
    }
    else
    {
      final int dataLen = dp.getEnd() - payloadStart + 7;
      final DataView packet = new DataView( dataLen );
      packet.setLittleEndian16( 64 );
      packet.setByte( 3 );
      packet.setLittleEndian32( id );
      packet.copyFromPacket( dp, payloadStart, packet.getPosition(), dataLen - 7 );
      packet.skipPosition( dataLen - 7 );
      packet.markEnd();
      processor.processDynamicVirtualChannel( packet, 0, dataLen );
    }
  }

  @Override
  public final void open()
  {
  }

  @Override
  public final void close()
  {
    // Closes every registered id, including the 0 of channels never opened.
    for ( final Integer id : channels.values() )
    {
      if ( id != null )
      {
        onChannelClosed( id );
      }
    }
  }

}
