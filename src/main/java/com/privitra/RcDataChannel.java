/*
 * Carries messages of type "70". Incoming data is handed to the channel's session callback.
 * Replies are framed by createMessage, and the payload is copied in after the type name.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Message of type "70"; incoming data is passed to the session listener.
 */
public final class RcDataChannel extends ProtocolMessage {
    @Override
    public final String getTypeName() {
        return "70";
    }

    @Override
    public final void handle(final DataView msg) throws IOException, CryptoException {
        this.channel.callback.onData(msg);
    }

    /**
     * The payload is msg's bytes from index 0 up to its end mark, copied at the position just
     * after the header. The end is then marked so the frame is exactly header plus payload.
     */
    public final void sendReply(final DataView msg) throws IOException, CryptoException {
        final int leng = msg.getEnd();
        final DataView message = this.createMessage(leng);
        message.copyFromByteArray(msg.getData(), 0, message.getPosition(), leng);
        message.skipPosition(leng);
        message.markEnd();
        send(message);
    }

    @Override
    public final int getNameLength() {
        return 4;
    }
}
