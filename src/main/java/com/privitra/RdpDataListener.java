/*
 * Callback interface, extending ProtocolHandler, that receives slow-path and fast-path payloads,
 * named virtual channel data, rail message strings, capability changes, the ready-to-send signal
 * with the server's capabilities, and messages with an error code.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public interface RdpDataListener extends ProtocolHandler {

   public void processSlowPath(DataView payload) throws IOException;

   public void processFastPath(DataView payload, int pos, int size) throws IOException;

   public void isReadyToSend(ServerCapability coreCapabilities) throws IOException;

   public void processChannel(DataView payload, String channelName) throws IOException;

   public void onCapabilityChange(int changeFlags, ServerCapability capability) throws IOException;

   public void processRailChannel(String railMsg) throws IOException;

   /**
    * Shows a message
    *
    * @param message      the message text
    * @throws IOException
    */
   public void showMessge(int errorInfo, String message) throws IOException;

}
