/*
 * Runs one accepted socket connection on its own thread. run() reads the first request header and
 * applies the listener's TCP and HTTP deny checks. It then either redirects plain HTTP to HTTPS or
 * hands the streams and header to a WebSocket or HTTP worker, which runs on this same thread until
 * it returns. Every path out of run() closes the socket. The public fields timeout,
 * redirectToHttps and basicAuth are read in run(), so they must be set before start().
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.RequestHeader;
import com.privitra.http.handler.HttpResponse;
import com.privitra.socket.ProtocolListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

/**
 * 
 * Send all incoming requests to HTTP or WebSocket handlers
 *
 */
public class ProtocolManager extends Thread
{	
	private InputStream input;	
	
	private OutputStream output;
	
	private boolean secure;
	
	private Socket socket;
	
	private ProtocolWorker handler;
	
	private final static Logger logger = Logger.getLogger(ProtocolManager.class.getName());

	private boolean logRequests = true;
	
	private boolean resolveHostNames;
	
	public boolean redirectToHttps;
	
	public boolean basicAuth;
	
	private File webRoot;
	
	private File cacheDir;
	
	private ProtocolListener listener;
	
	private boolean memoryMap;
	
	/**
	 * Read time-out in milliseconds applied before the header is read; 0, the field's default,
	 * means reads never time out.
	 */
	public int timeout;

	public ProtocolManager(Socket socket, boolean secure, boolean logRequests, boolean resolveHostNames, File webRoot, File cacheDir, boolean memoryMap, ProtocolListener listener)
	{		
		super("ProtocolManager");
		
		this.socket = socket;
		
		this.secure = secure;
		
		this.logRequests = logRequests;
		
		this.resolveHostNames = resolveHostNames;
		
		this.webRoot = webRoot;
		
		this.cacheDir = cacheDir;
		
		this.listener = listener;
		
		this.memoryMap = memoryMap;
	}
	
	private final void setTimeout(int t)
	{
		try 
		{		
			this.socket.setSoTimeout(t);
		} 
		catch (SocketException e) 
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	@Override
	public void run() 
	{
	    if(logger.isLoggable(Level.FINE))
		{
			logger.fine("Start ProtocolManager, id:" + this.getId());
		}
		
		final String clientIp = this.socket.getInetAddress().getHostAddress().trim();

		int port = this.socket.getPort();
		
		// Host names are looked up only when resolveHostNames is set. This value, or a real IP
		// reported by the header, is used only in log messages and as the worker's session id.
		String clientHost = (this.resolveHostNames ? this.socket.getInetAddress().getHostName() : clientIp);

		if(listener != null && listener.denyTCP(clientIp, port))
		{
			logger.severe("TCP connection from " + clientIp + ":" + port +" was denied");
			this.shutdown();
			return;
		}
		
		setTimeout(this.timeout);
		
		try 
		{						
			this.socket.setTcpNoDelay(true);
			
			// With linger on, close() blocks for up to 5 seconds while pending data is sent.
			this.socket.setSoLinger(true, 5);
			
			this.socket.setKeepAlive(true);
		} 
		catch (SocketException e1) 
		{
			logger.log(Level.INFO, e1.getMessage(), e1);
		}

		try 
		{
			this.input = this.socket.getInputStream();
		} 
		catch (IOException e1) 
		{
			logger.log(Level.INFO, e1.getMessage(), e1);
		}

		try 
		{
			this.output = this.socket.getOutputStream();
		} 
		catch (IOException e1) 
		{
			logger.log(Level.INFO, e1.getMessage(), e1);
		}		
		
		RequestHeader header = null;			
		
		try 
		{		
			header = RequestHeader.readFromStream(this.input);
			
			header.setSourceIp(clientIp);
			
			header.setSourcePort(port);
			
			String fwd = header.getRealIP();
			
			if(fwd != null) clientHost = fwd;
			
			if(logger.isLoggable(Level.FINE))
			{
				logger.fine(header.toString());
			}
		} 		
		catch (SSLHandshakeException e) 
		{
			this.shutdown();
			
			return;
		}
		catch (BadRequestException e)
		{
			if(listener!= null)
			{
				listener.onBadRequest(e);
			}
			
			this.closeWithWarning(null, clientHost);
			
			return;
		}
		catch (Throwable e) 				
		{
			logger.log(Level.INFO, e.getMessage(), e);

			this.closeWithWarning(null, clientHost);

			return;
		}			
		
		if(header.getHeaderSize() == 0)
		{
			this.closeWithWarning("No header", clientHost);
			
			return;
		}

		if(header.getPath() == null)
		{
			this.closeWithWarning("No path", clientHost);
			
			return;
		}				
		
		if(listener!= null && listener.denyHTTP(header))
		{			
			logger.severe("HTTP connection from " + clientIp + ":" + port + " was denied");
			
			try 
			{
				this.socket.close();
			} 
			catch (IOException e) 
			{
				logger.log(Level.WARNING, e.getMessage(), e);
			}
			
			return;
		}
		
		if(!this.secure && this.redirectToHttps)
		{			
			final String host = header.getHeader("Host") + header.getPath();
			
			new HttpResponse(new HttpOutStream(this.output)).sendRedirect("https://" + host);
		}
		else
		{						
			if(header.isWebSocketUpgrade()) 
			{	
				if(logRequests)
				{
					logger.info("WebSocket: " + header.firstLine() + " from " + clientHost);		
				}
				
				// WebSocket connections are long-lived, so the read time-out is switched off
				// before the worker takes over.
				setTimeout(0);
				
				this.handler = new WebSocketProtocolHandler(this.input, this.output);
			}
			else
			{			
				if(logRequests)
				{
					logger.info("HTTP: " + header.firstLine() + " from " + clientHost);		
				}
				
				this.handler = new HttpProtocolHandler(this.input, this.output);
				
				((HttpProtocolHandler)this.handler).webRoot = this.webRoot;
				
				((HttpProtocolHandler)this.handler).cacheDir = this.cacheDir;
				
				((HttpProtocolHandler)this.handler).memoryMap = this.memoryMap;
				
				((HttpProtocolHandler)this.handler).basicAuth = this.basicAuth;
			}
			
			// All these setters run before handler.run(); setActive receives the secure flag, and
			// setSessionId receives the client host.
			this.handler.setEncrypted(this.secure);
			
			this.handler.setListener(this.listener);			
			
			this.handler.setRequestHeader(header);

			this.handler.setActive(this.secure);
			
			this.handler.setSessionId(clientHost);
						
			try 
			{
				this.handler.run();
			} 
			catch (Throwable e) 
			{
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		
		this.shutdown();
	}
	
	/**
	 * Plain sockets are half-closed both ways and their streams closed before the socket itself,
	 * with any error in that step ignored. Secure connections skip that step and only close the
	 * socket.
	 */
	private void shutdown()
	{
		if(logger.isLoggable(Level.FINE))
		{
			String msg = "Stop ProtocolManager, id:" + this.getId() + " ";
			
			if(this.handler != null)
			{
				msg+=  this.handler.requestHeader.firstLine();
			}
			
			logger.fine(msg);
		}		
		
		try
		{
			if(!this.secure)
			{
				this.socket.shutdownInput();
				
				this.socket.shutdownOutput();
				
				if(this.input != null) 
				{
					this.input.close();
					
					this.input = null;
				}
				
				if(this.output != null)
				{
					this.output.close();
					
					this.output = null;
				}
			}
		}
		catch (Throwable e) {}	
		
		try
		{
			this.socket.close();
		}
		catch (Throwable e) 
		{
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}				
	
	/**
	 * A null reason produces the "no header" message, which is also logged for bad requests and
	 * header read errors.
	 */
	private final void closeWithWarning(String reason, final String clientHost)
	{
		if(reason != null)
		{
			reason = "Unknown client was closed! Reason: " + reason +" from:" + clientHost;
		}
		else
		{
			reason = "Client from " + clientHost + " was closed because of no header";
		}			
		
		logger.warning(reason);		
		
		try
		{
			this.socket.close();
		}
		catch(IOException e)
		{
			logger.log(Level.INFO, e.getMessage(),e);
		}
	}
	
	/**
	 * Does nothing until run() has created a worker. Otherwise it clears the listener field,
	 * closes the worker and then releases the socket through shutdown().
	 */
	public final void disconnect()
	{
		if(this.handler == null) return;
		
		this.listener = null;
		
		this.handler.close();
		
		this.shutdown();
	}
}
