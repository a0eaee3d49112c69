/*
 * Base for the NTLM message classes. It holds the 8-byte signature and 8-byte trailer the
 * subclasses write. readHeader checks the signature byte by byte, throwing on the first mismatch,
 * and returns the little-endian 32-bit message type that follows, leaving the view positioned
 * after it.
 */
package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Abstract class for NTLM message
 * */
public abstract class NtlmMessage
{
    protected static final byte[] signature =
    {
            (byte) 'N', (byte) 'T', (byte) 'L', (byte) 'M', (byte) 'S', (byte) 'S', (byte) 'P', 0
    };
    protected static final byte[] trailer = new byte[]
    {
            6, 0, (byte) 0xB1, 0x1D, 0, 0, 0, 0x0F
    };

    public static int readHeader(DataView dataView) throws RdpProtocolException
    {
        for (int i = 0; i < 8; i++)
        {
            if (signature[i] != dataView.getByte())
                throw new RdpProtocolException("invalid ntlmsssp header!");
        }
        int messageType = dataView.getLittleEndian32();

        return messageType;
    }

    public NtlmMessage()
    {
    }
}
