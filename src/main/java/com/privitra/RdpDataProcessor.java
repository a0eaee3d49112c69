/*
 * Turns RDP session events into messages on the browser connection. In text mode a message is a
 * two-character prefix such as "30" followed by text or Base64. Otherwise it is a binary frame
 * starting with a 16-bit little-endian code whose hex form is that prefix (48 is 0x30). Most
 * handlers call checkPauseStatus, send to out when set, record when level is above 0, then pass
 * the event to each child. Children are walked last to first, so removing one leaves unvisited
 * indexes unchanged. An IndexOutOfBoundsException is ignored; any other Throwable removes that
 * child.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

public class RdpDataProcessor extends DataProcessor implements RdpDataListener{

	private AudioFormat audioFmt;
	
	/**
	 * Subtype characters placed after the "37" prefix in text audio messages. The _B bytes below
	 * are the same subtypes, written at byte 2 of binary audio frames.
	 */
	private static final char AUDIO_FORMAT='0';
	private static final char AUDIO_DATA='1';
	private static final char AUDIO_CLOSE='2';
	private static final char AUDIO_VOLUME='3';//master volume
	
	private static final byte AUDIO_FORMAT_B=0;
	private static final byte AUDIO_DATA_B=1;
	private static final byte AUDIO_CLOSE_B=2;
	private static final byte AUDIO_VOLUME_B=3;
	
	/**
	 * Encodes from the reader's position to its end.
	 */
	private final static String toBase64(DataView reader){
		int offset=reader.getPosition();
		return toBase64(reader,offset,reader.getEnd()-offset);
	}
	
	private final static String toBase64(DataView reader,int offset,int length){
		return Base64.encode(reader.getData(),offset,length);
	}
	
	public RdpDataProcessor(OutputInterface output,boolean useText) {
		super(output,useText);
	}
	
	@Override
	public void processSlowPath(DataView reader) throws IOException{
		checkPauseStatus();
		
		// The payload runs from the reader's position to its end.
		int pos=reader.getPosition();
		int size=reader.getEnd()-pos;
		
		if(out!=null){
			if(isText)out.send("30"+toBase64(reader));
			else sendBinary(48,reader,pos,size);
		}
		
		// The recording stores the payload under code 48, the same code the binary frame uses.
		if(level>0)record.add(new RecordEntry(48,reader.getData(),pos,size));
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).processSlowPath(reader);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}
	
	@Override
	public void isReadyToSend(ServerCapability cap) throws IOException {
		
		checkPauseStatus();
		
		if(out!=null){
			// Reports readiness as "0F" plus JSON. It carries the thumbnail width and interval
			// from Config, and cap.suppressOutputSupport under capability.suppressOutput.
			out.send("0F{\"thumbnail\":{\"width\":"+Config.getInstance().getThumbnailWidth()+",\"interval\":"+Config.getInstance().getThumbnailInterval()+"},"
					+"\"capability\":{\"suppressOutput\":"+cap.suppressOutputSupport+"}"
					+"}");
		}
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).isReadyToSend(cap);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}

	/**
	 * Copies the payload into a new array two bytes longer, with the code in the first two bytes,
	 * little-endian.
	 */
	private final void sendBinary(int code,byte[] data,int pos,int size)throws IOException{
		byte[] buf=new byte[size+2];
		DataUtil.setLittleEndian16(buf, 0,code);
		System.arraycopy(data, pos, buf, 2, size);
		
		out.send(buf,0,buf.length);
	}
	
	/**
	 * When at least two bytes precede pos, the code is written into them and sent straight from
	 * the reader's array, overwriting those bytes; e.g. pos 5 and size 10 send 12 bytes from index
	 * 3. Otherwise it falls back to the copying overload.
	 */
	private final void sendBinary(int code,DataView reader,int pos,int size)throws IOException{
		if(pos>1){
			pos-=2;
			reader.setPosition(pos);
			reader.setLittleEndian16(code);
			out.send(reader.getData(), pos,size+2);
		}else sendBinary(code, reader.getData(),pos,size);
		
	}
	
	@Override
	public
	void processFastPath(DataView reader,int pos,int size)throws IOException{
		checkPauseStatus();
		
		if(out!=null){
			if(isText){
				out.send("31"+toBase64(reader,pos,size));
			}else{
				sendBinary(49,reader,pos,size);
			}
		}
		
		if(level>0)record.add(new RecordEntry(49,reader.getData(),pos,size));
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).processFastPath(reader,pos,size);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}

	public 
	void processCopy(KeyValuePair v,int uid)throws IOException{
		checkPauseStatus();
		
		// Only the client whose session numeric id equals uid, or every client when uid is 0, gets
		// the "321" copy message. Children still receive the call and make the same check
		// themselves.
		if(out!=null && (uid==0 || uid==sessionInfo.getNumericId()))out.send("321"+v.format());
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).processCopy(v,uid);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}
	
	public AudioFormat getAudioFormat(){
		return audioFmt;
	}

	
	@Override
	public void setAudioFormat(AudioFormat audioFmt) throws IOException {
		// A null format is ignored entirely: it is not stored, not sent and not passed to
		// children.
		if(audioFmt==null)return;
		
		checkPauseStatus();
		
		this.audioFmt=audioFmt;
		
		if(out!=null) {
		
			if(this.isText) {
				// Text form: "37", subtype '0', then tag, channels, bits per sample and sample
				// rate, separated by tabs.
				out.send("37"+AUDIO_FORMAT+audioFmt.formatTag+"\t"+audioFmt.channels+"\t"+audioFmt.bitsPerSample +"\t"+audioFmt.samplesPerSec);
			}else {
				// Three bytes hold the code and subtype, followed by the 18-byte header plus
				// dataLength. With dataLength 0 this gives 21 bytes.
				int len=18+audioFmt.dataLength+3;
				
				DataView reader=new DataView(len);
				
				reader.setLittleEndian16(55);//audio data
				reader.setByte(AUDIO_FORMAT_B);
				
				WaveFormat.writeHeader(reader,audioFmt);
				
				reader.markEnd();//the data runs from 0 to the position
				
				out.send(reader.getData(),0, len);
				
				// Recorded from offset 2, leaving out the two code bytes, because the entry is
				// given code 55 separately.
				if(recordingSound)record.add(new RecordEntry(55,reader.getData(),2,len-2));
			}
	
		
		}
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).setAudioFormat(audioFmt);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}

	//writes the 7-byte ADTS header at offset; frameSize includes the header
	private void addADTSHeader(byte[] frameBuffer,int frameSize, int offset) {
		//syncword (all bits must be 1,12bits)
		frameBuffer[offset++]=(byte) 0xFF;
		frameBuffer[offset++]=(byte) 0xF9;
		
		frameBuffer[offset++]=0x50;
		
		// The frame size is 13 bits spread over three bytes. Bits 11-12 go in the low bits here,
		// bits 3-10 fill the next byte, and bits 0-2 go in the top of the one after. For frameSize
		// 107 this gives 0x80, 0x0D and 0x7F.
		byte by2 = (byte) (0x80+(frameSize >> 11));
		frameBuffer[offset++]=by2;
		
		frameBuffer[offset++]=(byte)(((frameSize&0x7ff) >> 3));
		
		byte by3 = (byte) (0x1F+((frameSize&7) << 5));
		frameBuffer[offset++]=by3;
		
		frameBuffer[offset]=(byte) 0xFC;
	}	
	
	@Override
	public void writeAudioData(PacketTiming media,byte[] array,int offset,int length)throws IOException{		
		checkPauseStatus();
		
		if(out!=null){
			if(this.isText) {
				// Text form: "37", subtype '1', then block number, time stamp and time separated
				// by commas, a tab, then the Base64 payload.
				out.send("37"+AUDIO_DATA+media.blockNo+","+media.timeStamp+","+media.time+"\t"+Base64.encode(array,offset,length));
			}else {
				// Frames with format tag 41222 get a 7-byte ADTS header in front of the payload;
				// all others are sent raw.
				int head= (media.formatTag==41222?7:0);			
					

				// Binary layout: code 55 at 0-1, subtype at 2, low byte of blockNo at 3, 16-bit
				// timeStamp at 4-5, 64-bit time at 6-13, then the optional header and the payload.
				// E.g. length 100 with tag 41222 gives a 121-byte frame whose header states
				// frameSize 107.
				byte[] buf=new byte[14+head+length];
				
				DataUtil.setLittleEndian16(buf,0,55);//audio data
				buf[2]=AUDIO_DATA_B;//is not text
				
				buf[3]=(byte)media.blockNo;
				DataUtil.setLittleEndian16(buf, 4,media.timeStamp);
				DataUtil.setLittleEndian64(buf,6,media.time);
				
				if(head==7) {
					addADTSHeader(buf,length+7,14);
				}
				
				System.arraycopy(array,offset,buf,14+head, length);
				
				out.send(buf, 0, buf.length);
				
				if(recordingSound)record.add(new RecordEntry(55,buf,2,buf.length-2));
			}
			
			
		}
		
	
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).writeAudioData(media,array,offset,length);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}

	@Override
	public void closeAudio() throws IOException {
		checkPauseStatus();
		
		if(out!=null){
			if(this.isText) {
				// Close is "372" as text, or 3 bytes as binary: code 55 plus subtype 2.
				out.send("372");
			}else {
				byte buf[]= new byte[3];
				
				DataUtil.setLittleEndian16(buf,0,55);
				buf[2]=AUDIO_CLOSE_B;
				out.send(buf,0,buf.length);
			}
			
			
		}
		
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).closeAudio();
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}

	@Override
	public void setVolume(int left, int right) throws IOException {
		checkPauseStatus();
		
		if(out!=null){
			
			if(this.isText) {
				// Text form: "37", subtype '3', then left, a tab and right.
				out.send("37"+AUDIO_VOLUME+left+"\t"+right);
			}else {
				// Seven bytes: code 55, subtype 3, then left at 3-4 and right at 5-6, each 16-bit
				// little-endian.
				byte buf[]= new byte[7];
				
				DataUtil.setLittleEndian16(buf,0,55);//audio data
				buf[2]=AUDIO_VOLUME_B;//is not text
				
				DataUtil.setLittleEndian16(buf,3,left);
				DataUtil.setLittleEndian16(buf,5,right);
				
				out.send(buf,0, buf.length);
			}
			
			
			
		}
		
		
		
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).setVolume(left,right);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}

	/**
	 * Asks the browser for clipboard data with the message "322" followed by the format.
	 */
	public void reqClipboardData(String format,int uid)throws IOException{
		sendClipboardCommand('2',format,uid);
	}

	
	
	public void sendClipboardCommand(char code,String format,int uid)throws IOException{
		checkPauseStatus();
		
		// A null format is sent as an empty string, so the message is just "32" plus the code.
		if(format==null){
			format="";
		}
		
		if(out!=null && (sessionInfo.getNumericId()==uid || uid==0))
			out.send("32"+code+format);
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).sendClipboardCommand(code,format,uid);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
		
	}
	
	@Override
	public void processChannel(DataView reader,String channelName)throws IOException{
		checkPauseStatus();
		
		int pos=reader.getPosition();
		int size=reader.getEnd()-pos;
		
		
		
		
		// The 10-byte header is code 63 followed by the channel name in 8 ASCII bytes. When at
		// least 10 bytes precede the payload, the header is written in place over them. Otherwise
		// a new view holds header and payload, and pos is reset to 0.
		if(pos>9){
			pos-=10;
			reader.setPosition(pos);
			reader.setLittleEndian16(63);//channel data
			reader.setAscllString(channelName,8);
		}else{
			DataView rr=new DataView(10+size);
			rr.setLittleEndian16(63);//channel data
			rr.setAscllString(channelName,8);
			rr.copyFromPacket(reader,pos,10,size);
			rr.markEnd();
		
			reader=rr;
			
			pos=0;
		}
		
		if(out!=null){
			if(isText){
				// Text mode drops the 2 code bytes, which the "3F" prefix replaces, and
				// Base64-encodes the name and payload.
				out.send("3F"+toBase64(reader,pos+2,size+8));
			}else {
				
				out.send(reader.getData(),pos,10+size);
			}
		}
		
		// The entry holds what the browser gets: the code, which RecordEntry writes, then name and payload.
		if(level>0)record.add(new RecordEntry(63,reader.getData(),pos+2,size+8));
		
		if(children!=null){
			for(int j=children.size()-1;j>=0;j--){
					try {
						((RdpDataProcessor)children.get(j)).processChannel(reader,channelName);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(j));
					}
				}
		} 
	}

	
	private void onCapabilityChange(String js)throws IOException{
		if(out!=null){
			out.send(js);//capability change 3E
		}
	}
	
	@Override
	public void onCapabilityChange(int flag,ServerCapability sc) throws IOException {
		checkPauseStatus();
		
		// Builds "3E7" plus JSON. Flag bit 1 adds width and height, and bit 2 adds color; e.g.
		// flag 3 gives 3E7{"version":v,"color":c,"width":w,"height":h}.
		StringBuilder sb=new StringBuilder();
		
		sb.append("3E");
		
		sb.append('7');
		sb.append("{");
		sb.append("\"version\":");
		sb.append(sc.version);
		
		if((flag&2)!=0){
			sb.append(",\"color\":");
			sb.append(sc.colorDepth);
		}
		
		if((flag&1)!=0){
			sb.append(",\"width\":");
			sb.append(sc.desktopWidth);
			sb.append(",\"height\":");
			sb.append(sc.desktopHeight);
		}
		
		sb.append("}");
		
		String js=sb.toString();
		onCapabilityChange(js);
		
		// The recording's width, height and color depth follow the same flag bits.
		if(level>0){
			if((flag&1)!=0){
				record.width=sc.desktopWidth;
				record.height=sc.desktopHeight;
			}
			
			if((flag&2)!=0){
				record.colorDepth=sc.colorDepth;
			}
		}
		
		// Children get the prebuilt string through the private overload. That overload only sends
		// it to the child's own output, with no pause check, recording or further children.
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).onCapabilityChange(js);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}
	
	/**
	 * Sends "3E8" plus a JSON object holding only the non-null names, separated by commas; e.g.
	 * only nbDomain gives {"nbDomain":"X"}. Only this processor's output gets it, and a send
	 * failure is swallowed.
	 */
	public void requireCredential(String domain, String nbDomain,
			String nbComputer) {
		checkPauseStatus();
		
		StringBuilder sb=new StringBuilder();
		
		sb.append("{");
		
		boolean first=true;
		
		if(domain!=null){
			sb.append("\"domain\":\"");
			sb.append(domain);
			sb.append("\"");
			first=false;
		}
		
		if(nbDomain!=null){
			if(first==false){
				sb.append(",");
			}
			sb.append("\"nbDomain\":\"");
			sb.append(nbDomain);
			sb.append("\"");
			
			first=false;
		}
		
		if(nbComputer!=null){
			if(first==false){
				sb.append(",");
			}
			sb.append("\"nbComputer\":\"");
			sb.append(nbComputer);
			sb.append("\"");
		}
		
		sb.append("}");
		
		try {
			if(out!=null) out.send("3E8"+sb.toString());
		} catch (IOException e) {
			
		}
	}
	
	@Override
	public void processRailChannel(String str)throws IOException{
		checkPauseStatus();
		
		if(out!=null){
			// Rail channel text is forwarded unchanged after "39" and is not recorded.
			out.send("39"+str);
		}
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).processRailChannel(str);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}
	
	@Override
	public void onReset(int width, int height, int bpp,int sessionId,boolean isRail) throws IOException {
	
		// The JSON starts with subtype '0' and carries isRail under the key reset.
		String json="0{\"width\":"+width+",\"height\":"+height+",\"color\":"+bpp+",\"reset\":"+String.valueOf(isRail)+"}";
		
		if(out!=null){
			out.send("3E"+json);
		}
		
		// Only a rail reset is recorded, as code 62 with the JSON in UTF-16LE.
		if(level>0){
			if(isRail){
				try {
					byte[] buf=json.getBytes("UTF-16LE");
					
					record.add(new RecordEntry(62,buf,0,buf.length));
				} catch (UnsupportedEncodingException e) {
	
				}
			} 
		}
		
		if(children!=null){
			// Here any Throwable, IndexOutOfBoundsException included, removes the child.
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).onReset(width, height, bpp,sessionId,isRail);
					}catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}


	/**
	 * Sends the given bytes unchanged, with no code added here, and records them as code 64 with
	 * the extra true flag.
	 */
	public void processDynamicVirtualChannel(DataView array,int pos, int len) throws IOException {
		checkPauseStatus();
		
		if(out!=null){
			out.send(array.getData(),pos, len);
		}
		
		
		if(level>0)record.add(new RecordEntry(64,array.getData(),pos,len,true));
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).processDynamicVirtualChannel(array,pos,len);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}

	/**
	 * Always sent as a binary frame with code 65, whatever isText says, and never recorded.
	 */
	public void processMessageChannel(DataView reader) throws IOException {
		checkPauseStatus();
		
		if(out!=null){
			sendBinary(65,reader,reader.getPosition(),reader.getEnd()-reader.getPosition());
		}
		
		if(children!=null){
			for(int i=children.size()-1;i>=0;i--){
					try {
						((RdpDataProcessor)children.get(i)).processMessageChannel(reader);
					}catch(IndexOutOfBoundsException e){}
					catch(Throwable e){
						removeChild(children.get(i));
					}
			}
		}
	}

}
