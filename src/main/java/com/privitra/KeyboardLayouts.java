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

        final String inputs[] = "` 29 0\n~ 29 1\n1 2 0\n! 2 1\n2 3 0\n@ 3 1\n3 4 0\n# 4 1\n4 5 0\n$ 5 1\n5 6 0\n% 6 1\n6 7 0\n^ 7 1\n7 8 0\n& 8 1\n8 9 0\n* 9 1\n9 a 0\n( a 1\n0 b 0\n) b 1\n- c 0\n_ c 1\n= d 0\n+ d 1\nq 10 0\nQ 10 1\nw 11 0\nW 11 1\ne 12 0\nE 12 1\nr 13 0\nR 13 1\nt 14 0\nT 14 1\ny 15 0\nY 15 1\nu 16 0\nU 16 1\ni 17 0\nI 17 1\no 18 0\nO 18 1\np 19 0\nP 19 1\n[ 1a 0\n{ 1a 1\n] 1b 0\n} 1b 1\na 1e 0\nA 1e 1\ns 1f 0\nS 1f 1\nd 20 0\nD 20 1\nf 21 0\nF 21 1\ng 22 0\nG 22 1\nh 23 0\nH 23 1\nj 24 0\nJ 24 1\nk 25 0\nK 25 1\nl 26 0\nL 26 1\n; 27 0\n: 27 1\n' 28 0\n\" 28 1\n\\ 2b 0\n| 2b 1\nz 2c 0\nZ 2c 1\nx 2d 0\nX 2d 1\nc 2e 0\nC 2e 1\nv 2f 0\nV 2f 1\nb 30 0\nB 30 1\nn 31 0\nN 31 1\nm 32 0\nM 32 1\n, 33 0\n< 33 1\n. 34 0\n> 34 1\n/ 35 0\n? 35 1".split( "\n" );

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
