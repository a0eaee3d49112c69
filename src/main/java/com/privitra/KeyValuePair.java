/*
 * Holds a key, a value and optional raw bytes; format joins key and value with a semicolon and
 * leaves data out.
 */
package com.privitra;

public final class KeyValuePair {

   public String key, value;
   public byte[] data;

   public KeyValuePair(final String key, final String value) {
      this.key = key;
      this.value = value;
   }

   public KeyValuePair() {
   }

   public final String format() {

      return key + ';' + value;
   }
}
