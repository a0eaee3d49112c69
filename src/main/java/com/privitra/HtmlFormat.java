/*
 * Converts between clipboard HTML Format data (id 49338) and HTML strings. parseData decodes UTF-8
 * bytes, cuts out the marked fragment or the body, and prepends the head's style blocks. getBytes
 * wraps HTML in a full document when needed and prefixes the header whose byte offsets locate the
 * document and the fragment.
 */
package com.privitra;

import com.privitra.tools.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import net.renvatec.utils.DataView;

public final class HtmlFormat extends ClipboardFormat
{
  private int listedFormatId = 0;

  @Override
  public final int getFormatId()
  {
    return 49338;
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
    return "HTML Format";
  }

  @Override
  public final KeyValuePair parseData(DataView view, int length)
  {
    // Empty data yields null. Data larger than the inherited copySize, when that is set, becomes a
    // text notice under the id-13 MIME type instead of HTML.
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
      {
        byte[] bytes = view.getBytes(length);
        String html;
        try
        {
          html = new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
          return null;
        }
        logger.fine(html);
        int start = html.indexOf("<!--StartFragment-->");
        int end = html.indexOf("<!--EndFragment-->");
        int cell;
        int table;
        // When the fragment starts with a table cell and holds no <table>, the content of <body> is used instead
        if ((start > 0) && ((cell = html.indexOf("<td", start)) > 0) && (cell < end)
          && (((table = html.indexOf("<table", start)) < 0) || (table > cell)))
        {
          // For example, a fragment "<td>1</td>" copied from a single cell has "<td" before any
          // "<table", so both markers are dropped and the body path below is taken.
          start = -1;
          end = -1;
        }
        // start must be above 0 to count, so a marker or body tag at index 0 is treated as absent.
        if (start > 0)
        {
          start += "<!--StartFragment-->".length();
        }
        else if ((start = html.indexOf("<body")) > 0)
        {
          // Finds the '>' that closes the body tag, attributes included, then moves one past it.
          start = html.indexOf(">", start + 5);
          start++;
        }
        if (end < 0)
          end = html.indexOf("</body>");
        // Without both bounds, the whole decoded text is kept and logged as invalid.
        if ((start >= 0) && (end >= 0))
        {
          result.value = html.substring(start, end);
          int headStart = html.indexOf("<head>");
          int headEnd = html.indexOf("</head>");
          // Only literal "<style>" tags without attributes are collected, and the loop ends once a
          // further opening or closing style tag is not found.
          if ((headStart > 0) && (headEnd > 0))
          {
            String head = html.substring(headStart + "<head>".length(), headEnd);
            StringBuilder styles = new StringBuilder();
            int styleEnd = 0;
            while (true)
            {
              int styleStart = head.indexOf("<style>", styleEnd);
              styleEnd = head.indexOf("</style>", styleStart);
              if ((styleStart <= 0) || (styleEnd <= 0))
                break;
              styles.append(head.substring(styleStart, styleEnd + "</style>".length()));
            }
            result.value = (styles.toString() + result.value);
          }
        }
        else
        {
          result.value = html;
          logger.severe("Invalid HTML content:" + html);
        }
      }
    }
    return result;
  }

  @Override
  public final byte[] getBytes(String html)
  {
    // The eight-character placeholders are replaced by eight-digit numbers, so the header keeps
    // its length of 145 characters and offsets computed before the replacement stay valid.
    String header = "Version:1.0\r\nStartHTML:<<<<<<<1\r\nEndHTML:<<<<<<<2\r\nStartFragment:<<<<<<<3\r\nEndFragment:<<<<<<<4\r\nStartSelection:<<<<<<<3\r\nEndSelection:<<<<<<<4\r\n";
    // Input without the StartFragment marker is wrapped into a full UTF-8 document with both
    // markers around it.
    if (html.indexOf("<!--StartFragment-->") == -1)
      html = "<!DOCTYPE><HTML><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><BODY><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><!--StartFragment-->" + html + "<!--EndFragment-->" + "</BODY>" + "</HTML>";
    byte[] htmlBytes = null;
    try
    {
      htmlBytes = html.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    int headerLength = header.length();
    int totalLength = headerLength + htmlBytes.length;
    // Offsets are counted in bytes of the UTF-8 form, not in characters. StartFragment points just
    // past its marker and EndFragment at the start of its marker.
    int fragmentStart = headerLength + ArrayUtils.indexOf(htmlBytes, "<!--StartFragment-->".getBytes());
    fragmentStart += "<!--StartFragment-->".length();
    int fragmentEnd = headerLength + ArrayUtils.indexOf(htmlBytes, "<!--EndFragment-->".getBytes());
    DecimalFormat format = new DecimalFormat("00000000");
    header = header.replace("<<<<<<<1", format.format(headerLength));
    header = header.replace("<<<<<<<2", format.format(totalLength));
    header = header.replace("<<<<<<<3", format.format(fragmentStart));
    header = header.replace("<<<<<<<4", format.format(fragmentEnd));
    // One byte longer than header plus HTML, so the array ends with a zero byte.
    byte[] result = new byte[totalLength + 1];
    System.arraycopy(header.getBytes(), 0, result, 0, headerLength);
    System.arraycopy(htmlBytes, 0, result, headerLength, htmlBytes.length);
    return result;
  }
}
