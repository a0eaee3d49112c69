/*
 * Declares the sink that a session writes to: text and binary sends, structured messages, closing
 * with an optional code and reason, timestamps of recent traffic, and a thread-use flag.
 */
package com.privitra.websocket;

import java.io.IOException;

public interface OutputInterface {
    String ACTION_MSG_EXT = "1A";
    public void send(String message) throws IOException;
    public void send(byte[] data, int offset, int length) throws IOException ;
    public void close(Integer code, String reason);
    public boolean supportBinary();
    public void sendMessage(Message message) throws IOException;
    public long lastReceivedTime();
    public long lastSentTime();
    public void useThread();
    public boolean isUsingThread();
}
