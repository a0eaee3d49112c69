package com.privitra;

import com.privitra.tools.NumberUtil;

/**
 * One key-layout entry: the character, its hex scan code and a modifier mask.
 */
final public class KeyMapping
{
  public int scanCode = 0;
  public char key;
  public boolean extended = false;
  public boolean withShift = false;
  public boolean withAltGr = false;

  protected KeyMapping()
  {
  }

  public KeyMapping( final String code )
  {
    key = code.charAt( 0 );
    final int pos = code.lastIndexOf( ' ' );
    scanCode = NumberUtil.parseHexInt( code.substring( 2, pos ) );
    final int shiftMask = NumberUtil.parseInt( code.substring( pos + 1 ) );
    extended = ( ( shiftMask & 0x01 ) != 0 );
    withShift = ( ( shiftMask & 0x02 ) != 0 );
    withAltGr = ( ( shiftMask & 0x04 ) != 0 );
  }

}
