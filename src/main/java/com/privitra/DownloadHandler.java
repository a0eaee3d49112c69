/*
 * Serves a file belonging to a session over GET. It cuts a session id and an encoded file path out
 * of the raw request path and looks up the session handler. The handler either supplies a local
 * File for ResponseWriter to send, or reports a size, in which case the headers are written here
 * and the handler streams the bytes into the output. A path containing "&action=view" drops the
 * attachment disposition.
 */
package com.privitra;

import com.privitra.gateway.client.ClientManager;
import com.privitra.http.HttpOutStream;
import com.privitra.http.HttpTool;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadHandler extends AbstractGetHandler
{
	private static Logger logger = Logger.getLogger(DownloadHandler.class.getName());
	
	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HandlerException 
	{
		String path = request.getPath();
		
		final boolean attachment = (path.indexOf("&action=view") == -1);			
		
		// Parses by position, not by parameter name. The text between the first '=' and the next
		// '&' is the session id; the text after the following '=' up to another '&' or the end is
		// the file path. For "/dl?s=ab&f=x%2Fy.txt&action=view" this gives "ab" and, after
		// decoding, "x/y.txt".
		int start = path.indexOf('=');
				
		int end = path.indexOf('&', start);
		
		final String sessionId = path.substring(start + 1, end);		

		start = path.indexOf('=', end);

		end = path.indexOf('&', start);
	
		if(end == -1)
		{
			end = path.length();
		}
		
		String filePath = path.substring(start + 1, end);
		
		filePath = HttpTool.decode(filePath);
		
		final HandlerInterface item = ClientManager.getInstance().getHandler(sessionId);			
			
		final HttpOutStream output = response.getOuputStream();
		
		// Unknown ids and non-session handlers fall through without anything written to the
		// response.
		if(item != null && item instanceof AbstractSessionHandler)
		{			
			File file = ((AbstractSessionHandler)item).getFile(filePath);
			
			if(file != null)
			{										
				try 
				{						
					ResponseWriter.writeFile(file, output, false, this.header, attachment, false);						
					return;
				} 
				catch (IOException e) 
				{
					logger.log(Level.SEVERE, e.getMessage(), e);
					throw new HandlerException(e.getMessage());
				}							
			}
			else
			{
				long fileLen  = ((AbstractSessionHandler)item).getFileSize(filePath);

				// A negative size is treated as no such file and passed to writeFile as null; an
				// IOException from that call is ignored.
				if(fileLen < 0)
				{
					try 
					{
						ResponseWriter.writeFile(null, response.getOuputStream(), false, this.header, attachment, false);						
						return;
					} 
					catch (IOException e) 
					{}
				}	
				else
				{
					String fileName;						
					
					try
					{
						// Only the part after the last '/' is used as the file name in the
						// headers.
						final int i = filePath.lastIndexOf("/");
						
						if(i == -1 )
						{
							fileName = filePath;
						}
						else
						{
							fileName = filePath.substring(i + 1);
						}								
						
						output.write(ResponseWriter.HEADER_START);
						output.write(ResponseWriter.CONTENT_TYPE_LABEL);
						output.write(ResponseWriter.CONTENT_TYPE_VALUE);
						output.write(ResponseWriter.CONTENT_LENGTH_LABEL);
						output.write(fileLen + "\r\n");
						output.write(ResponseWriter.FILE_NAME_LABEL);
						output.write(ResponseWriter.encodeHeaderValue(fileName));
						output.write(ResponseWriter.QUOTE_END);
						
						if(attachment)
						{
							final String useragent = this.header.getHeader("User-Agent");
							
							boolean isIE = false;
							
							if(useragent != null)
							{
								// An agent string with "Trident" or "Edge" after its first
								// character gets the name URL-encoded for the attachment header;
								// other agents get it quoted by ResponseWriter.quoteHeaderValue.
								isIE = useragent.indexOf("Trident") > 0 || useragent.indexOf("Edge") > 0;
							}
							
							if(isIE)
							{
								fileName = URLEncoder.encode(fileName,"UTF-8");
							}
							else
							{
								fileName = ResponseWriter.quoteHeaderValue(fileName);
							}
							
							output.write(ResponseWriter.ATTACHMENT_LABEL);
							output.write(fileName);
							output.write(ResponseWriter.ATTACHMENT_END);
						}
						
						output.write(ResponseWriter.HEADERS_END);						
						
						output.write(ResponseWriter.LINE_BREAK);
						
						final String cookie = this.header.getCookie();
						
						if(cookie != null) 
						{
							output.write(ResponseWriter.COOKIE_LABEL);
							output.writeln(cookie);
						}
						
						final String extraHeader = ResponseWriter.getExtraHeader();
						
						if(extraHeader != null)
						{
							output.write(extraHeader);
						}						
						
						// The empty line ends the header block, so everything getFileStream writes
						// next is the body counted by the Content-Length value fileLen.
						output.writeln();
						
						((AbstractSessionHandler)item).getFileStream(output, filePath);	
					}
					catch(IOException e)
					{									
						logger.log(Level.SEVERE, e.getMessage(), e);
					}								
				}					
			}
		}			
	}		
}
