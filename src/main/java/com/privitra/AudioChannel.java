/*
 * Adapts the sound channel to a ProtocolHandler. It filters wave formats by rate, tag and
 * soundPref, and announces each new format once before its data. It stamps each packet's timing
 * with the format tag and passes data, volume and close on to the handler.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;

public final class AudioChannel extends RdpSoundChannel{

	/**
	 * Last format sent to output. It is compared by reference, so only a different WaveFormat
	 * object triggers setAudioFormat again.
	 */
	private WaveFormat currentFormat;
	
	private ProtocolHandler output;
	private int soundPref;
	public AudioChannel(ProtocolHandler output,int soundPref){
		this.output=output;
		this.soundPref=soundPref;
	}
	
	/**
	 * Rates below 22050 Hz are refused. Tag 1 is accepted at any such rate, while tag 49 needs
	 * mono, soundPref 0 and exactly 22050 Hz. Otherwise it falls through to false.
	 */
	@Override
	public final boolean isFormatSupported(WaveFormat format) {
		if(format.samplesPerSec<22050)return false;
		
		switch(format.formatTag){
			case 1:
				return true;
				
			case 49:
				
				if(format.channels==1 && soundPref==0 && format.samplesPerSec==22050)return true;
				
			default:
				return false;
		}
		
	}

	@Override
	public final void playData(WaveFormat fmt, PacketTiming media, byte[] buffer, int offset, int length)
			throws IOException, CryptoException {
		
		if(fmt!=currentFormat){
			// Tag 49 is announced as 8 bits per sample, which changes the caller's WaveFormat
			// object itself.
			if(fmt.formatTag==49)fmt.bitsPerSample=8;
			
			output.setAudioFormat(fmt);
			
			currentFormat=fmt;
		}
		
		media.formatTag=fmt.formatTag;
		
		output.writeAudioData(media, buffer, offset, length);
	}

	@Override
	public final void setVolume(int left, int right) throws IOException {
		output.setVolume(left, right);		
	}

	@Override
	public final void open() {
		
	}

	@Override
	public final void close() {
		
	}

	@Override
	public final void sendTrainingResponse() throws IOException {
		output.closeAudio();
	}
	
}
