/*
 * Owns the TCP connection to the VNC server, made directly or through a repeater, and cuts the
 * server's byte stream into whole messages. readBytes and readUpdate both fill one shared
 * SimpleBuffer. readUpdate parses a message only far enough to learn its length, reading every
 * rectangle payload into the buffer so the caller can forward it unchanged. bytesPerPixel and
 * cpixelSize, set by the runner from the client's pixel format, size the pixel data, and clipboard
 * text is stored in clipboard with its waiters notified. connect must come before any read, and
 * writes are ignored until connect finishes and after close.
 */
package com.privitra;

import com.privitra.tools.DataUtil;
import com.privitra.tools.SimpleBuffer;
import com.privitra.websocket.vnc.VncConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public final class VncSocketLayer {
   Socket socket = null;
   BufferedInputStream input = null;
   OutputStream output = null;
   SimpleBuffer buffer;
   /**
    * Set at the end of connect and cleared by close; both write methods do nothing while it is
    * false.
    */
   boolean writable;
   /**
    * Bytes per raw pixel; the runner sets it from the client's bits per pixel.
    */
   int bytesPerPixel = 4;
   /**
    * Size of a tight-encoded pixel, at most 3; also set by the runner.
    */
   int cpixelSize = 3;
   public ClipboardData clipboard = new ClipboardData();
   VncConfig config;
   private Logger logger = Logger.getLogger("com.privitra.websocket.vnc.VncSocketLayer");
   /**
    * Hextile subencoding bit that announces a subrectangle count in the tile.
    */
   private int subencodingFlag = 8;
   boolean clipboardDisabled;

   /**
    * Best effort: any exception is swallowed and the references and writable flag are cleared
    * afterwards, so a second call finds no socket and does nothing.
    */
   public final void close() {
      if (this.socket != null) {
         try {
            this.socket.shutdownInput();
            this.socket.shutdownOutput();
            if (this.buffer != null) {
               this.buffer.close();
               this.buffer.data = null;
               this.buffer = null;
            }

            if (this.output != null) {
               this.output.close();
               this.output = null;
            }

            this.socket.close();
            this.socket = null;
         } catch (Throwable e) {
         }

         this.output = null;
         this.socket = null;
         this.writable = false;
      }
   }

   /**
    * Direct mode opens server and port. Through a repeater it reads and discards the 12-byte
    * repeater version, sends repeaterMagic if set, then a 250-byte request naming the target.
    */
   final void connect(VncConfig config) throws IOException {
      this.config = config;
      String server;
      if (config.repeaterHost == null) {
         this.connect(InetAddress.getByName(config.server), config.port);
      } else {
         this.connect(InetAddress.getByName(config.repeaterHost), config.repeaterPort);
         byte[] repeaterVersion = new byte[12];
         DataView.readFully(this.input, repeaterVersion, 0, 12);
         if (this.config.repeaterMagic != null) {
            this.output.write(this.config.repeaterMagic.getBytes("ISO-8859-1"));
            this.output.flush();
         }

         server = this.config.server;
         if (server.startsWith("ID:")) {
            // short repeater ids get a "590" or "59" prefix
            String id = server.substring(3);
            // Examples: ID:7 becomes ID:5907, ID:42 becomes ID:5942, an empty id becomes ID:590,
            // and three or more characters stay as they are. A host name gets ":port" appended
            // instead.
            if (id.length() < 2) {
               id = "590" + id;
               server = "ID:" + id;
            } else if (id.length() < 3) {
               id = "59" + id;
               server = "ID:" + id;
            }
         } else {
            server = server + ":" + this.config.port;
         }

         byte[] serverBytes = server.getBytes("ISO-8859-1");
         // The target name must fit the 250-byte field; the remaining bytes stay zero.
         byte[] request = new byte[250];
         System.arraycopy(serverBytes, 0, request, 0, serverBytes.length);
         this.output.write(request);
         this.output.flush();
      }

      this.writable = true;
   }

   final void connect(InetAddress address, int port) throws IOException {
      this.socket = new Socket();
      // 32-second connect timeout; Nagle is disabled so small client messages leave at once, and
      // input is buffered in 16000 bytes.
      this.socket.connect(new InetSocketAddress(address, port), 32000);
      this.socket.setTcpNoDelay(true);
      this.input = new BufferedInputStream(this.socket.getInputStream(), 16000);
      this.output = this.socket.getOutputStream();
      this.buffer = new SimpleBuffer(409600, this.input);
   }

   // compact length of the tight encoding: 1 to 3 bytes; lengthSize[0] receives the number of bytes used
   private static int readCompactLength(byte[] data, int offset, byte[] lengthSize) {
      // Example: bytes 0x90 0x03 give 16 + (3 << 7) = 400 with lengthSize 2; only the third byte
      // contributes all 8 bits.
      byte first = data[offset];
      int length = first & 127;
      lengthSize[0] = 1;
      if ((first & 128) != 0) {
         byte second = data[offset + 1];
         length |= (second & 127) << 7;
         lengthSize[0] = 2;
         if ((second & 128) != 0) {
            length |= (data[offset + 2] & 255) << 14;
            lengthSize[0] = 3;
         }
      }

      return length;
   }

   /**
    * Rejects negative sizes and sizes above Integer.MAX_VALUE; callers compute in long, so a
    * product like width times height times bytesPerPixel cannot wrap before this check.
    */
   private static int checkedLength(long length) throws IOException {
      if (length < 0 || length > Integer.MAX_VALUE) {
         throw new IOException("invalid length: " + length);
      }

      return (int)length;
   }

   // reads one whole server message into the buffer, skipping over the rectangle payloads
   public final SimpleBuffer readUpdate() throws IOException {
      byte[] lengthSize = new byte[1];
      // read(1, true) starts the buffer afresh with the type byte; later reads append, so data[0]
      // is the type and position marks the end of the last read.
      this.buffer.read(1, true);
      switch(this.buffer.data[0] & 255) {
      case 0: {
         // A padding byte and the 16-bit rectangle count; each rectangle then has a 12-byte header
         // of x, y, width, height and a 32-bit encoding.
         this.buffer.read(3, false);
         int rectangles = DataUtil.getBigEndian16(this.buffer.data, this.buffer.position - 2);

         for(int index = 0; index < rectangles; ++index) {
            this.buffer.read(12, false);
            int x = DataUtil.getBigEndian16(this.buffer.data, this.buffer.position - 12);
            int y = DataUtil.getBigEndian16(this.buffer.data, this.buffer.position - 10);
            int width = DataUtil.getBigEndian16(this.buffer.data, this.buffer.position - 8);
            int height = DataUtil.getBigEndian16(this.buffer.data, this.buffer.position - 6);
            int encoding = DataUtil.getBigEndian32(this.buffer.data, this.buffer.position - 4);
            switch(encoding) {
            // -261 carries one byte, while -258 and -232 carry nothing beyond the header.
            case -261:
               this.buffer.read(1, false);
               break;
            case -258:
            case -232:
               break;
            case -240:
               // A zero-area rectangle carries no payload and moves on to the next rectangle.
               if (width * height == 0) {
                  continue;
               }

               // Two bitmaps of (width + 7) / 8 bytes per row plus 6 bytes; for 16x16 that is 2 *
               // 16 * 2 + 6 = 70.
               this.buffer.read(((width + 7) / 8 * height << 1) + 6, false);
               break;
            case -239:
               if (width * height == 0) {
                  continue;
               }

               // Pixels plus a one-bit-per-pixel mask; for 16x16 at 4 bytes per pixel, 1024 + 32 =
               // 1056.
               this.buffer.read(checkedLength((long)width * height * this.bytesPerPixel + (long)((width + 7) / 8) * height), false);
               break;
            case -223:
               // No payload; the new size is kept so restart requests the whole new screen.
               this.config.width = width;
               this.config.height = height;
               break;
            case 0:
               // Example: 100x50 at 4 bytes per pixel is 20000 bytes.
               this.buffer.read(checkedLength((long)width * height * this.bytesPerPixel), false);
               break;
            case 1:
               this.buffer.read(4, false);
               break;
            case 5: {
               // hextile: walk the 16x16 tiles
               int right = x + width;
               int bottom = y + height;

               for(int tileY = y; tileY < bottom; tileY += 16) {
                  int tileHeight = Math.min(16, bottom - tileY);

                  for(int tileX = x; tileX < right; tileX += 16) {
                     int tileWidth = Math.min(16, right - tileX);
                     this.buffer.read(1, false);
                     int subencoding = this.buffer.data[this.buffer.position - 1] & 255;
                     // Bit 1 means a raw tile. Otherwise bits 2 and 4 each add one pixel value,
                     // subencodingFlag adds a count byte and 2 bytes per subrectangle, and bit 16
                     // adds a pixel per subrectangle. Edge tiles are cut to the rectangle: width
                     // 40 gives tiles 16, 16 and 8.
                     if ((subencoding & 1) != 0) {
                        this.buffer.read(tileWidth * tileHeight * this.bytesPerPixel, false);
                     } else {
                        if ((subencoding & 2) != 0) {
                           this.buffer.read(this.bytesPerPixel, false);
                        }

                        if ((subencoding & 4) != 0) {
                           this.buffer.read(this.bytesPerPixel, false);
                        }

                        if ((subencoding & this.subencodingFlag) != 0) {
                           this.buffer.read(1, false);
                           int subrects = this.buffer.data[this.buffer.position - 1] & 255;
                           int size = subrects << 1;
                           if ((subencoding & 16) != 0) {
                              size += subrects * this.bytesPerPixel;
                           }

                           this.buffer.read(size, false);
                        }
                     }
                  }
               }
               break;
            }
            case 7: {
               // tight
               this.buffer.read(1, false);
               int control = this.buffer.data[this.buffer.position - 1] & 255;
               switch(control >> 4) {
               // Fill: a single pixel of cpixelSize bytes.
               case 8:
                  this.buffer.read(this.cpixelSize, false);
                  continue;
               case 9: {
                  int position = this.buffer.position;
                  // Three bytes are read up front because a compact length takes at most three;
                  // bytes already read past the length are subtracted. With length 100 in one
                  // byte, 2 data bytes are already in, so 98 more follow.
                  this.buffer.read(3, false);
                  int length = readCompactLength(this.buffer.data, position, lengthSize);
                  this.buffer.read(length - (3 - lengthSize[0]), false);
                  continue;
               }
               default: {
                  int filter = 0;
                  // Bit 64 means a filter id byte follows; without it the filter is 0.
                  if ((control & 64) != 0) {
                     this.buffer.read(1, false);
                     filter = this.buffer.data[this.buffer.position - 1] & 255;
                  }

                  switch(filter) {
                  case 0:
                  case 2: {
                     int size = checkedLength((long)width * height * this.cpixelSize);
                     // Data under 12 bytes comes uncompressed without a length; 2x2 at 3 bytes is
                     // 12, so it takes the compact-length path.
                     if (size <= 11) {
                        this.buffer.read(size, false);
                        continue;
                     }

                     int position = this.buffer.position;
                     this.buffer.read(3, false);
                     int length = readCompactLength(this.buffer.data, position, lengthSize);
                     this.buffer.read(length - (3 - lengthSize[0]), false);
                     continue;
                  }
                  case 1: {
                     this.buffer.read(1, false);
                     // The byte holds the colour count minus one. Two colours use one bit per
                     // pixel, padded per row: 10x4 gives 4 * 2 = 8 bytes, read directly since
                     // under 12. More colours use one byte per pixel.
                     int colors = (this.buffer.data[this.buffer.position - 1] & 255) + 1;
                     this.buffer.read(colors * this.cpixelSize, false);
                     int size = colors == 2 ? height * ((width + 7) / 8) : checkedLength((long)width * height);
                     if (size <= 11) {
                        this.buffer.read(size, false);
                        continue;
                     }

                     int position = this.buffer.position;
                     this.buffer.read(3, false);
                     int length = readCompactLength(this.buffer.data, position, lengthSize);
                     this.buffer.read(length - (3 - lengthSize[0]), false);
                     continue;
                  }
                  default:
                     // Other filter ids read nothing further.
                     continue;
                  }
               }
               }
            }
            case 16:
               // A 4-byte length followed by that many bytes.
               this.buffer.read(4, false);
               this.buffer.read(checkedLength(DataUtil.getBigEndian32(this.buffer.data, this.buffer.position - 4)), false);
               break;
            default:
               // The payload of an unknown encoding is not read; it is only logged.
               this.logger.warning("unsupported VNC encoding:" + encoding + " available:" + this.input.available());
               break;
            }
         }
         break;
      }
      case 1: {
         // Read straight from the stream: 5 header bytes with the entry count at offset 3, then 6
         // bytes per entry, all discarded; 256 entries make 1536 bytes.
         byte[] header = new byte[5];
         DataView.readFully(this.input, header, 0, 5);
         int size = DataUtil.getBigEndian16(header, 3) * 6;
         DataView.readFully(this.input, new byte[size], 0, size);
         this.buffer.reset();
         break;
      }
      case 2:
         this.buffer.reset();
         break;
      case 3: {
         // Three padding bytes and a 32-bit length, then text decoded as ISO-8859-1 and stored as
         // a text/plain pair, with waiters on clipboard.lock woken. With the clipboard disabled
         // the length is set to 0, so the runner forwards nothing.
         this.buffer.read(7, false);
         int length = checkedLength(DataUtil.getBigEndian32(this.buffer.data, this.buffer.position - 4));
         this.buffer.read(length, false);
         if (this.clipboardDisabled) {
            this.buffer.length = 0;
         } else {
            this.clipboard.data = new KeyValuePair();
            this.clipboard.data.key = "text/plain";
            this.clipboard.data.value = new String(this.buffer.data, this.buffer.position - length, length, StandardCharsets.ISO_8859_1);
            synchronized(this.clipboard.lock) {
               this.clipboard.lock.notifyAll();
            }
         }
         break;
      }
      // The type byte alone is returned.
      case 13:
         break;
      default:
         // Unknown type: whatever input is already available is drained into the buffer and
         // discarded.
         this.buffer.read(this.input.available(), false);
         this.buffer.reset();
         this.logger.warning("unsupported framebuffer:" + (this.buffer.data[0] & 255));
      }

      return this.buffer;
   }

   public final SimpleBuffer readBytes(int length, boolean reset) throws IOException {
      // Returns the shared buffer rather than a copy; its contents last only until the next read.
      this.buffer.read(length, reset);
      return this.buffer;
   }

   public final void write(byte[] data, int offset, int length) throws IOException {
      if (this.writable) {
         // Each write is flushed so handshake replies reach the server at once.
         this.output.write(data, offset, length);
         this.output.flush();
      }
   }

   public final void write(byte[] data) throws IOException {
      if (this.writable) {
         this.write(data, 0, data.length);
      }
   }
}
