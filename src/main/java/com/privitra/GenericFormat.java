/*
 * Describes a clipboard format only by the id and name given at construction. The listed id is
 * always that id and setListedFormatId is ignored. Both parseData and getBytes return null, so no
 * data is converted for it.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public final class GenericFormat extends ClipboardFormat
{
  private int id;
  private String name;

  public GenericFormat(int id, String name)
  {
    this.id = id;
    this.name = name;
  }

  @Override
  public final int getFormatId()
  {
    return this.id;
  }

  @Override
  public final void setListedFormatId(int listedFormatId)
  {
  }

  @Override
  public final int getListedFormatId()
  {
    return this.id;
  }

  @Override
  public final String getFormatName()
  {
    return this.name;
  }

  @Override
  public final KeyValuePair parseData(DataView view, int length)
  {
    return null;
  }

  @Override
  public final byte[] getBytes(String text)
    throws IOException
  {
    return null;
  }
}
