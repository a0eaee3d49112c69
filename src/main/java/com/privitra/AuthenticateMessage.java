/*
 * Serializes an NTLM type 3 message into a DataView. It writes a fixed 72-byte header of
 * length/length/offset descriptors for six payload fields, the flags word and the shared trailer,
 * then packs the payloads in the same order. NtlmClient.processChallenge fills the public fields
 * and calls toDataView once. A null field gets length zero and adds no bytes, and the strings are
 * encoded as UTF-16LE.
 */
package com.privitra;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

/**
 * Represent a NTLM Authenticate Message<br>
 * */
public final class AuthenticateMessage extends NtlmMessage
{
    public String workstation;
    public String domain;
    public String user;
    public byte[] lmResponse;
    public NtResponse ntResponse;
    public byte[] encryptedSessionKey;
    /**
     * Not used presently
     */
    public byte[] sessionKey;


    public final DataView toDataView() throws UnsupportedEncodingException
    {
        DataView dataView = new DataView(4096);
        dataView.setBytes(signature);
        dataView.setLittleEndian32(3); // Message Type 3
        int lmResponseLength = lmResponse == null ? 0 : lmResponse.length;
        // Payloads start right after the header: 8 signature bytes + 4 type bytes + six 8-byte
        // descriptors (48) + 4 flag bytes + 8 trailer bytes = 72.
        int lmResponseOffset = 72;
        // The NT length covers both arrays, to match the ntProof-then-clientBlob bytes written
        // below; e.g. a 16-byte proof and a 60-byte blob give 76.
        int ntResponseLength = ntResponse == null ? 0 : ntResponse.clientBlob.length + ntResponse.ntProof.length;
        int ntResponseOffset = lmResponseOffset + lmResponseLength;
        byte[] domainBytes = new byte[0];
        int domainLength = 0;
        if (domain != null)
        {
            domainBytes = domain.getBytes("UTF-16LE");
            domainLength = domainBytes.length;
        }
        // Each offset is the previous offset plus the previous length, so with a 24-byte LM
        // response the NT response starts at 96 and the domain at 96 + ntResponseLength.
        int domainOffset = ntResponseOffset + ntResponseLength;
        byte[] accountBytes = new byte[0];
        int accountLength = 0;
        if (user != null)
        {
            accountBytes = user.getBytes("UTF-16LE");
            accountLength = accountBytes.length;
        }
        int accountOffset = domainOffset + domainLength;
        byte[] workstationBytes = new byte[0];
        int workstationLength = 0;
        if (workstation != null)
        {
            workstationBytes = workstation.getBytes("UTF-16LE");
            workstationLength = workstationBytes.length;
        }
        int workstationOffset = accountOffset + accountLength;
        int ekeyLength = encryptedSessionKey == null ? 0 : encryptedSessionKey.length;
        int ekeyOffset = workstationOffset + workstationLength;
        // Each descriptor writes the length twice, then the offset, in the order LM, NT, domain,
        // user, workstation, session key; this order must match both the offsets computed above
        // and the payload order below.
        dataView.setLittleEndian16(lmResponseLength);
        dataView.setLittleEndian16(lmResponseLength);
        dataView.setLittleEndian32(lmResponseOffset);
        dataView.setLittleEndian16(ntResponseLength);
        dataView.setLittleEndian16(ntResponseLength);
        dataView.setLittleEndian32(ntResponseOffset);
        dataView.setLittleEndian16(domainLength);
        dataView.setLittleEndian16(domainLength);
        dataView.setLittleEndian32(domainOffset);
        dataView.setLittleEndian16(accountLength);
        dataView.setLittleEndian16(accountLength);
        dataView.setLittleEndian32(accountOffset);
        dataView.setLittleEndian16(workstationLength);
        dataView.setLittleEndian16(workstationLength);
        dataView.setLittleEndian32(workstationOffset);
        dataView.setLittleEndian16(ekeyLength);
        dataView.setLittleEndian16(ekeyLength);
        dataView.setLittleEndian32(ekeyOffset);
        dataView.setLittleEndian32(0xE0088275); // Flags
        dataView.setBytes(trailer);

        // Payloads are appended in exactly the offset order; skipping a null field keeps the
        // offsets right because its length was counted as zero.
        if (lmResponse != null)
        {
            dataView.setBytes(lmResponse);
        }
        if (ntResponse != null)
        {
            dataView.setBytes(ntResponse.ntProof);
            dataView.setBytes(ntResponse.clientBlob);
        }
        if (domain != null)
        {
            dataView.setBytes(domainBytes);
        }
        if (user != null)
        {
            dataView.setBytes(accountBytes);
        }
        if (workstation != null)
        {
            dataView.setBytes(workstationBytes);
        }
        if (encryptedSessionKey != null)
        {
            dataView.setBytes(encryptedSessionKey);
        }
        dataView.markEnd();
        return dataView;
    }
}
