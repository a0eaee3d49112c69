package com.privitra;

import java.io.IOException;

/**
 * Receives the sound the server plays (rdpsnd): the wave format, the data blocks, volume and
 * the end of the stream.
 */
public interface ProtocolHandler {

	public void setAudioFormat(AudioFormat format) throws IOException;

	public void writeAudioData(PacketTiming timing, byte[] data, int offset, int length) throws IOException;

	public void closeAudio() throws IOException;

	public void setVolume(int left, int right) throws IOException;
}
