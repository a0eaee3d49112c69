package com.privitra;

/**
 * Represent NTLM Response<br>
 * ntProof+clientBlob
 * */
public final class NtResponse
{
    /**
     * Serialized as ntProof first, then clientBlob.
     */
    public byte[] ntProof;
    public byte[] clientBlob;

    public NtResponse()
    {
    }
}
