/*
 * Passes PNG clipboard data (id 49630) through largely unchanged. parseData writes the bytes as
 * they are to a randomly named file in tempDir and returns an img tag under baseUrl, and getBytes
 * just Base64-decodes the text. Empty data gives null, and data over copySize gives a plain-text
 * notice.
 */
package com.privitra;

import com.privitra.tools.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.logging.Level;

import net.renvatec.utils.DataView;

public final class PngFormat extends ClipboardFormat
{
  private int listedFormatId = 0;

  @Override
  public final int getFormatId()
  {
    return 49630;
  }

  @Override
  public final void setListedFormatId(int listedFormatId)
  {
    this.listedFormatId = listedFormatId;
  }

  @Override
  public final int getListedFormatId()
  {
    return this.listedFormatId;
  }

  @Override
  public final String getFormatName()
  {
    return "PNG";
  }

  @Override
  public final KeyValuePair parseData(DataView view, int length)
  {
    if (length == 0)
      return null;
    KeyValuePair result = new KeyValuePair();
    if ((this.copySize > 0) && (length > this.copySize))
    {
      result.key = getMimeType(13);
      result.value = "Too much data, Please download instead";
    }
    else
    {
      result.key = getMimeType(49338);
      if (length > 0)
        try
        {
          String fileName = UUID.randomUUID().toString() + ".png";
          OutputStream stream = new FileOutputStream(new File(tempDir, fileName));
          try
          {
            // Writes length bytes from the view's current position straight into the file.
            stream.write(view.getData(), view.getPosition(), length);
            result.value = ("<img data-sv-img=\"png\" src=\"" + this.baseUrl + fileName + "\">");
          }
          finally
          {
            stream.close();
          }
        }
        catch (IOException e)
        {
          logger.log(Level.SEVERE, e.getMessage(), e);
          // On a write failure, the exception message becomes the value.
          result.value = e.getMessage();
        }
    }
    return result;
  }

  @Override
  public final byte[] getBytes(String base64)
    throws IOException
  {
    return Base64.decode(base64);
  }
}
