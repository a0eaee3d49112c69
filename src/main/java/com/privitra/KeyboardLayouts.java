package com.privitra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class KeyboardLayouts
{
  /**
   * Parsed layouts are cached per locale; Hashtable keeps concurrent lookups synchronized.
   */
  private static Hashtable<Long, Hashtable<Character, KeyMapping>> layoutCache = new Hashtable<Long, Hashtable<Character, KeyMapping>>();

  public static boolean isUnsupportedLocale( final long locale )
  {
    // Accepts locales from 0 to 0xE0000000 inclusive plus exactly 0xE0010411.
    final boolean supported = ( ( locale >= 0x00000000l ) && ( locale <= 0xE0000000l ) ) || ( locale == 0xE0010411l );
    return !supported;
  }

  public static KeyMapping getKeyMapping( final char code, final long locale )
  {
    Hashtable<Character, KeyMapping> layout;
    long keyboardLocale = locale;

    // Locale 0 is treated like an unsupported one and mapped to 1033.
    if ( ( keyboardLocale == 0l ) || KeyboardLayouts.isUnsupportedLocale( keyboardLocale ) )
    {
      keyboardLocale = 1033l;
    }

    layout = KeyboardLayouts.layoutCache.get( keyboardLocale );
    if ( layout == null )
    {
      // Locale 1033 is built from the inline table instead of a resource file.
      if ( keyboardLocale == 1033l )
      {

        final String inputs[] = "` 29 0\n~ 29 2\n1 2 0\n! 2 2\n2 3 0\n@ 3 2\n3 4 0\n# 4 2\n4 5 0\n$ 5 2\n5 6 0\n% 6 2\n6 7 0\n^ 7 2\n7 8 0\n& 8 2\n8 9 0\n* 9 2\n9 a 0\n( a 2\n0 b 0\n) b 2\n- c 0\n_ c 2\n= d 0\n+ d 2\nq 10 0\nQ 10 2\nw 11 0\nW 11 2\ne 12 0\nE 12 2\nr 13 0\nR 13 2\nt 14 0\nT 14 2\ny 15 0\nY 15 2\nu 16 0\nU 16 2\ni 17 0\nI 17 2\no 18 0\nO 18 2\np 19 0\nP 19 2\n[ 1a 0\n{ 1a 2\n] 1b 0\n} 1b 2\na 1e 0\nA 1e 2\ns 1f 0\nS 1f 2\nd 20 0\nD 20 2\nf 21 0\nF 21 2\ng 22 0\nG 22 2\nh 23 0\nH 23 2\nj 24 0\nJ 24 2\nk 25 0\nK 25 2\nl 26 0\nL 26 2\n; 27 0\n: 27 2\n' 28 0\n\" 28 2\n\\ 2b 0\n| 2b 2\nz 2c 0\nZ 2c 2\nx 2d 0\nX 2d 2\nc 2e 0\nC 2e 2\nv 2f 0\nV 2f 2\nb 30 0\nB 30 2\nn 31 0\nN 31 2\nm 32 0\nM 32 2\n, 33 0\n< 33 2\n. 34 0\n> 34 2\n/ 35 0\n? 35 2".split( "\n" );

        layout = new Hashtable<Character, KeyMapping>();

        for ( final String input : inputs )
        {
          // Lines shorter than five characters cannot hold char, code and mask, so they are
          // skipped.
          if ( ( input == null ) || ( input.length() < 5 ) )
          {
            continue;
          }
          final KeyMapping mapping = new KeyMapping( input );
          layout.put( mapping.key, mapping );
        }

        final KeyMapping spaceKeyMapping = new KeyMapping();
        spaceKeyMapping.key = ' ';
        spaceKeyMapping.scanCode = 0x39;
        layout.put( ' ', spaceKeyMapping );

        final KeyMapping tabKeyMapping = new KeyMapping();
        tabKeyMapping.key = '\t';
        tabKeyMapping.scanCode = 0x0F;
        layout.put( '\t', tabKeyMapping );
      }
      else
      {
        // Other locales load keyboard/<locale>.txt from the classpath; a missing resource gives
        // null.
        layout = KeyboardLayouts.loadLayout( KeyboardLayouts.class.getClassLoader().getResourceAsStream(
          "keyboard/" + keyboardLocale + ".txt" ) );
      }
      // A missing layout is not cached, so each later lookup retries the resource.
      if ( layout != null )
      {
        KeyboardLayouts.layoutCache.put( keyboardLocale, layout );
      }
    }
    if ( layout == null )
    { return null; }
    return layout.get( code );
  }

  private final static Hashtable<Character, KeyMapping> loadLayout( final InputStream keyboard )
  {
    if ( keyboard == null )
    { return null; }
    final Hashtable<Character, KeyMapping> layout = new Hashtable<Character, KeyMapping>();
    final BufferedReader reader = new BufferedReader( new InputStreamReader( keyboard ) );
    try
    {
      String line = "";
      while ( ( line = reader.readLine() ) != null )
      {
        // The same five-character minimum as the inline table applies to file lines.
        if ( line.length() < 5 )
        {
          continue;
        }
        final KeyMapping mapping = new KeyMapping( line );
        layout.put( mapping.key, mapping );
      }
    }
    catch ( final IOException ioException )
    {
      ioException.printStackTrace();
    }
    final KeyMapping spaceKeyMapping = new KeyMapping();
    spaceKeyMapping.key = ' ';
    spaceKeyMapping.scanCode = 0x39;
    layout.put( ' ', spaceKeyMapping );

    final KeyMapping tabKeyMapping = new KeyMapping();
    tabKeyMapping.key = '\t';
    tabKeyMapping.scanCode = 0x0F;
    layout.put( '\t', tabKeyMapping );

    return layout;
  }
}
