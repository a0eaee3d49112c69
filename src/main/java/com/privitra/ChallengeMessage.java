/*
 * Holds what NtlmClient.processChallenge parses from a type 2 message: the 8-byte server
 * challenge, the flags, each non-terminator AV pair in order, and three names.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent a NTLM ChallengeMessage<br>
 * */
public final class ChallengeMessage extends NtlmMessage
{
    public byte[] serverChallenge;
    public List<AvPair> targetInfo = new ArrayList<AvPair>();
    public int negotiateFlags;
    String dnsDomainName;
    String netbiosDomain;
    String netbiosServer;
    public ChallengeMessage()
    {
    }
}
