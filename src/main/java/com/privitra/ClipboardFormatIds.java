/*
 * Holds the clipboard formats on offer and picks among them. findFormat searches the formats list
 * by name or by id, and formatsForMimeTypes maps MIME types to ids and collects the matches from
 * that same list. choosePreferred instead picks one entry from allFormats by a fixed priority. The
 * two lists are separate, so a format preferred from allFormats may not be found by findFormat.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ClipboardFormatIds
{
  /**
   * Searched only by choosePreferred, where its first entry is the last fallback.
   */
  List<ClipboardFormat> allFormats = new ArrayList<ClipboardFormat>();
  /**
   * Searched by findFormat, and through it by formatsForMimeTypes.
   */
  public List<ClipboardFormat> formats = new ArrayList<ClipboardFormat>();

  /**
   * Returns the first matching entry of formats, or null. A non-empty name decides the match alone
   * and the id is ignored; with a null or empty name only the id counts.
   */
  public final ClipboardFormat findFormat(int formatId, String formatName)
  {
    Iterator iterator = this.formats.iterator();
    ClipboardFormat format;
    while (iterator.hasNext())
    {
      format = (ClipboardFormat)iterator.next();
      if ((formatName == null) || (formatName.length() <= 0))
      {
        if (format.getFormatId() == formatId)
          return format;
      }
      else
      {
        if (!formatName.equals(format.getFormatName()))
          continue;
        return format;
      }
    }
    return null;
  }

  //Chooses the clipboard format by priority: file group descriptor > file contents > html (when there is text) > rtf (when there is text) > png > bmp > html > rtf > text > format 3 > the first format
  public final ClipboardFormat choosePreferred()
  {
    ClipboardFormat dib = null;
    ClipboardFormat html = null;
    ClipboardFormat unicodeText = null;
    ClipboardFormat fallbackFormat = null;
    ClipboardFormat rtf = null;
    ClipboardFormat png = null;
    ClipboardFormat fileContents = null;
    ClipboardFormat fileGroup = null;
    Iterator iterator = this.allFormats.iterator();
    while (iterator.hasNext())
    {
      ClipboardFormat current = (ClipboardFormat)iterator.next();
      // When several entries share an id, the last one wins, since each later match overwrites the
      // slot.
      switch (current.getFormatId())
      {
      default:
        break;
      case 49270: // 49270 file group descriptor (clipboard folder)
        fileGroup = current;
        break;
      case 49276: // 49276 file group contents (clipboard files)
        fileContents = current;
        break;
      case 13: // CF_UNICODETEXT
        unicodeText = current;
        break;
      case 49338: // CF_HTML
        html = current;
        break;
      case 49386: // CF_RTF
        rtf = current;
        break;
      case 49630: // CF_PNG
        png = current;
        break;
      case 8: // CF_DIB
        dib = current;
        break;
      case 3:
        fallbackFormat = current;
        break;
      }
    }
    if (fileGroup != null)
      return fileGroup;
    if (fileContents != null)
      return fileContents;
    // Text plus html or rtf ranks high. For example, ids 13 and 49386 together return the rtf
    // entry, while 49386 alone ranks below png and dib.
    if ((unicodeText != null) && (html != null))
      return html;
    if ((unicodeText != null) && (rtf != null))
      return rtf;
    if (png != null)
      return png;
    if (dib != null)
      return dib;
    if (html != null)
      return html;
    if (rtf != null)
      return rtf;
    if (unicodeText != null)
      return unicodeText;
    if (fallbackFormat != null)
      return fallbackFormat;
    // Reached when no known id is present; an empty list gives null.
    if (this.allFormats.size() > 0)
      return this.allFormats.get(0);
    return null;
  }

  /**
   * Returns 0 for any other or null type, and that 0 is passed unchanged to findFormat.
   */
  public static int formatIdForMime(String mimeType)
  {
    if ("text/plain".equals(mimeType))
      return 13;
    if ("text/html".equals(mimeType))
      return 49338;
    if ("image/png".equals(mimeType))
      return 8;
    if ("text/richtext".equals(mimeType))
      return 49386;
    return 0;
  }

  /**
   * Keeps the order of mimeTypes and skips types with no matching format. A repeated type adds the
   * same format again. "image/png" is looked up under id 8, the same id formatIdForMime gives it.
   */
  public final List<ClipboardFormat> formatsForMimeTypes(String[] mimeTypes)
  {
    int count = mimeTypes.length;
    ArrayList result = new ArrayList();
    for (int index = 0; index < count; index++)
      if ("image/png".equals(mimeTypes[index]))
      {
        ClipboardFormat format = findFormat(8, null);
        if (format != null)
          result.add(format);
      }
      else
      {
        int formatId = formatIdForMime(mimeTypes[index]);
        ClipboardFormat format = findFormat(formatId, null);
        if (format != null)
          result.add(format);
      }
    return result;
  }
}
