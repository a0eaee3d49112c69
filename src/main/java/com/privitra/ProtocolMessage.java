package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Protocol message.
 */
public abstract class ProtocolMessage {
    protected AssistanceChannel channel;

    public abstract String getTypeName();

    public abstract int getNameLength();

    public abstract void handle(DataView data) throws IOException, CryptoException;

    public final void setChannel(final AssistanceChannel channel) {
        this.channel = channel;
    }

    /**
     * Create a protocol message.
     *
     * @param length payload length
     */
    protected final DataView createMessage(final int length) {
        // The buffer holds two 32-bit lengths (8 bytes), the type name and the payload;
        // getNameLength gives the name's byte size.
        final int nameLength = getNameLength();
        final DataView message = new DataView(length + nameLength + 8);
        message.setLittleEndian32(nameLength);
        message.setLittleEndian32(length);
        message.setUnicodeString(getTypeName(), nameLength);
        return message;
    }

    /**
     * Send a protocol message over the channel.
     */
    public final void send(final DataView message) throws IOException, CryptoException {
        this.channel.sendData(message);
    }
}
