/*
 * Serializes the fixed NTLM type 1 message: signature, type 1, a constant flags word, two empty
 * length/length/offset descriptors and the shared trailer.
 */
package com.privitra;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

/**
 * Represent a NTLM NegotiateMessage<br>
 * */
public final class NegotiateMessage extends NtlmMessage
{
    private int negotiateFlags = 0xE2088237;

    public final DataView toDataView() throws UnsupportedEncodingException
    {
        // 40 = 8 signature bytes + 4 type bytes + 4 flag bytes + two 8-byte descriptors + 8
        // trailer bytes.
        DataView dataView = new DataView(40);
        dataView.setBytes(signature);
        dataView.setLittleEndian32(1);
        dataView.setLittleEndian32(negotiateFlags);
        dataView.setLittleEndian16(0);
        dataView.setLittleEndian16(0);
        dataView.setLittleEndian32(0);
        dataView.setLittleEndian16(0);
        dataView.setLittleEndian16(0);
        dataView.setLittleEndian32(0);
        dataView.setBytes(trailer);
        dataView.markEnd();

        return dataView;
    }
}
