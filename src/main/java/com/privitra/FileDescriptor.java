/*
 * Parses one file entry from a little-endian buffer into a size, a write time and a
 * backslash-separated relative path, and sets fixed mode and attribute values.
 */
package com.privitra;

import com.privitra.http.HttpTool;
import com.privitra.tools.DataUtil;

public final class FileDescriptor {
	public int position;
	public int index;
	
	public int requestedLength;
	public int id;
	
	public long lastWriteTime;
	
	public int mode;
	
	public int attributes;
	
	public int size;
	
	public String encodedPath;
	public String path;
	boolean written;
	
	public boolean sizeReceived;
	
	public final
	int parse(byte[] buf,int pos){

		mode=16484;
		attributes=32;		
		
		size= DataUtil.getLittleEndian32(buf,pos);
		
		pos+=8;
		
		long writeTime= DataUtil.getLittleEndian64(buf,pos);
		//milliseconds since 1970 to 100-nanosecond intervals since 1601
		writeTime=(writeTime + 11644473600000l)*10000l;
		lastWriteTime=writeTime;
		
		// Skips the 8-byte time and 4 more bytes, landing on the UTF-16LE name.
		pos+=12;
		
		StringBuilder sb=new StringBuilder();
		
		int len=buf.length;
		
		char c;
		// Reads 16-bit chars until a 0 or the buffer end. The returned position is just past the
		// terminator; e.g. the name "a" advances pos by 4 bytes.
		do{
			c= (char)DataUtil.getLittleEndian16(buf,pos);
			pos+=2;
			
			if(c==0)break;
			
			sb.append(c);
		}while(pos<len);
		
		encodedPath=sb.toString();
		path=HttpTool.decode(encodedPath);
		//the path separator can only be \ on Windows
		path=path.replace("/", "\\");
		if(path.charAt(0)=='\\')path=path.substring(1);
		
		return pos;
	}
}
