/*
 * Converts between Rich Text Format clipboard data (id 49386) and HTML or plain text. parseData
 * trims trailing zero bytes and decodes the data as Cp1252. When the text starts with "{\rtf", it
 * runs it through RtfReader, builds font, colour and style tables from the destinations and
 * renders an RtfDocument to text; otherwise it decodes the bytes as UTF-16LE plain text. getBytes
 * turns HTML fragments, Base64 PNG or plain text into RTF and returns it as bytes.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.tools.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;

import net.renvatec.utils.DataView;

public final class RtfFormat extends ClipboardFormat
{
  private int listedFormatId;

  @Override
  public final int getFormatId()
  {
    return 49386;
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
    return "Rich Text Format";
  }

  private static boolean isRtfText(String text)
  {
    // Requires more than four characters and the literal "{\rtf" prefix.
    return (text != null) && (text.length() > 4) && (text.startsWith("{\\rtf"));
  }

  @Override
  public final KeyValuePair parseData(DataView view, int length)
  {
    String text = null;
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
      try
      {
        // Scans back from the last byte. For example, length 6 ending in two zero bytes becomes 4,
        // and the first byte always stays.
        int last = length - 1;
        last += view.getPosition();
        byte[] data = view.getData();
        // Drops the trailing 0 bytes
        while ((last > view.getPosition()) && (data[(last--)] == 0))
          length--;
        text = new String(view.getData(), view.getPosition(), length, "Cp1252");
        if (isRtfText(text))
        {
          if (logger.isLoggable(Level.FINE))
            logger.fine("RTF2HTML:" + text);
          RtfReader rtfReader = new RtfReader();
          String tempPath = "/temp/";
          File wwwRoot = Config.getInstance().getWWWRoot();
          BufferedReader reader = new BufferedReader(new StringReader(text));
          File tempFolder = new File(wwwRoot, tempPath);
          // The temp folder under the web root is created before parsing if it is missing;
          // RtfDocument later receives the same root and path.
          if (!tempFolder.exists())
            tempFolder.mkdirs();
          rtfReader.read(reader);
          // No destinations counts as a parse failure, which is caught below and logged.
          if ((rtfReader.destinations == null) || (rtfReader.destinations.size() == 0))
            throw new RuntimeException("parse error");
          // Fresh tables are created for each parse and filled from the destinations before the
          // document receives them and parseLines runs.
          rtfReader.fontTable = new FontTable();
          rtfReader.colorTable = new ColorTableParser();
          rtfReader.styleTable = new StyleTable();
          rtfReader.document = new RtfDocument(wwwRoot, tempPath);
          FontTable fontTable = rtfReader.fontTable;
          String fonttbl = rtfReader.destinations.get("fonttbl");
          // The font table is parsed only when the fonttbl destination really starts with
          // "{\fonttbl"; the colour and style tables get their destination as found, even when it
          // is absent.
          if ((fonttbl != null) && (!"".equals(fonttbl)) && (fonttbl.startsWith("{\\fonttbl")))
          {
            FontTableReader fontTableReader = new FontTableReader(fontTable.fonts);
            fontTableReader.parseRtf(fonttbl);
          }
          ColorTableParser colorTable = rtfReader.colorTable;
          String colortbl = rtfReader.destinations.get("colortbl");
          colorTable.parseRtf(colortbl);
          StyleTable styleTable = rtfReader.styleTable;
          String defpro = rtfReader.destinations.get("defpro");
          styleTable.parseRtf(defpro);
          rtfReader.document.lines = rtfReader.elements;
          rtfReader.document.colorTable = rtfReader.colorTable;
          rtfReader.document.fontTable = rtfReader.fontTable;
          rtfReader.document.styleTable = rtfReader.styleTable;
          rtfReader.document.parseLines();
          result.value = rtfReader.document.toText();
        }
        else
        {
          // Text without the RTF prefix is read again from the same bytes as UTF-16LE plain text.
          result.key = getMimeType(13);
          result.value = new String(view.getData(), view.getPosition(), length, "UTF-16LE");
        }
      }
      catch (Throwable e)
      {
        // Any error, including the parse error above, is only logged; the result keeps the HTML
        // key with no value.
        logger.log(Level.SEVERE, e.getMessage(), e);
        logger.severe("RTF format error:" + text);
      }
    }
    return result;
  }

  @Override
  public final byte[] getBytes(String text)
    throws IOException
  {
    // Empty text and text already in RTF skip conversion and are returned as they are.
    if ((text.length() > 0) && (!isRtfText(text)))
    {
      if (logger.isLoggable(Level.FINE))
        logger.fine("HTML2RTF:" + text);
      String prefix = "<!--StartFragment-->";
      // With the StartFragment marker, only the text between the markers is converted; a missing
      // end marker means the rest of the text is used.
      int iStart = text.indexOf(prefix);
      boolean bStart = iStart != -1;
      if (bStart)
      {
        String suffix = "<!--EndFragment-->";
        int iEnd = text.indexOf(suffix);
        if (iEnd == -1)
          iEnd = text.length();
        text = text.substring(iStart + prefix.length(),
          iEnd);
      }
      // Text starting with "<body>" is also treated as HTML.
      if (!bStart)
        bStart = text.startsWith("<body>");
      if (bStart)
      {
        PdfPrintAction pdfPrintAction = new PdfPrintAction();
        String rtf = null;
        try
        {
          rtf = pdfPrintAction.convert(new BufferedReader(new StringReader(text)));
          text = rtf;
          if (logger.isLoggable(Level.FINE))
            logger.fine("HTML2RTF result:" + rtf);
        }
        catch (Throwable e)
        {
          logger.severe("Failed to convert: " + text);
          logger.log(Level.SEVERE, e.getMessage(), e);
          // A failed conversion yields empty RTF, so only the single extra byte is returned.
          rtf = "";
          text = rtf;
        }
      }
      else if (text.startsWith("iVBO"))
      {
        // Text starting with "iVBO" is treated as Base64 PNG and embedded as a picture through an
        // image data URI.
        ImageRtfWriter imageRtfWriter = new ImageRtfWriter();
        StringBuilder builder = new StringBuilder();
        builder.append("src=\"data:image/");
        builder.append("png");
        builder.append(";base64,");
        builder.append(text);
        builder.append("\"");
        imageRtfWriter.setSource(builder.toString());
        builder = new StringBuilder();
        builder.append("{\\rtf1\\ansi");
        builder.append("{\\fonttbl\\f0\\fswiss Helvetica;}");
        builder.append("\\f0\\pard ");
        imageRtfWriter.write(false, builder);
        builder.append('}');
        text = builder.toString();
      }
      else
      {
        // Any other text is passed through RtfText and wrapped in a minimal RTF document with one
        // Helvetica font.
        StringBuilder sb = new StringBuilder();
        sb.append("{\\rtf1\\ansi");
        sb.append("{\\fonttbl\\f0\\fswiss Helvetica;}");
        sb.append("\\f0\\pard ");
        sb.append(RtfText.toRtfText(text));
        sb.append("}");
        text = sb.toString();
      }
    }
    // One byte more than the text's length, filled by StringUtil.toAsciiBytes.
    byte[] bytes = new byte[text.length() + 1];
    StringUtil.toAsciiBytes(text, bytes);
    return bytes;
  }
}
