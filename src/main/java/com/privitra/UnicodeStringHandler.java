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
  public final int getFormatId()
  {
    return 13;
  }

  @Override
  public final int getListedFormatId()
  {
    return 13;
  }

  @Override
  public final void setListedFormatId(final int listedFormatId)
  {
  }

  @Override
  public final String getFormatName()
  {
    return "";
  }

  @Override
  public final KeyValuePair parseData( final DataView packet, final int length )
  {
    if ( length == 0 )
    { return null; }

    final KeyValuePair entry = new KeyValuePair();
    // A copySize of zero or less disables the limit; oversized text is replaced by a fixed
    // message rather than decoded.
    if ( ( copySize > 0 ) && ( length > copySize ) )
    {
      entry.key = getMimeType( 13 );
      entry.value = "Too much data, Please download instead";
      return entry;
    }

    entry.key = getMimeType( 13 );
    entry.value = packet.getUnicodeString( length, true );
    return entry;
  }

  @Override
  public final byte[] getBytes( final String value )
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
