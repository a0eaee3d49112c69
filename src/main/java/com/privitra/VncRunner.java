/*
 * Relays a VNC (RFB) server connection to a web client. run() can probe the port first, then opens
 * a VncSocketLayer, forwards each handshake message and then each whole server message through
 * sendData, while onData writes client bytes back to the server. handshakeState is set by run() on
 * the reading thread and read by onData. It tells onData when to answer the password challenge
 * itself, when to patch the share flag and when the client's pixel format arrives. Shadow viewers
 * added through addShadowProcessor pause the read loop through sendPending and lock until
 * broadcastToShadows releases it, and exit() tears down the socket and wakes any waiter.
 */
package com.privitra;

import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.tool.PortCheker;
import com.privitra.tools.DataUtil;
import com.privitra.tools.SimpleBuffer;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.vnc.VncConfig;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class VncRunner extends Runner {
   /**
    * Monitor the read loop waits on while sendPending is set; exit and broadcastToShadows notify
    * it after changing the flags.
    */
   private Object lock = new Object();
   /**
    * Becomes true only after the server init message has been relayed, and is cleared by exit.
    */
   public boolean connected = false;
   private VncConfig config;
   /**
    * When true, onData answers the VNC challenge with config.pwd and sets the share flag from
    * config, and handleMsLogon takes its credentials from config. onData clears it once the share
    * byte has been patched, so later client messages pass unchanged.
    */
   public boolean useConfigCredentials;
   /**
    * True while shadows wait for the reply to "3EA"; the read loop reads nothing from the server
    * until broadcastToShadows clears it.
    */
   private volatile boolean sendPending;

   /**
    * The same object as processor, cast once the socket is connected; sendData depends on it.
    */
   private RangeBroadcastDataProcessor vncProcessor;
   /**
    * Handshake progress: 0 initially, 3 when a client auth reply is expected, 5 when the client
    * init with the share flag comes next, 7 once the server init is forwarded and the next client
    * message of type 0 is read as the pixel format, 15 after that.
    */
   private volatile int handshakeState = 0;
   /**
    * The 16-byte VNC challenge, kept only until sendAuthResponse encrypts it in place and clears
    * it.
    */
   private byte[] challenge = null;
   /**
    * Shadows waiting for the next broadcastToShadows call; the list is emptied after each
    * broadcast.
    */
   private ArrayList<DataProcessor> shadowProcessors = new ArrayList<>();
   /**
    * Loop condition of run(); exit clears it so the loop and any pending wait end.
    */
   private volatile boolean running;
   public VncSocketLayer socketLayer;

   public VncRunner(DataProcessor processor, OutputInterface outInterface, VncConfig config) {
      super(processor, outInterface);
      this.setName("VNC");
      this.config = config;
   }

   /**
    * The flags are cleared before notifying, so a woken read loop sees running false and leaves.
    * super.exit runs only while a socket layer still exists, so on a second call only the notify
    * has any effect.
    */
   public final void exit() {
      this.connected = false;
      this.running = false;
      synchronized(this.lock) {
         this.lock.notifyAll();
      }
      if (this.socketLayer != null) {
         this.socketLayer.close();
         this.socketLayer = null;
         super.exit();
      }
   }

   public final void run() {
      // A positive portCheckTimes probes the port first. An unknown host or a closed port is
      // reported to the client and the method returns without opening a session.
      if (this.config.portCheckTimes > 0) {
         PortCheker checker = new PortCheker(this.config.server, this.config.port, this.config.portCheckTimes, this.config.portCheckInterval);
         checker.run();
         if (checker.isUnknownHost) {
            this.logger.severe("Checker: Unknown host: " + this.config.server);

            try {
               this.processor.showMessge(Information.ERROR_UNKNOW_HOST, null);
               return;
            } catch (IOException e) {
               return;
            }
         }

         if (!checker.connected) {
            this.logger.severe("Checker: Port: " + this.config.port + " is not open");

            try {
               this.processor.showMessge(Information.ERROR_CONNECTION_REFUSED, null);
               return;
            } catch (IOException e) {
               return;
            }
         }
      }

      this.running = true;
      this.socketLayer = new VncSocketLayer();

      try {
         this.socketLayer.connect(this.config);
         this.logger.info("connected to " + this.config.server + " encoding:" + this.config.encoding);
      } catch (UnknownHostException e) {
         this.logger.log(Level.SEVERE, e.getMessage(), e);
         e.printStackTrace();

         try {
            this.processor.showMessge(Information.ERROR_UNKNOW_HOST, this.config.server);
         } catch (IOException e1) {
         }

         this.outInterface.close(0, null);
         this.exit();
         return;
      } catch (Throwable e) {
         this.logger.log(Level.SEVERE, e.getMessage(), e);

         try {
            this.processor.showMessge(Information.ERROR_GENERAL, this.getErrMsg(e));
         } catch (IOException e1) {
            this.logger.log(Level.SEVERE, e1.getMessage(), e1);
         }

         this.outInterface.close(0, null);
         this.exit();
         return;
      }

      // sendData uses this cast, so no handshake data may be forwarded before it.
      this.vncProcessor = (RangeBroadcastDataProcessor)this.processor;

      SimpleBuffer buffer;
      try {
         // The 12-byte protocol version goes to the client unchanged, then the 4-byte security
         // type; the client's replies arrive through onData.
         buffer = this.socketLayer.readBytes(12, true);
         this.sendData(buffer.data, buffer.length);
         buffer = this.socketLayer.readBytes(4, true);
         this.sendData(buffer.data, buffer.length);
         // security type: -6 MS-Logon, 1 none, 2 VNC authentication
         switch(DataUtil.getBigEndian32(buffer.data, 0)) {
         // The state is set before each sendData, so a reply the client sends in response finds
         // the new state in onData.
         case -6:
            buffer = this.socketLayer.readBytes(24, true);
            this.handshakeState = 3;
            this.sendData(buffer.data, buffer.length);
            buffer = this.socketLayer.readBytes(4, true);
            this.handshakeState = 5;
            this.sendData(buffer.data, buffer.length);
            break;
         // No authentication: the next client message is already the client init.
         case 1:
            this.handshakeState = 5;
            break;
         // The challenge is copied because the shared buffer is overwritten by the next read.
         case 2:
            buffer = this.socketLayer.readBytes(16, true);
            this.challenge = new byte[16];
            System.arraycopy(buffer.data, 0, this.challenge, 0, 16);
            this.handshakeState = 3;
            this.sendData(buffer.data, buffer.length);
            buffer = this.socketLayer.readBytes(4, true);
            this.handshakeState = 5;
            this.sendData(buffer.data, buffer.length);
         }

         // Server init: 24 fixed bytes, with width at offset 0, height at 2 and the name length at
         // 20.
         buffer = this.socketLayer.readBytes(24, true);
         int nameLength = DataUtil.getBigEndian32(buffer.data, 20);
         // A name length above Integer.MAX_VALUE comes out negative from the signed 32-bit read
         // and is rejected here.
         if (nameLength < 0) {
            throw new IOException("invalid name length: " + nameLength);
         }

         // The name is read into the same buffer without reset, so it follows the 24 header bytes
         // before the message is forwarded.
         this.socketLayer.readBytes(nameLength, false);
         // State 7 is set before forwarding, so the client's pixel format that follows is
         // recognised in onData.
         this.handshakeState = 7;
         this.sendData(buffer.data, buffer.length);
         this.config.width = DataUtil.getBigEndian16(buffer.data, 0);
         this.config.height = DataUtil.getBigEndian16(buffer.data, 2);
         // Recording metadata uses the screen size just parsed and the server_bpp currently in
         // config; the name falls back to the server address.
         if (this.config.sessionRecord > 0) {
            Map<String, String> recordingInfo = new HashMap<String, String>();
            String name;
            if (this.config.recordingFileName != null) {
               name = this.config.recordingFileName;
            } else {
               name = this.config.server;
            }

            recordingInfo.put("name", name);
            recordingInfo.put("width", String.valueOf(this.config.width));
            recordingInfo.put("height", String.valueOf(this.config.height));
            recordingInfo.put("color", String.valueOf(this.config.server_bpp));
            recordingInfo.put("namesuffix", ".vncv");
            recordingInfo.put("filetag", "VNCV");
            recordingInfo.put("session", AbstractSessionHandler.sessionInfo2Json(this.processor.sessionInfo, false));
            this.processor.startSessionRecording(recordingInfo, this.config.sessionRecord);
         }
      } catch (IOException e) {
         // Any I/O failure during the handshake ends the session without a message to the client.
         this.exit();
         return;
      }

      this.connected = true;

      while(this.running) {
         try {
            // Both flags are checked again under lock, and broadcastToShadows notifies under the
            // same lock after clearing sendPending, so a wakeup between check and wait cannot be
            // missed. An interrupted wait only loops again.
            while(this.sendPending && this.running) {
               try {
                  synchronized(this.lock) {
                     if (this.sendPending && this.running) this.lock.wait();
                  }
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

            // A buffer of length 0, as readUpdate leaves for a suppressed clipboard message, is
            // not forwarded.
            if (this.running && (buffer = this.socketLayer.readUpdate()).length > 0) {
               this.sendData(buffer.data, buffer.length);
            }
         } catch (IOException e) {
            // A read failure leaves the loop and the session is torn down by exit below.
            break;
         }
      }

      this.exit();
   }

   public final int getWidth() {
      return 0;
   }

   public final int getHeight() {
      return 0;
   }

   // server data goes to the client behind a two-byte header starting with '0'
   private void sendData(byte[] data, int length) throws IOException {
      // Example: the 12-byte version becomes a 14-byte message with the data from offset 2 on and
      // the second header byte left 0.
      byte[] message = new byte[length + 2];
      message[0] = '0';
      System.arraycopy(data, 0, message, 2, length);
      this.vncProcessor.broadcast(message, 0, length + 2);
   }

   /**
    * Bytes from offset to the end of data are written to the server. Nothing happens before run()
    * has created the socket layer.
    */
   public final void onData(byte[] data, int offset) throws IOException {
      if (this.socketLayer != null) {
         if (this.useConfigCredentials) {
            switch(this.handshakeState) {
            case 3:
               // Only the length of the client's reply is checked; its content is dropped and the
               // challenge encrypted with config.pwd is sent instead.
               if (data.length - offset == 16 || data.length - offset == 320) {
                  this.sendAuthResponse();
                  return;
               }

               throw new IOException("Auth PDU exprected");
            case 5:
               // The first byte of the client init is overwritten and then written below.
               data[offset] = (byte)(this.config.share ? 1 : 0);
               this.useConfigCredentials = false;
            }
         }

         this.socketLayer.write(data, offset, data.length - offset);
         // In state 7 a client message of type 0 is taken as the pixel format, with bits per pixel
         // at offset+4.
         if (this.handshakeState == 7 && data[offset] == 0) {
            this.config.server_bpp = data[offset + 4];
            // Example: 32 bits per pixel gives 4 bytes per pixel and a tight pixel size capped at
            // 3, while 16 bits gives 2 for both.
            int pixelSize = this.socketLayer.bytesPerPixel = this.config.server_bpp / 8;
            if (pixelSize > 3) {
               pixelSize = 3;
            }

            this.socketLayer.cpixelSize = pixelSize;
            // State 15 stops later type 0 messages from being read as pixel formats.
            this.handshakeState = 15;
         }
      }

   }

   /**
    * Does nothing unless run() stored a challenge. The password is cut to 8 characters and
    * zero-padded into an 8-byte key. The 16-byte challenge is encrypted as two DES blocks in ECB
    * mode, written to the server and then cleared, so it is answered once.
    */
   public final void sendAuthResponse() throws IOException {
      if (this.challenge == null) {
         return;
      } else {
         String password = this.config.pwd;
         if (password.length() > 8) {
            password = password.substring(0, 8);
         }

         byte[] keyBytes = new byte[8];
         System.arraycopy(password.getBytes(), 0, keyBytes, 0, password.length());

         // VNC authentication uses the password with the bit order of each byte mirrored as DES key
         for(int i = 0; i < 8; ++i) {
            byte source = keyBytes[i];
            byte mirrored = 0;
            // Bits 0 to 6 of the source move to bits 7 down to 1; for example 0x01 becomes 0x80
            // and 0x02 becomes 0x40.
            for(int bit = 7; bit > 0; --bit) {
               mirrored += (source & 1) << bit;
               source >>= 1;
            }

            keyBytes[i] = mirrored;
         }

         try {
            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The ciphertext overwrites the challenge; 16 bytes are exactly two blocks, so no
            // padding is needed.
            cipher.doFinal(this.challenge, 0, 16, this.challenge, 0);
         } catch (Exception e) {
            throw new IOException(e);
         }

         this.socketLayer.write(this.challenge, 0, this.challenge.length);
         this.challenge = null;
      }
   }

   public final void sendMouse(int flags, int x, int y) {
   }

   public final void sendScancode(int flags, int scancode, int id) {
   }

   public final void sendUnicode(int code) {
   }

   public final void sendKeyboardSynchronize(boolean scrollLock, boolean numLock, boolean capsLock, int id) {
   }

   /**
    * Builds a 10-byte update request: type 3, incremental flag 0, then x, y, width and height as
    * big-endian 16-bit values from inclusive bounds. For example (0, 0, 1023, 767) gives width
    * 1024 and height 768. It is passed through onData like a client message.
    */
   public final void refresh(int left, int top, int right, int bottom) throws IOException {
      int width = right - left + 1;
      int height = bottom - top + 1;
      byte[] request = new byte[10];
      request[0] = 3;
      request[1] = 0;
      request[2] = (byte)(left >> 8);
      request[3] = (byte)left;
      request[4] = (byte)(top >> 8);
      request[5] = (byte)top;
      request[6] = (byte)(width >> 8);
      request[7] = (byte)width;
      request[8] = (byte)(height >> 8);
      request[9] = (byte)height;
      this.onData(request, 0);
   }

   // asks the server for the whole screen again
   public final void restart() throws IOException {
      // Width and height come from the server init or from a later resize rectangle seen by
      // readUpdate.
      this.refresh(0, 0, this.config.width - 1, this.config.height - 1);
   }

   public final void reconnect(int width, int height) {
   }

   public final int getReconnectDelay() {
      return 0;
   }

   public final void syncKeyboard(int flag, int id) {
   }

   public final void keepAlive() {
   }

   /**
    * Synchronized with broadcastToShadows. The first shadow while nothing is pending sends "3EA"
    * to the client and sets sendPending, which pauses the read loop; later shadows only join the
    * list. If the send fails the flag is cleared and the loop woken, but the shadow is still added
    * and waits for a later broadcast.
    */
   public final synchronized void addShadowProcessor(DataProcessor processor) {
      super.addShadowProcessor(processor);
      if (!this.sendPending) {
         this.sendPending = true;

         try {
            this.outInterface.send("3EA");
         } catch (Throwable e) {
            this.sendPending = false;
            synchronized(this.lock) {
               this.lock.notifyAll();
            }
         }
      }

      this.shadowProcessors.add(processor);
   }

   /**
    * Sends "3EA" plus the message to each waiting shadow, logging and skipping any that fail, then
    * empties the list and resumes the read loop.
    */
   public final synchronized void broadcastToShadows(String message) {
      int size = this.shadowProcessors.size();

      for(int i = 0; i < size; ++i) {
         try {
            DataProcessor shadow = this.shadowProcessors.get(i);
            shadow.send(new StringBuilder("3EA").append(message).toString());
         } catch (Throwable e) {
            this.logger.log(Level.SEVERE, e.getMessage(), e);
         }
      }

      this.shadowProcessors.clear();
      this.sendPending = false;
      synchronized(this.lock) {
         this.lock.notifyAll();
      }
   }

   public final SessionConfig getConfig() {
      return this.config;
   }

   public final void suppressOutput(boolean suppress, int left, int top, int right, int bottom) {
   }

   public final boolean ping() throws IOException {
      return false;
   }

   /**
    * Reads generator, modulus and the server's key as big-endian 64-bit values at offsets 1, 9 and
    * 17. Client credentials are UTF-16LE, 256 bytes from offset 25 and 64 bytes from offset 281,
    * so data must hold at least 345 bytes.
    */
   public final void handleMsLogon(byte[] data) throws IOException {
      if (this.socketLayer != null) {
         long generator = DataUtil.getBigEndian64(data, 1);
         long modulus = DataUtil.getBigEndian64(data, 9);
         long interKey = DataUtil.getBigEndian64(data, 17);
         String username;
         String password;
         if (this.useConfigCredentials) {
            username = this.config.username;
            password = this.config.pwd;
         } else {
            try {
               username = new String(data, 25, 256, "UTF-16LE");
               password = new String(data, 281, 64, "UTF-16LE");
            } catch (Exception e) {
               this.logger.log(Level.SEVERE, e.getMessage(), e);
               throw new IOException(e);
            }
         }

         long sharedKey;
         try {
            // The own public value is sent first; then a server key not below maxValue is
            // rejected, and the shared key is interKey to the power privateKey modulo modulus.
            DiffieHellman keyExchange = new DiffieHellman(generator, modulus);
            long publicValue = keyExchange.generatePublicValue();
            this.socketLayer.write(DiffieHellman.toBytes(publicValue));
            if (interKey >= keyExchange.maxValue) {
               throw new Exception("interKey too large");
            }

            sharedKey = DiffieHellman.modPow(interKey, keyExchange.privateKey, keyExchange.modulus);
         } catch (Exception e) {
            this.logger.log(Level.SEVERE, e.getMessage(), e);
            throw new IOException(e);
         }

         byte[] usernameBytes = new byte[256];
         byte[] passwordBytes = new byte[64];
         // Both fields are encrypted with a cipher keyed by the shared key's bytes and written to
         // the server, username first.
         KeyedCipher cipher = new KeyedCipher(DiffieHellman.toBytes(sharedKey));
         System.arraycopy(username.getBytes(), 0, usernameBytes, 0, username.length());
         if (username.length() < usernameBytes.length) {
            for(int index = username.length(); index < usernameBytes.length; ++index) {
               usernameBytes[index] = 0;
            }
         }

         System.arraycopy(password.getBytes(), 0, passwordBytes, 0, password.length());
         if (password.length() < 32) {
            for(int index = password.length(); index < 32; ++index) {
               passwordBytes[index] = 0;
            }
         }

         cipher.encrypt(usernameBytes, usernameBytes, DiffieHellman.toBytes(sharedKey));
         cipher.encrypt(passwordBytes, passwordBytes, DiffieHellman.toBytes(sharedKey));
         this.socketLayer.write(usernameBytes);
         this.socketLayer.write(passwordBytes);
      }
   }

   public final boolean isConnected() {
      return this.connected;
   }

   public final void disableClipboard() {
      // Has an effect only while a socket layer exists; readUpdate then empties clipboard messages
      // instead of storing them.
      if (this.socketLayer != null) {
         this.socketLayer.clipboardDisabled = true;
      }

   }
}
