/*
 * Clipboard format for raw file contents with the fixed id 49276: parsing hands back the bytes
 * untouched under an octet-stream MIME type, and there is no text-to-bytes conversion.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public final class FileContentsFormat extends ClipboardFormat
{
  private int listedFormatId = 0;

  @Override
  public final int getFormatId()
  {
    return 49276;
  }

  @Override
  public final void setListedFormatId(int listedFormatId)
  {
    this.listedFormatId = listedFormatId;
  }

  @Override
  public final int getListedFormatId()
  {
    // An unset listed id of 0 falls back to the format's own id.
    if (this.listedFormatId == 0)
      return 49276;
    return this.listedFormatId;
  }

  @Override
  public final String getFormatName()
  {
    return "FileContents";
  }

  @Override
  public final KeyValuePair parseData(DataView view, int length)
  {
    // The value stays null; the payload travels in data as exactly length bytes read from the
    // view's position.
    KeyValuePair result = new KeyValuePair("application/octet-stream", null);
    result.data = view.getBytes(length);
    return result;
  }

  @Override
  public final byte[] getBytes(String text)
    throws IOException
  {
    return null;
  }
}
