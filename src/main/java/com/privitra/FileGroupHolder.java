/*
 * Parses a file group descriptor (id 49270) into FileDescriptor entries stored in group, plus a
 * text summary. Each parse clears group first, while nextIndex keeps counting across parses, so
 * descriptor ids stay distinct over the holder's lifetime.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public final class FileGroupHolder extends ClipboardFormat
{
  private int listedFormatId = 0;
  public FileGroup group = new FileGroup();
  private int nextIndex = 1;

  @Override
  public final int getFormatId()
  {
    return 49270;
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
    return "FileGroupDescriptorW";
  }

  @Override
  public final KeyValuePair parseData(DataView view, int length)
  {
    // The record count comes first, then one fixed-layout record per file; the skipped spans are
    // fields this parser does not keep.
    int count = view.getLittleEndian32();
    StringBuilder builder = new StringBuilder();
    this.group.reset();
    for (int index = 0; index < count; index++)
    {
      FileDescriptor descriptor = new FileDescriptor();
      descriptor.mode = view.getLittleEndian32();
      view.skipPosition(32);
      descriptor.attributes = view.getLittleEndian32();
      view.skipPosition(16);
      descriptor.lastWriteTime = view.getLittleEndian64();
      view.skipPosition(4);
      descriptor.size = view.getLittleEndian32();
      descriptor.path = view.getUnicodeString(520, true);
      // Lines are "path TAB size" joined by CRLF. For example, a.txt of 10 and b.txt of 20 give
      // "a.txt\t10\r\nb.txt\t20".
      if (index > 0)
        builder.append("\r\n");
      builder.append(descriptor.path);
      builder.append("\t");
      builder.append(descriptor.size);
      descriptor.id = (this.nextIndex++);
      this.group.addEntry(descriptor, false);
    }
    // A count of zero or less yields null and leaves group empty.
    if (count > 0)
    {
      KeyValuePair result = new KeyValuePair();
      result.key = getMimeType(49270);
      result.value = builder.toString();
      return result;
    }
    return null;
  }

  @Override
  public final byte[] getBytes(String text)
    throws IOException
  {
    return null;
  }
}
