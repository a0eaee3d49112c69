/*
 * Writes an AudioFormat into a DataView as seven little-endian fields, 18 bytes in all, followed
 * by dataLength bytes copied from format.data.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public final class WaveFormat extends AudioFormat {

   public static void writeHeader(final DataView view, final AudioFormat format) {
      view.setLittleEndian16(format.formatTag);
      view.setLittleEndian16(format.channels);
      view.setLittleEndian32(format.samplesPerSec);
      view.setLittleEndian32(format.avgBytesPerSec);
      view.setLittleEndian16(format.blockAlign);
      view.setLittleEndian16(format.bitsPerSample);
      view.setLittleEndian16(format.dataLength);
      if (format.dataLength > 0) {
         // The copy targets the current position and skipPosition then moves past it, so later
         // writes follow the extra bytes.
         view.copyFromByteArray(format.data, 0, view.getPosition(), format.dataLength);
         view.skipPosition(format.dataLength);
      }
   }

}
