/*
 * Runs the client side of an NTLMv2 exchange. buildNegotiateMessage produces the first message.
 * processChallenge parses the server's challenge, computes the NTLMv2 proof and a 24-byte LM-style
 * response, and picks a random session nonce. From that nonce it derives the sealing and signing
 * keys and ciphers, then returns the authenticate message bytes. nextSignature and sealMessage use
 * those stored keys, so they must only run after processChallenge. Both advance the same client
 * RC4 keystream, so their call order decides which keystream bytes each message consumes.
 */
package com.privitra;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.renvatec.utils.DataView;

/**
 * Client for NTLM-Authentication
 * */
public final class NtlmClient
{
    /**
     * Four fixed byte strings, each appended after the nonce in md5Key or md5SignKey; each gives a
     * different 16-byte digest, so client and server sealing and signing keys all differ.
     */
    private static final byte[] clientSealMagic = /* */
    {
            0x73, 0x65, 0x73, 0x73, 0x69, 0x6F, 0x6E, 0x20, 0x6B, 0x65, 0x79, 0x20, 0x74, 0x6F, 0x20,
            0x63, 0x6C, 0x69, 0x65, 0x6E, 0x74, 0x2D, 0x74, 0x6F, 0x2D, 0x73, 0x65, 0x72, 0x76, 0x65,
            0x72, 0x20, 0x73, 0x65, 0x61, 0x6C, 0x69, 0x6E, 0x67, 0x20, 0x6B, 0x65, 0x79, 0x20, 0x6D,
            0x61, 0x67, 0x69, 0x63, 0x20, 0x63, 0x6F, 0x6E, 0x73, 0x74, 0x61, 0x6E, 0x74, 0x00
    };
    private static final byte[] clientSignMagic = /* */
    {
            0x73, 0x65, 0x73, 0x73, 0x69, 0x6F, 0x6E, 0x20, 0x6B, 0x65, 0x79, 0x20, 0x74, 0x6F, 0x20,
            0x63, 0x6C, 0x69, 0x65, 0x6E, 0x74, 0x2D, 0x74, 0x6F, 0x2D, 0x73, 0x65, 0x72, 0x76, 0x65,
            0x72, 0x20, 0x73, 0x69, 0x67, 0x6E, 0x69, 0x6E, 0x67, 0x20, 0x6B, 0x65, 0x79, 0x20, 0x6D,
            0x61, 0x67, 0x69, 0x63, 0x20, 0x63, 0x6F, 0x6E, 0x73, 0x74, 0x61, 0x6E, 0x74, 0x00
    };
    private static final byte[] serverSealMagic = /* */
    {
            0x73, 0x65, 0x73, 0x73, 0x69, 0x6F, 0x6E, 0x20, 0x6B, 0x65, 0x79, 0x20, 0x74, 0x6F, 0x20,
            0x73, 0x65, 0x72, 0x76, 0x65, 0x72, 0x2D, 0x74, 0x6F, 0x2D, 0x63, 0x6C, 0x69, 0x65, 0x6E,
            0x74, 0x20, 0x73, 0x65, 0x61, 0x6C, 0x69, 0x6E, 0x67, 0x20, 0x6B, 0x65, 0x79, 0x20, 0x6D,
            0x61, 0x67, 0x69, 0x63, 0x20, 0x63, 0x6F, 0x6E, 0x73, 0x74, 0x61, 0x6E, 0x74, 0x00
    };
    private static final byte[] serverSignMagic = /* */
    {
            0x73, 0x65, 0x73, 0x73, 0x69, 0x6F, 0x6E, 0x20, 0x6B, 0x65, 0x79, 0x20, 0x74, 0x6F, 0x20,
            0x73, 0x65, 0x72, 0x76, 0x65, 0x72, 0x2D, 0x74, 0x6F, 0x2D, 0x63, 0x6C, 0x69, 0x65, 0x6E,
            0x74, 0x20, 0x73, 0x69, 0x67, 0x6E, 0x69, 0x6E, 0x67, 0x20, 0x6B, 0x65, 0x79, 0x20, 0x6D,
            0x61, 0x67, 0x69, 0x63, 0x20, 0x63, 0x6F, 0x6E, 0x73, 0x74, 0x61, 0x6E, 0x74, 0x00
    };

    public String netbiosServer;
    public String netbiosDomain;
    public String dnsDomain;
    public int serverSequenceNumber;

    /**
     * Supplies the 8-byte client challenge and the 16-byte session nonce.
     */
    private final SecureRandom random;
    private String domain;
    private String user;
    private String password;
    private String workstation;

    /**
     * Set only by processChallenge; until then it is null, and computeChecksum fails on
     * key.length.
     */
    private byte[] clientSigningKey;
    public byte[] serverSigningKey;
    /**
     * Starts at 0 and is incremented once per nextSignature call; each value is both hashed and
     * copied into the signature.
     */
    private int sequenceNumber;

    /**
     * RC4 state persists across calls: sealMessage and the checksum encryption in nextSignature
     * both consume this keystream.
     */
    private Rc4Cipher clientSealCipher;
    public Rc4Cipher serverSealCipher;

    public NtlmClient(String domain, String user, String password, String workstation)
    {
        this.password = password;
        this.user = user;
        this.domain = domain;
        this.workstation = workstation;
        try
        {
            // SHA1PRNG is requested by name; if no provider offers it, the constructor fails with
            // an unchecked exception.
            random = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (NoSuchAlgorithmException se)
        {
            throw new RuntimeException(se);
        }
    }

    /**
     * Convert a String instance to all UPPERCASE without changing the special character &szlig;
     *
     * @param str
     * @return
     */
    private static final String toUpperCaseKeepSharpS(final String str)
    {
        // Each char is uppercased on its own, so the result keeps the input's length; U+00DF is
        // copied unchanged.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0, size = str.length(); i < size; ++i)
        {
            if (str.charAt(i) == '\u00DF')
            {
                sb.append('\u00DF');
            }
            else
            {
                sb.append(Character.toUpperCase(str.charAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Compute a message signature: HMAC-MD5 over sequence number and data, sealed with the cipher
     *
     * @param key SigningKey
     * @param cipher
     * @param data data for sign
     * @param offset begin index for sign
     * @param length length for sign
     * @param sequenceNumber message sequence number
     * @return checksum(8 bytes)
     */
    public static byte[] computeChecksum(byte[] key, Rc4Cipher cipher, final byte[] data, final int offset, final int length, final int sequenceNumber)
            throws NoSuchAlgorithmException, InvalidKeyException
    {
        final byte[] buffer = new byte[4];
        // Sequence number as 4 little-endian bytes; e.g. 258 becomes 02 01 00 00. The last byte
        // uses a signed shift, but the byte cast keeps only the low 8 bits, so the result is the
        // same as with >>>.
        buffer[0] = (byte) sequenceNumber;
        buffer[1] = (byte) (sequenceNumber >>> 8);
        buffer[2] = (byte) (sequenceNumber >>> 16);
        buffer[3] = (byte) (sequenceNumber >> 24);

        final SecretKeySpec keyspec = new SecretKeySpec(key, 0, key.length, "HMacMD5");
        final Mac hmac = Mac.getInstance("HMacMD5");
        hmac.init(keyspec);
        hmac.update(buffer);
        hmac.update(data, offset, length);
        byte[] digest = hmac.doFinal();
        // Only the first 8 of the 16 digest bytes are RC4-encrypted in place, which advances the
        // shared cipher by 8 bytes per signature; those 8 bytes are returned.
        cipher.process(digest, 0, 8, digest, 0);
        // convert byte[] to byte[8]
        final byte[] signature = new byte[8];
        System.arraycopy(digest, 0, signature, 0, 8);
        return signature;
    }

    /**
     * @param key HMAC key
     * @param data data to authenticate
     */
    private static byte[] hmacMd5(byte[] key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException
    {
        SecretKeySpec keyspec = new SecretKeySpec(key, 0, key.length, "HMacMD5");
        Mac hmac = Mac.getInstance("HMacMD5");
        hmac.init(keyspec);
        hmac.update(data);

        return hmac.doFinal();
    }

    /**
     * digest(first 16 bytes of key + seal)
     */
    private static byte[] md5Key(byte[] key, byte[] seal) throws NoSuchAlgorithmException
    {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Only the first 16 bytes of key are hashed, so key must hold at least 16;
        // processChallenge passes the 16-byte nonce.
        md5.update(key, 0, 16);
        md5.update(seal, 0, seal.length);

        return md5.digest();
    }

    /**
     * same as md5Key
     */
    private static byte[] md5SignKey(byte[] key, byte[] seal) throws NoSuchAlgorithmException
    {
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(key, 0, 16);
        md5.update(seal, 0, seal.length);

        return md5.digest();
    }

    /**
     * V = Rc4.transform(K, D)
     */
    private static byte[] rc4Encrypt(byte[] key, byte[] data)
    {
        // A fresh cipher keyed with key encrypts exactly the first 16 bytes of data, so data must
        // hold at least 16.
        final Rc4Cipher rc4 = new Rc4Cipher();
        rc4.setKey(key);
        final byte[] enc = new byte[16];
        rc4.process(data, 0, 16, enc, 0);
        return enc;
    }

    public final void sealMessage(byte[] message, byte[] output, final int length)
    {
        // Output is written from index 16, so output must have room for length + 16 bytes; the
        // first 16 are left to the caller.
        clientSealCipher.process(message, 0, length, output, 16);
    }

    public static byte[] buildNegotiateMessage() throws UnsupportedEncodingException
    {
        NegotiateMessage nm = new NegotiateMessage();
        DataView dataview = nm.toDataView();
        return dataview.copyToByteArray();
    }

    /**
     * Process NTLM ChallengeMessage and build the NTLM AuthenticateMessage
     */
    public final byte[] processChallenge(byte[] challenge) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException,
            RdpProtocolException
    {
        int targetNameLength;
        int targetNameMaxLength;
        int targetNameOffset;
        String targetName = null;
        long serverTime = 0;
        ChallengeMessage challengeMsg = new ChallengeMessage();
        DataView dv = new DataView(challenge);
        // readHeader consumes the signature and the type; any type other than 2 stops processing
        // before the fields are read.
        if (NtlmMessage.readHeader(dv) != 2)
            throw new RdpProtocolException("ChallengeMessage expeceted.");

        targetNameLength = dv.getLittleEndian16();
        targetNameMaxLength = dv.getLittleEndian16();
        targetNameOffset = dv.getLittleEndian32();
        challengeMsg.negotiateFlags = dv.getLittleEndian32();
        challengeMsg.serverChallenge = dv.getBytes(8);
        // Skips the 8 bytes between the server challenge and the target info descriptor.
        dv.skipPosition(8);

        final int targetInfoLength = dv.getLittleEndian16();
        final int targetInfoMaxLength = dv.getLittleEndian16();
        final int targetInfoOffset = dv.getLittleEndian32();

        // flag 0x40: an 8-byte version field follows
        if ((challengeMsg.negotiateFlags & 0x40) != 0)
        {
            // The value is read only to move the position past these 8 bytes.
            final long version = dv.getLittleEndian64();
        }

        if (targetNameLength != 0)
        {
            // The encoding follows bit 31 of the flags: UTF-16LE when set, the Cp850 code page
            // otherwise. The name is decoded from the array returned by getData at the
            // descriptor's offset, without moving the view's position.
            final String enc = (challengeMsg.negotiateFlags & 0x80000000) != 0 ? "UTF-16LE" : "Cp850";
            try
            {
                targetName = new String(dv.getData(), targetNameOffset, targetNameLength, enc);
            }
            catch (UnsupportedEncodingException e1)
            {
                throw new RuntimeException(e1);
            }
        }

        if (targetInfoLength != 0)
        {
            // Pairs are read one after another from the descriptor's offset until an EOL pair;
            // targetInfoLength is only tested against zero, so the loop depends on the terminator
            // to stop.
            dv.setPosition(targetInfoOffset);

            while (true)
            {
                final AvPair avPair = AvPair.read(dv);
                final int id = avPair.id;
                if (id != AvPair.AV_EOL)
                {
                    challengeMsg.targetInfo.add(avPair);
                    switch (id)
                    {
                    case AvPair.AV_NB_COMPUTER_NAME:
                        challengeMsg.netbiosServer = avPair.getString();
                        break;
                    case AvPair.AV_NB_DOMAIN_NAME:
                        challengeMsg.netbiosDomain = avPair.getString();
                        break;
                    case AvPair.AV_DNS_DOMAIN_NAME:
                        challengeMsg.dnsDomainName = avPair.getString();
                        break;
                    // The value of id 7 is 8 bytes long and AvPair.read has already moved past it,
                    // so stepping back 8 bytes re-reads it as a 64-bit little-endian number.
                    case 7:
                        // MsvAvTimestamp: the client blob carries the server's time
                        dv.setPosition(dv.getPosition() - 8);
                        serverTime = dv.getLittleEndian64();
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
        }

        // Copied to the public fields so callers can read the server's names after
        // processChallenge returns.
        dnsDomain = challengeMsg.dnsDomainName;
        netbiosDomain = challengeMsg.netbiosDomain;
        netbiosServer = challengeMsg.netbiosServer;

        //
        // AuthenticateMessage starts here
        //
        final NtResponse ntresponse = new NtResponse();

        // V2 Hash: HMAC-MD5(MD4(password), UPPER(user) + domain)
        final String upperUser = toUpperCaseKeepSharpS(user);
        // A null password or user throws here; a null domain would be concatenated as the text
        // "null". Only the user is uppercased, not the domain.
        final byte[] unicodePwd = password.getBytes("UTF-16LE");
        final byte[] ntPasswordHash = new Md4Digest().digest(unicodePwd);
        final byte[] userAndDomain = (upperUser + domain).getBytes("UTF-16LE");
        final byte[] ntResponseKey = hmacMd5(ntPasswordHash, userAndDomain);

        final ClientChallengeBlob blob = new ClientChallengeBlob();
        // Uses the server's timestamp when one was sent. Otherwise the current milliseconds are
        // shifted by a fixed offset and multiplied by 10000 to give 100-nanosecond ticks. A server
        // value of exactly 0 counts as absent.
        final long timestamp = serverTime != 0 ? serverTime : (System.currentTimeMillis() + 11644473600000L) * 10000;
        blob.timestamp = timestamp;
        final byte[] clientChallenge = new byte[8];
        random.nextBytes(clientChallenge);
        blob.clientChallenge = clientChallenge;
        // The blob repeats the server's pairs in the order received; the terminator was not
        // stored, and toDataView adds it back.
        blob.avPairs = challengeMsg.targetInfo;
        final DataView blobView = blob.toDataView();
        final byte[] clientBlobInBytes = blobView.copyToByteArray();

        final byte[] serverChallenge = challengeMsg.serverChallenge;
        // ntProof is HMAC-MD5 under the response key of the server challenge followed by the blob;
        // e.g. an 8-byte challenge and a 48-byte blob give a 56-byte input.
        final byte[] v2blobcat = new byte[serverChallenge.length + clientBlobInBytes.length];
        System.arraycopy(serverChallenge, 0, v2blobcat, 0, serverChallenge.length);
        System.arraycopy(clientBlobInBytes, 0, v2blobcat, serverChallenge.length, clientBlobInBytes.length);
        final byte[] ntProof = hmacMd5(ntResponseKey, v2blobcat);

        // The session base key, the HMAC of the proof under the same key, only serves to
        // RC4-encrypt the random 16-byte nonce sent to the server; every later key is derived from
        // the nonce.
        final byte[] sessionBaseKey = hmacMd5(ntResponseKey, ntProof);
        final byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        final byte[] encryptedRandomSessionKey = rc4Encrypt(sessionBaseKey, nonce);

        // Each seal and sign key is MD5 of the nonce followed by one magic table; the two ciphers
        // keep their state for the rest of the session.
        final byte[] cs = md5Key(nonce, clientSealMagic);
        clientSealCipher = new Rc4Cipher();
        clientSealCipher.setKey(cs);
        final byte[] ss = md5Key(nonce, serverSealMagic);
        serverSealCipher = new Rc4Cipher();
        serverSealCipher.setKey(ss);
        clientSigningKey = md5SignKey(nonce, clientSignMagic);
        serverSigningKey = md5SignKey(nonce, serverSignMagic);

        // building response ......
        final AuthenticateMessage authenticateMessage = new AuthenticateMessage();
        // HMAC-MD5 of server challenge plus client challenge gives 16 bytes, followed by the
        // 8-byte client challenge, 24 bytes in all; the copy of 8 bytes matches the 8 bytes read
        // for serverChallenge.
        final byte[] challenges = new byte[16];
        System.arraycopy(serverChallenge, 0, challenges, 0, 8);
        System.arraycopy(clientChallenge, 0, challenges, 8, 8);
        final byte[] responseKey = hmacMd5(ntResponseKey, challenges);
        final byte[] response = new byte[24];
        System.arraycopy(responseKey, 0, response, 0, 16);
        System.arraycopy(clientChallenge, 0, response, 16, 8);

        authenticateMessage.lmResponse = response;

        // NT response ----------------------------------------------------------------------
        ntresponse.clientBlob = clientBlobInBytes;
        ntresponse.ntProof = ntProof;

        authenticateMessage.ntResponse = ntresponse;
        authenticateMessage.domain = domain;
        authenticateMessage.user = user;
        authenticateMessage.workstation = workstation;
        authenticateMessage.encryptedSessionKey = encryptedRandomSessionKey;
        authenticateMessage.sessionKey = null;
        // sessionKey stays null; only the encrypted nonce travels in the message.
        return authenticateMessage.toDataView().copyToByteArray();
    }

    public final byte[] nextSignature(byte[] requestBuffer, int length) throws InvalidKeyException, NoSuchAlgorithmException
    {
        final int version = 1;

        // sign
        final byte[] sealed = computeChecksum(clientSigningKey, clientSealCipher, requestBuffer, 0, length, sequenceNumber);
        // The 16 bytes are version 1, the 8 encrypted checksum bytes, then the sequence number,
        // all little-endian; e.g. the first call gives 01 00 00 00, the checksum, then 00 00 00
        // 00.
        final byte[] signature = new byte[16];

        final ByteBuffer buffer = ByteBuffer.wrap(signature);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(version);
        buffer.put(sealed, 0, 8);
        buffer.putInt(sequenceNumber);

        // Incremented after use, so the checksum and the signature's last 4 bytes carry the same
        // pre-increment value, and the next message uses the next number.
        sequenceNumber++;

        return signature;
    }
}
