/*
 * Answers a GET for a session's clipboard: it finds the session handler named by the "s"
 * parameter, asks it for a ClipboardData entry of the requested type, and waits on that entry's
 * lock until its data is complete or a limit passes. The reply is the UTF-8 bytes of the data's
 * format() string, or a fixed fallback type when waiting ends early; a missing or non-session
 * handler sends null to ResponseWriter.writeBytes.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;

/**
* Sends the copied clipboard data of a session to the client
*/
public class ClipHandler extends AbstractGetHandler
{	
	@Override
	protected void doGet(HttpRequest request, HttpResponse response) 
	{		
		final String sessionId = request.getParameter("s");
		
		String type = request.getParameter("type");
		
		if(type == null)
		{
			type = "copy";
		}

		final HandlerInterface handler = ClientManager.getInstance().getHandler(sessionId);
		
		final boolean active = (handler != null && handler instanceof AbstractSessionHandler);
		
		final HttpOutStream output = response.getOuputStream();		
		
		try 
		{
			String contentType = "";
			
			int timeout = Config.getInstance().getCopyTimeout();
			
			if(active)
			{
				ClipboardData cb = ((AbstractSessionHandler)handler).getCopyToText(type, ((AbstractSessionHandler)handler).getNumericId());
						
				if(cb != null)
				{
					int sleep = 0;											
					
					synchronized (cb.lock) 
					{
						// Waits in 300 ms steps under cb.lock, so a notify on the lock ends a wait
						// early; sleep counts nominal wait time, not real elapsed time.
						while(sleep < timeout)
						{
							if(cb.data != null && cb.data.value != null && cb.data.key != null)
							{						
								contentType = cb.data.format();
								
								break;
							}
							else
							{
								// Unless cb.sent is set, waiting stops past 3333 ms. With a 5000
								// ms timeout, the twelfth wait brings sleep to 3600 and the next
								// pass breaks with the fallback. With a timeout of 3333 or less,
								// the loop ends on its own condition and contentType stays empty.
								if(sleep <= 3333  || cb.sent)
								{
									try 
									{
										sleep+= 300;
										
										cb.lock.wait(300);
									} 
									catch (InterruptedException e) {}
								}
								else
								{
									contentType = "text/plain;\u200C";
									
									break;
								}
							}
						}
					}	
					
					cb.sent = false;
				}
			}							
			
			final byte[] data;
			
			if(active && contentType != null)
			{
				data = contentType.getBytes("UTF-8");
			}
			else
			{
				data = null;
			}
			
			ResponseWriter.writeBytes(data, output, this.header);				
		} 
		catch (IOException e) 
		{			
			HttpResponse.writeError(output, e);
		}
	}
}
