package com.privitra;

import com.privitra.tools.DataUtil;

import net.renvatec.utils.DataView;

/**
 * Clipboard handler for type code 13, text stored as 16-bit little-endian code units with a
 * two-byte zero terminator.
 */
final public class UnicodeStringHandler extends ClipboardFormat
{

  @Override
  public final int getTypeCode()
  {
    return 13;
  }

  @Override
  public final int getVersion()
  {
    return 13;
  }

  @Override
  public final void setLevel(final int level)
  {
  }

  @Override
  public final String getLabel()
  {
    return "";
  }

  @Override
  public final ClipboardEntry decode( final DataView packet, final int descriptorSize )
  {
    if ( descriptorSize == 0 )
    { return null; }

    final ClipboardEntry entry = new ClipboardEntry();
    // A maxInlineSize of zero or less disables the limit; oversized text is replaced by a fixed
    // message rather than decoded.
    if ( ( maxInlineSize > 0 ) && ( descriptorSize > maxInlineSize ) )
    {
      entry.formatId = toFormatId( 13 );
      entry.data = "Too much data, Please download instead";
      return entry;
    }

    entry.formatId = toFormatId( 13 );
    entry.data = packet.getUnicodeString( descriptorSize, true );
    return entry;
  }

  @Override
  public final byte[] encode( final String value )
  {
    if ( value == null )
    { return new byte[ 2 ]; }
    final int length = value.length();
    // Two bytes per char plus two zero bytes for the terminator, so "ab" gives 6 bytes; the array
    // starts zeroed, so the terminator needs no write.
    final byte[] data = new byte[ ( length << 1 ) + 2 ];
    for ( int i = 0; i < length; i++ )
    {
      DataUtil.setLittleEndian16( data, i << 1, value.charAt( i ) );
    }
    return data;
  }

}
