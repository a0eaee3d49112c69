package com.privitra;

import com.privitra.tools.NumberUtil;

import java.util.HashMap;
import java.util.Map;

import net.renvatec.mcs.AbstractChannel;

final public class ChannelMap
{
  public Map<String, AbstractChannel> channelsByName = new HashMap<String, AbstractChannel>();

  /**
   * Builds channels from comma-separated names and matching comma-separated flags.
   */
  public static ChannelMap createChannels( final String names, final String flagsString, final RdpDataListener listener ) {
    final ChannelMap channelMap = new ChannelMap();
    final String[] channs = names.split( "," );
    final int count = channs.length;
    final String[] flagsArray;
    if ( flagsString == null || flagsString.length() == 0 )
    {
      // Without flags every entry is null, so each channel gets the default flags.
      flagsArray = new String[ count ];
    }
    else
    {
      flagsArray = flagsString.split( "," );
    }
    for ( int i = 0; i < count; i++ )
    {
      // A flags list shorter than the names list throws an index exception here.
      final String flagStr = flagsArray[ i ];
      final int flags = ( ( flagStr != null ) && ( flagStr.length() != 0 ) ) ? NumberUtil.parseInt( flagStr ): 0;
      AbstractChannel ch = new VirtualChannel( channs[ i ], flags, listener );      
      // A repeated name replaces the earlier channel in the map.
      channelMap.channelsByName.put( ch.getName(), ch );
    }
    return channelMap;
  }
}
