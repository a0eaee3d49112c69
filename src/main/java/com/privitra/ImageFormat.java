/*
 * Converts between device-independent bitmaps (id 8) and PNG images. parseData reads the bitmap
 * header, palette and pixel rows into a BufferedImage, writes it as a PNG file with a random name
 * in tempDir and returns an img tag pointing at baseUrl. getBytes decodes a Base64 image and
 * writes it back as a bottom-up 24-bit bitmap. Both directions account for pixel rows padded to a
 * multiple of 4 bytes.
 */
package com.privitra;

import com.privitra.tools.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import net.renvatec.utils.DataView;

public final class ImageFormat extends ClipboardFormat
{
  @Override
  public final int getFormatId()
  {
    return 8;
  }

  @Override
  public final void setListedFormatId(int listedFormatId)
  {
  }

  @Override
  public final int getListedFormatId()
  {
    return 8;
  }

  @Override
  public final String getFormatName()
  {
    return "";
  }

  @Override
  public final KeyValuePair parseData(DataView view, int length)
  {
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
        int headerSize = view.getLittleEndian32(); // 40 = sizeof(BITMAPINFOHEADER)
        int width = view.getLittleEndian32();
        int height = view.getLittleEndian32();
        // Skips the planes field to reach the bit count.
        view.skipPosition(2);
        int bitCount = view.getLittleEndian16();
        // Depths below 8 bits per pixel are refused, with the message as the value.
        if (bitCount < 8)
        {
          result.value = ("Color depth " + bitCount + " is not supported by the clipboard");
          logger.severe(result.value);
          return result;
        }
        // Computed as a long so the product cannot overflow int before the comparison. For
        // example, 100x-50 at 24 bits gives 100*50*3 = 15000 bytes, which must not exceed length.
        long pixelBytes = (long)width * Math.abs((long)height) * ((bitCount + 7) / 8);
        if ((width <= 0) || (height == 0) || (pixelBytes > length))
        {
          result.value = ("Invalid bitmap size " + width + "x" + height);
          logger.severe(result.value);
          return result;
        }
        // Each row is aligned to 4 bytes
        int padding = 4 - width * ((bitCount + 7) / 8) % 4;
        // For example, width 3 at 24 bits is 9 bytes, 9 % 4 = 1, so padding is 3. A row already a
        // multiple of 4 gives 4, which is reset to 0.
        if (padding == 4)
          padding = 0;
        // Skips compression and reads the image size. It then skips the 8 bytes of resolution,
        // reads the colours used and discards the colours important.
        view.getLittleEndian32();
        int imageSize = view.getLittleEndian32();
        view.skipPosition(8);
        int colorsUsed = view.getLittleEndian32();
        view.getLittleEndian32();
        // Skips any header beyond the 40 bytes read so far, so the palette or pixels come next.
        view.skipPosition(headerSize - 40);
        int[] palette = null;
        // 1 and 2 are BufferedImage.TYPE_INT_RGB and TYPE_INT_ARGB; only 32-bit bitmaps keep an
        // alpha byte.
        int imageType = 1;
        switch (bitCount)
        {
        case 8:
          imageType = 1;
          int paletteSize;
          // A count of 0 means a full 256-entry palette; the array is always sized 256 even when
          // fewer entries are read.
          if ((colorsUsed < 0) || (colorsUsed > 256))
          {
            result.value = ("Invalid palette size " + colorsUsed);
            logger.severe(result.value);
            return result;
          }
          if (colorsUsed > 0)
            paletteSize = colorsUsed;
          else
            paletteSize = 256;
          palette = new int[256];
          for (int entry = 0; entry < paletteSize; entry++)
          {
            // Each palette entry is blue, green, red, then a reserved byte that is skipped.
            palette[entry] = (view.getByte() | view.getByte() << 8 | view.getByte() << 16);
            view.skipPosition(1);
          }
          break;
        case 16:
          imageType = 1;
          // an uncompressed bitmap may leave its image size at 0: the rows give it
          if (imageSize == 0)
            imageSize = (width * 2 + padding) * Math.abs(height);
          // Moves on so that imageSize bytes remain before the end of the length bytes, when the
          // header is 40 bytes. For example, width 3 gives 6 bytes plus 2 padding per row, so 2
          // rows make 16.
          view.skipPosition(length - imageSize - 40);
          break;
        case 24:
          imageType = 1;
          break;
        case 32:
          imageType = 2;
        }
        BufferedImage image = new BufferedImage(width, Math.abs(height), imageType);
        int row;
        int column;
        if (height < 0)
        {
          // A negative height means a bitmap stored top-down
          int rowCount = -height;
          for (row = 0; row < rowCount; row++)
          {
            for (column = 0; column < width; column++)
              switch (bitCount)
              {
              case 8:
                image.setRGB(column, row, palette[view.getByte()]);
                break;
              case 16:
                image.setRGB(column, row, rgb565ToRgb(view.getByte() | view.getByte() << 8));
                break;
              case 24:
                // Bytes come in blue, green, red order and become 0xRRGGBB after the shifts.
                image.setRGB(column, row, view.getByte() | view.getByte() << 8 | view.getByte() << 16);
                break;
              case 32:
                // 32-bit pixels also carry a fourth byte, which lands in the alpha position.
                image.setRGB(column, row, view.getByte() | view.getByte() << 8 | view.getByte() << 16 | view.getByte() << 24);
              }
            view.skipPosition(padding);
          }
        }
        else
        {
          // A positive height stores rows bottom-up, so the first row read is the bottom row of
          // the image.
          for (row = height - 1; row >= 0; row--)
          {
            for (column = 0; column < width; column++)
              switch (bitCount)
              {
              case 8:
                image.setRGB(column, row, palette[view.getByte()]);
                break;
              case 16:
                image.setRGB(column, row, rgb565ToRgb(view.getByte() | view.getByte() << 8));
                break;
              case 24:
                image.setRGB(column, row, view.getByte() | view.getByte() << 8 | view.getByte() << 16);
                break;
              case 32:
                image.setRGB(column, row, view.getByte() | view.getByte() << 8 | view.getByte() << 16 | view.getByte() << 24);
              }
            view.skipPosition(padding);
          }
        }
        try
        {
          // A random file name gives each bitmap its own file in tempDir.
          String fileName = UUID.randomUUID().toString() + ".png";
          OutputStream stream = new FileOutputStream(new File(tempDir, fileName));
          try
          {
            ImageIO.write(image, "png", stream);
            result.value = ("<img data-sv-img=\"bmp\" src=\"" + this.baseUrl + fileName + "\" width=\"" + image.getWidth() + "\" height=\"" + image.getHeight() + "\">");
          }
          finally
          {
            stream.close();
          }
        }
        catch (IOException e)
        {
          // On failure the value stays null while the key is still the HTML type.
          logger.log(Level.SEVERE, e.getMessage(), e);
        }
      }
    }
    return result;
  }

  //Converts a Base64 image to 24-bit DIB data with a 40-byte header
  @Override
  public final byte[] getBytes(String base64)
    throws IOException
  {
    byte[] imageBytes = Base64.decode(base64);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
    // An unreadable image yields an empty array rather than an exception.
    if (image == null)
      return new byte[0];
    int width = image.getWidth();
    int height = image.getHeight();
    int padding = 4 - width * 3 % 4;
    if (padding == 4)
      padding = 0;
    // For example, width 5 and height 2 give rows of 15 bytes with 1 padding byte, so dataSize is
    // 32 and the buffer is 72 bytes.
    int dataSize = width * height * 3 + padding * height;
    DataView view = new DataView(40 + dataSize);
    // Writes the header fields in order: size, width, positive height (bottom-up), 1 plane, 24
    // bits, no compression and the image size. The rest of the 40 bytes is not written.
    view.setLittleEndian32(40);
    view.setLittleEndian32(width);
    view.setLittleEndian32(height);
    view.setLittleEndian16(1);
    view.setLittleEndian16(24);
    view.setLittleEndian32(0);
    view.setLittleEndian32(dataSize);
    view.setPosition(40);
    // Writes rows bottom-up, each pixel as blue, green, red taken from getRGB's 0xAARRGGBB, with
    // alpha dropped.
    for (int row = height - 1; row >= 0; row--)
    {
      for (int column = 0; column < width; column++)
      {
        int rgb = image.getRGB(column, row);
        view.setByte(rgb & 0xFF);
        view.setByte(rgb >> 8 & 0xFF);
        view.setByte(rgb >> 16 & 0xFF);
      }
      view.skipPosition(padding);
    }
    return view.getData();
  }

  /**
   * Expands the 5-6-5 bits to 8 each by repeating the top bits in the low bits, so 0xFFFF gives
   * 0xFFFFFF and 0 gives 0.
   */
  private static int rgb565ToRgb(int pixel)
  {
    int red = pixel >> 8 & 0xF8;
    int green = pixel >> 3 & 0xFC;
    int blue = pixel << 3 & 0xFF;
    red |= red >> 5;
    green |= green >> 6;
    blue |= blue >> 5;
    return red << 16 | green << 8 | blue;
  }
}
