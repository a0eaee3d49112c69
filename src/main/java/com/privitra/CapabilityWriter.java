/*
 * Writes the client's capability sets into a DataView, appending each write at the view's current
 * position. Each set is a 16-bit little-endian ID, then a 16-bit total length that counts the
 * 4-byte header, then the body. The static writers are independent, so a caller builds the
 * capability list by calling them in the order the sets should appear. Each declared length must
 * equal the bytes its method writes, or everything after it is misread.
 * readVirtualChannelCapability reads back the server's flags.
 */
package com.privitra;

import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 *  Writes the RDP capability sets
 *
 */
public class CapabilityWriter {

   /**
    * The two 16-byte blocks are written verbatim inside writeBitmapCodecsCapability, so changing their
    * length changes that block's size.
    */
   public static final byte[] keyBlockA = { 0x5C, 0x03, 0x0B, 0x4F, 0x54, (byte) 0xb1, 0x7A, 0x14, (byte) 0x9e, (byte) 0x9f, (byte) 0x85, 0x08, (byte) 0xcb, 0x0f, 0x36, (byte) 0xFF };

   public static final byte[] keyBlockB = { (byte) 0x8f, 0x65, (byte) 0x98, (byte) 0xc4, 0x10, 0x23, 0x41, 0x02, 0x18, (byte) 0x9a, (byte) 0xac, 0x45, 0x69, (byte) 0xC2, (byte) 0xe8, (byte) 0xfe };

   public static final Logger LOGGER = Logger.getLogger(CapabilityWriter.class.getName());

   public RdpConfig config;

   public CapabilityWriter(final RdpConfig config) {
      this.config = config;
   }

   /**
    * Advances the view 8 bytes without writing values through it.
    */
   public static final void writePadding(final DataView payload) {
      payload.skipPosition(8);

   }

   public static final void writeBrushCapability(final DataView payload) {
      // capability ID
      payload.setLittleEndian16(0x000f);
      // lengthCapability
      payload.setLittleEndian16(8);
      // The 4-byte header plus this 4-byte body gives the declared length of 8.
      payload.setLittleEndian32(0);

   }

   public static final void writeFontCapability(final DataView payload) {
      payload.setLittleEndian16(14); // capability ID
      payload.setLittleEndian16(8); // lengthCapability
      // The header, one 16-bit value and 2 padding bytes make the declared 8.
      payload.setLittleEndian16(1);
      payload.skipPosition(2); // padding 2
   }

   public static final void writeSoundCapability(final DataView payload) {
      payload.setLittleEndian16(12); // capability ID
      payload.setLittleEndian16(8); // lengthCapability
      payload.setLittleEndian16(1);
      payload.skipPosition(2); // padding 2
   }

   public static final void writeBitmapCacheCapability(final DataView payload) {
      payload.setLittleEndian16(0x0004); // capability ID
      payload.setLittleEndian16(0x0028); // lengthCapability

      // The 4-byte header, 24 skipped bytes and six 16-bit values add up to the declared 40
      // (0x28).
      payload.skipPosition(24);
      payload.setLittleEndian16(200);
      payload.setLittleEndian16(256);
      payload.setLittleEndian16(300);
      payload.setLittleEndian16(1024);
      payload.setLittleEndian16(262);
      payload.setLittleEndian16(0x1000);
   }

   public static final void writeColorCacheCapability(final DataView payload) {
      payload.setLittleEndian16(10); // capability ID
      payload.setLittleEndian16(8); // lengthCapability
      payload.setLittleEndian16(6);
      payload.setLittleEndian16(0);
   }

   public static final void writeActivationCapability(final DataView payload) {
      payload.setLittleEndian16(7); // capability ID
      payload.setLittleEndian16(12); // lengthCapability
      // Four 16-bit zero fields; with the header they make the declared 12 bytes.
      payload.setLittleEndian16(0);
      payload.setLittleEndian16(0);
      payload.setLittleEndian16(0);
      payload.setLittleEndian16(0);
   }

   public static final void writeControlCapability(final DataView payload) {
      payload.setLittleEndian16(5); // capability ID
      payload.setLittleEndian16(12); // lengthCapability
      payload.setLittleEndian16(0);
      payload.setLittleEndian16(0);
      payload.setLittleEndian16(2);
      payload.setLittleEndian16(2);
   }

   public static final void writePointerCapability(final DataView payload) {
      payload.setLittleEndian16(8); // capability ID
      payload.setLittleEndian16(10); // lengthCapability
      // The header plus three 16-bit values is 10 bytes.
      payload.setLittleEndian16(1);
      payload.setLittleEndian16(20);
      payload.setLittleEndian16(20);
   }

   public static final void writeShareCapability(final DataView payload) {
      payload.setLittleEndian16(9); // capability ID
      payload.setLittleEndian16(8); // lengthCapability
      payload.setLittleEndian16(0);
      payload.setLittleEndian16(0);
   }

   public static final void writeGlyphCapability(final DataView payload) {
      payload.setLittleEndian16(16); // capability ID
      payload.setLittleEndian16(52); // lengthCapability
      // This 40-byte table, three 16-bit values and 2 padding bytes follow the header, totalling
      // the declared 52.
      payload.setBytes(new byte[] { (byte) 0xfe, 0, 4, 0, (byte) 0xfe, 0, 4, 0, (byte) 0xfe, 0, 8, 0, (byte) 0xfe, 0, 8, 0, (byte) 0xfe, 0, 16, 0, (byte) 0xfe, 0, 32, 0, (byte) 0xfe, 0, 64, 0, (byte) 0xfe, 0, -128, 0, (byte) 0xfe, 0, 0, 1, 64, 0, 0, 1 });

      payload.setLittleEndian16(256);
      payload.setLittleEndian16(256);
      payload.setLittleEndian16(0x0002);
      payload.skipPosition(2); // padding 2
   }

   public static final void writeVirtualChannelCapability(final DataView payload) {
      payload.setLittleEndian16(20); // capability ID
      payload.setLittleEndian16(12); // lengthCapability
      payload.setLittleEndian32(0);
      // The advertised chunk length comes from AbstractChannel.CHANNEL_CHUNK_LENGTH, so changing
      // that constant changes what is sent.
      payload.setLittleEndian32(AbstractChannel.CHANNEL_CHUNK_LENGTH);
   }

   /**
    * Reads the server's virtual channel capability set after its header: the flags, where bit 1
    * says the server compresses channel data.
    */
   public static final int readVirtualChannelCapability(final DataView payload) {
      final int flags = payload.getLittleEndian32();
      // Logged only at FINE level; the caller decides what to do with the flags.
      LOGGER.fine("virtual channel flags:" + flags);
      return flags;
   }

   public static final void writeRailCapability(final DataView payload) {
      payload.setLittleEndian16(23); // capability ID
      payload.setLittleEndian16(8); // lengthCapability
      // The header plus one 32-bit value gives the declared 8.
      payload.setLittleEndian32(3);
   }

   public static final void writeWindowListCapability(final DataView payload) {
      payload.setLittleEndian16(24); // capability ID
      payload.setLittleEndian16(11); // lengthCapability
      payload.setLittleEndian32(2);
      // This single byte makes the set 11 bytes (4+4+1+2), matching its declared length.
      payload.setByte(3);
      payload.setLittleEndian16(12);
   }

   public static final void writeLargePointerCapability(final DataView payload) {
      payload.setLittleEndian16(27); // capability ID
      payload.setLittleEndian16(6); // lengthCapability
      payload.setLittleEndian16(1);
   }

   public static final void writeSurfaceCommandsCapability(final DataView payload) {
      payload.setLittleEndian16(28); // capability ID
      payload.setLittleEndian16(12); // lengthCapability
      payload.setLittleEndian32(0x52);
      // The 4 skipped bytes complete the declared 12 (4 header + 4 flags + 4).
      payload.skipPosition(4);
   }

   /**
    * Writes a fixed codec set whose declared length 0x5f (95) is the sum of everything below: the
    * 4-byte header, the two 16-byte blocks, and 59 bytes of single bytes and 16- and 32-bit
    * fields. Adding, dropping or resizing any field requires updating that length.
    */
   public final static void writeBitmapCodecsCapability(final DataView payload) {
      // capability ID
      payload.setLittleEndian16(0x001D);
      // lengthCapability
      payload.setLittleEndian16(0x005f);
      payload.setByte(0x02);
      payload.setBytes(keyBlockA);

      payload.setByte((byte) 0x03);
      payload.setLittleEndian16(0x0031);
      payload.setLittleEndian32(0x00000031);
      payload.setLittleEndian32(0x00000001);
      payload.setLittleEndian32(0x00000025);
      payload.setLittleEndian16(0xCBC0);
      payload.setLittleEndian32(0x08);
      payload.setLittleEndian16(0x0001);
      payload.setLittleEndian16(0xCBC1);
      payload.setLittleEndian32(0x001D);
      payload.setByte(1);
      payload.setLittleEndian16(0xCFC0);
      payload.setLittleEndian16(0x02);
      payload.setLittleEndian16(0x08);
      payload.setLittleEndian16(0x0100);
      payload.setLittleEndian16(0x40);

      payload.setByte(0);
      payload.setByte(1);
      payload.setByte(1);
      payload.setByte(1);
      payload.setLittleEndian16(0x0100);
      payload.setLittleEndian16(0x40);
      payload.setByte(0);
      payload.setByte(1);
      payload.setByte(1);
      payload.setByte(0x04);
      payload.setBytes(keyBlockB);
      payload.setByte(1);
      payload.setLittleEndian16(0x0003);
      payload.setByte(1);
      payload.setByte(1);
      payload.setByte(0x03);
   }
}
