/*
 * Forwards SSH output bytes to the client, either Base64-encoded when isText is set or as raw
 * binary, records them when the recording level is above zero, and repeats the same output on each
 * attached child processor. A child that throws anything other than IndexOutOfBoundsException is
 * detached. Mouse input and reset callbacks do nothing for this protocol.
 */
package com.privitra.websocket.ssh;

import com.privitra.RecordEntry;
import com.privitra.tools.Base64;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;

import java.io.IOException;

public class SSHDataProcessor extends DataProcessor {

	public SSHDataProcessor( OutputInterface out, boolean isText ) {
		super(out, isText);
	}

	@Override
	public void processMouseInput( int buttons, int x, int y ){
	}

	@Override public void onReset( int width, int height, int bpp, int sessionId, boolean isRail
		) throws IOException {}


	/**
	 * Sends only the first count bytes of buffer. For example, with count 5 and isText set, the
	 * client gets the Base64 of buffer[0..4], and each child then gets the same buffer and count.
	 */
	public void process( byte[] buffer, int count )
		throws IOException {


		if( isText ){
			out.send( Base64.encode(buffer, 0, count) );

		}else{
			out.send(buffer, 0, count);
		}
		if(level>0){
			record.add(new RecordEntry(48, buffer, 0, count));
		}
		if( children != null ){
			// walk backwards so that removing a failed child keeps the remaining indexes valid
			for( int i=children.size()-1; i>=0; --i ){
				try{
					((SSHDataProcessor) children.get(i)).process(buffer, count);
				}catch(IndexOutOfBoundsException e){
				}catch( Throwable t ){
					// Dropping the failing child means later output is no longer sent to it.
					this.removeChild(children.get(i));
				}
			}
		}
	}
	
	
	/**
	 * Used when the caller already holds the encoded form: encodedData is sent as is, whatever
	 * isText says, while the record and the children still get the raw bytes and count.
	 */
	public void process( byte[] data, int count, String encodedData )
		throws IOException {

			
		out.send(encodedData);
		
		if(level>0){
			record.add(new RecordEntry(48, data, 0, count));
		}
		if( children != null ){
			for( int i=children.size()-1; i>=0; --i ){
				try{
					((SSHDataProcessor) children.get(i)).process(data, count, encodedData);
				}catch(IndexOutOfBoundsException e){
				}catch( Throwable t ){
					this.removeChild(children.get(i));
				}
			}
		}
	}
	
	/**
	 * Sends a login prompt string to the client after a failed connect; a send failure is
	 * swallowed.
	 */
	public void onAuthenticationException(){
		try{
			out.send("5Blogin as: ");
		}catch(IOException e){}
	}
}
