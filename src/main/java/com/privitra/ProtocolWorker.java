/*
 * Base for request handlers that read from a buffered input and write to a buffered output. Writes
 * go directly to the stream, or through an OutputTask thread once useThread has been called.
 * Subclasses implement handleRequest; run calls it and then stops the output thread. The setters
 * supply the listener, header, session ID and flags. The static encrypt and decrypt use a random
 * key made once when the class loads, so text encrypted in one process cannot be decrypted in
 * another.
 */
package com.privitra;

import com.privitra.http.RequestHeader;
import com.privitra.socket.ProtocolListener;
import com.privitra.tools.AES;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class ProtocolWorker implements Runnable
{
	protected boolean active;
	protected RequestHeader requestHeader;
	protected BufferedInputStream input;
	protected BufferedOutputStream output;
	protected String sessionId;
	protected ProtocolListener listener;
	protected boolean encrypted;
	/**
	 * This class only ever sets running to false; in thread mode send drops data unless running is
	 * true.
	 */
	protected volatile boolean running;
	
	protected static final Logger logger = Logger.getLogger(ProtocolWorker.class.getName());
	
	// random per-process key for encrypt/decrypt
	private static byte key[] = new byte[16];
	
	/**
	 * Fills the 16-byte key, the AES-128 key size, from SecureRandom.
	 */
	static
	{
		final SecureRandom r = new SecureRandom();
		r.nextBytes(key);
	}
	
	public ProtocolWorker(InputStream input, OutputStream output)
	{
		this.input = new BufferedInputStream(input);	        
		this.output = new BufferedOutputStream(output);
	}
	
	public final void setListener(ProtocolListener listener)
	{
		this.listener = listener;
	}
	
	public final void setRequestHeader(RequestHeader header)
	{
		this.requestHeader = header;
	}
	
	public final void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}
	
	public abstract void handleRequest();
	
	/**
	 * Stops the output thread and closes the stream; data still queued when this happens may never
	 * be written.
	 */
	public void close()
	{
		running = false;
		if(outputTask != null)
		{
			outputTask.stop();
		}
		try
		{
			this.output.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void run()
	{
		handleRequest();
		running = false;
		if(outputTask != null)
		{
			outputTask.stop();
		}
		
	}
	
	public final void setActive(boolean active)
	{
		this.active = active;
	}
	
	public final void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public static String encrypt(final String text) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
	{
		return AES.encrypt(text, key);
	}
	
	public static String decrypt(final String text) throws InvalidKeyException, InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		return AES.decrypt(text, key);
	}
	
	private volatile OutputTask outputTask;
	                                                     
	/**
	 * Calling this again has no effect. Afterwards send queues data and flush does nothing,
	 * because the thread flushes after each write.
	 */
	public void useThread() 
	{
		if(outputTask != null)
			return;        			
        		
		outputTask = new OutputTask(output);
		Thread  t = new Thread(outputTask);
		t.setName("OutputTask");
		t.start();	 		
	}
	
	/**
	 * In direct mode data only goes into the buffer until flush is called. In thread mode data is
	 * dropped while not running, and a stalled backlog closes the connection.
	 */
	protected final void send(byte[] data) throws IOException 
	{
		if(outputTask == null)
		output.write(data);
		else
		{
			if(!running)
				return;
			outputTask.enqueue(data);
			if(outputTask.isBacklogStalled())
			{
				// connection is stalled, close it
				close();				
			}
		}
	}
	
	protected final void flush() throws IOException  
	{
		if(outputTask == null)
			output.flush();
	}
	public boolean isUsingThread() 
	{
		return outputTask != null;
	}   
}
