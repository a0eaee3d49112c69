/*
 * Mutable host and port pair; AssistanceInfo builds its host list from these.
 */
package com.privitra;

public final class HostPort {

   public String host;
   public int port;

   public HostPort(final String host, final int port) {
      super();
      this.host = host;
      this.port = port;
   }
}
