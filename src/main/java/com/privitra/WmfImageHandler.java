package com.privitra;

import com.privitra.tools.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.logging.Level;

import net.renvatec.utils.DataView;

final public class WmfImageHandler extends ClipboardFormat
{

  @Override
  public final int getFormatId()
  {
    return 3;
  }

  @Override
  public final int getListedFormatId()
  {
    return 3;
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

    // The end is fixed before the header reads move the position, so the file length excludes the
    // 12 header bytes.
    final int fileEnd = packet.getPosition() + length;

    // skip the three 32-bit header fields
    packet.getLittleEndian32();
    packet.getLittleEndian32();
    packet.getLittleEndian32();

    final KeyValuePair entry = new KeyValuePair();

    // An oversized image is reported under format 13 as plain text, not as an image entry.
    if ( ( copySize > 0 ) && ( length > copySize ) )
    {
      entry.key = getMimeType( 13 );
      entry.value = "Too much data, Please download instead";
      return entry;
    }

    entry.key = getMimeType( 49338 );
    if ( length > 0 )
    {
      try
      {
        final String fileName = UUID.randomUUID().toString() + ".wmf";
        // A random UUID name keeps concurrent images from overwriting each other in
        // tempDir.
        final OutputStream out = new FileOutputStream( new File( tempDir, fileName ) );
        try
        {
          // Writes from the current position up to fileEnd, which is the payload after the three
          // header fields.
          out.write( packet.getData(), packet.getPosition(), fileEnd - packet.getPosition() );
          final StringBuilder builder = new StringBuilder();
          builder.append( "<img data-sv-img=\"wmf\" src=\"" ).append( baseUrl ).append( fileName )
            .append( "\">" );
          entry.value = builder.toString();
        }
        finally
        {
          out.close();
        }
      }
      catch ( final IOException e )
      {
        logger.log( Level.SEVERE, e.getMessage(), e );
        // On a write failure the entry carries the exception message instead of an img tag.
        entry.value = e.getMessage();
      }
    }
    return entry;
  }

  @Override
  public final byte[] getBytes( final String data ) throws IOException
  {
    return Base64.decode( data );
  }

}
