/*
 * Contract for objects that can produce their contents as a byte array.
 */
package com.privitra;

public interface ByteSource {
   public byte[] toBytes();
}
