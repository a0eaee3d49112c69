/*
 * Builds the client blob that processChallenge hashes with the server challenge and embeds in the
 * NT response; timestamp, clientChallenge and avPairs must be set before toDataView, which sizes
 * the buffer from the pair lengths.
 */
package com.privitra;

import java.util.List;

import net.renvatec.utils.DataView;

/**
 * Represent a ClientChallengeBlob<br>
 * */
public final class ClientChallengeBlob
{
    public long timestamp;
    public byte[] clientChallenge;
    public List<AvPair> avPairs;

    public ClientChallengeBlob()
    {
    }

    /**
     * Convert ClientChallengeBlob to DataView
     */
    public final DataView toDataView()
    {
        // Size is 4 for the terminator plus, per pair, a 4-byte header and its value length, plus
        // 28 fixed bytes; e.g. one 10-byte pair gives 4 + 14 + 28 = 46.
        int byteCount = AvPair.EOL.length + 4; // end of list
        int avPairCount = avPairs.size();
        for (int i = 0; i < avPairCount; i++)
        {
            AvPair avPair = avPairs.get(i);
            byteCount += avPair.length + 4;
        }

        byteCount += 28;
        DataView dataView = new DataView(byteCount);
        // The fixed part is two 1-byte values, 6 skipped bytes, the 8-byte timestamp, the 8-byte
        // client challenge and 4 skipped bytes, 28 in all.
        dataView.setByte(1);
        dataView.setByte(1);
        dataView.skipPosition(6);
        dataView.setLittleEndian64(timestamp);
        dataView.setBytes(clientChallenge);
        dataView.skipPosition(4);
        for (int i = 0; i < avPairCount; i++)
        {
            AvPair avPair = avPairs.get(i);
            avPair.write(dataView);
        }
        if (avPairCount > 0)
        {
            AvPair eol = AvPair.EOL;
            eol.write(dataView);
        }
        dataView.markEnd();
        return dataView;
    }
}
