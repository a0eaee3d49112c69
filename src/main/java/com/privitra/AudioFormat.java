package com.privitra;

/**
 * WAVEFORMATEX: the fields of an audio format, extra data last.
 */
public class AudioFormat {

	public int formatTag;
	public int channels;
	public int samplesPerSec;
	public int avgBytesPerSec;
	public int blockAlign;
	public int bitsPerSample;
	public int dataLength;
	public byte[] data;
}
