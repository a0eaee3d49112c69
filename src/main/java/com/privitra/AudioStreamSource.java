/*
 * Wraps a ProtocolHandler. When a key is given, it sends audio data into the sink that AudioSinks
 * opens for that key instead of to the wrapped handler. Format, volume and close still reach the
 * handler. The sink opens on the first data packet and is dropped when it reports finished or
 * audio closes.
 */
package com.privitra;

import java.io.IOException;

public final class AudioStreamSource implements ProtocolHandler{

	private ProtocolHandler output;
	
	private String key;
	private AudioSink sink;
	
	
	
	public AudioStreamSource(ProtocolHandler output,String key){
		this.output=output;
		this.key=key;
	}

	@Override
	public final void closeAudio() throws IOException {
		output.closeAudio();
		
		if(key!=null){
			// nothing may have been written yet; a later stream opens the sink again
			if(sink!=null)sink.close();
			sink=null;
			AudioSinks.remove(key);
		}
	}

	@Override
	public final void writeAudioData(PacketTiming timing,byte[] array, int offset, int length) throws IOException {
		
		if(key!=null){
			if(this.sink==null)this.sink=AudioSinks.open(key);
			
			// The sink takes a whole array, so a slice is copied out first; e.g. offset 4 and
			// length 10 yield a new 10-byte array.
			if(offset!=0 || length!=array.length){
				byte[] tmp=new byte[length];
				
				System.arraycopy(array, offset, tmp, 0, length);
				
				array=tmp;
			}
			
			this.sink.write(array);
			
			if(this.sink.isFinished())closeAudio();
			
		}else {
			output.writeAudioData(timing, array, offset, length);
		}
		
		
		
		
	}

	@Override
	public final void setVolume(int left, int right) throws IOException {
		output.setVolume(left, right);
	}

	@Override
	public final void setAudioFormat(AudioFormat fmt) throws IOException {
		output.setAudioFormat(fmt);		
	}

	
}
