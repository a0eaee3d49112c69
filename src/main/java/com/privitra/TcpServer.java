/*
 * Provides a base for blocking TCP listeners, plain or SSL. Setters configure port options, bind
 * address, keystore, protocols, cipher suites and client auth before run is called. run opens the
 * server socket, logs the start URL and accepts connections in a loop, passing each one to the
 * subclass's onNewClient. stop clears the running flag and closes the socket, which breaks the
 * blocking accept.
 */
package com.privitra;

import com.privitra.socket.ProtocolListener;
import com.privitra.tools.Variable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public abstract class TcpServer  implements Runnable {
		
	private int port;
	/**
	 * The number of pending connections the OS may queue, passed to createServerSocket.
	 */
	private int backlog = 100;
	private boolean running;
	private String bindAddr;
	private String keyStore;
	private String keyStorePassword;
	private String[] sslProtocols;
	private boolean needClientAuth;
	private String[] cipherSuites;
	
	ServerSocket serverSocket;  
    
	protected final static Logger logger = Logger.getLogger(TcpServer.class.getName());
    protected boolean isSSL;
    protected boolean dnsLookup;
	protected ProtocolListener listener;

    public TcpServer(int port) {
    	this.port = port;
    }
    
    public void setKeyStore(String keyStore, String keyPassword) {
    	this.keyStore = keyStore;
    	this.keyStorePassword = keyPassword;
    }
    
    public void setSSL(boolean value) {
    	this.isSSL = value;
    }
    
    public void setBacklog(int value) {
    	this.backlog = value;
    }
    
    public void setSSLProtocols(String[] values) {
    	this.sslProtocols = values;
    }
    
    public void setNeedClientAuth(boolean value) {
    	this.needClientAuth = value;
    }
    
    public void setEnabledCipherSuites(String[] cipherSuites) {
    	this.cipherSuites = cipherSuites;
    }
    
    public void setDNSLookup(boolean value) {
    	this.dnsLookup =  value;
    }
    
    public void bind(String address) {
    	this.bindAddr = address;
    }
    
    
    private String getStartPage(int port)
    {
    	String host = bindAddr == null ? Variable.HOST_NAME : bindAddr;
    	String url = isSSL ? "https://".concat(host) : "http://".concat(host);
    	if( (isSSL && port == 443) || (!isSSL && port == 80) )
    	{
    		return url;
    	}
    	return url.concat(":").concat(Integer.toString(port));
    }
    
    
    private ServerSocket createServerSocket(int port) throws IOException {
        
    	ServerSocketFactory factory;
        
    	// These are process-wide system properties read by the default SSL setup, so they apply to
    	// the whole JVM and not only to this server.
    	if(isSSL && keyStore != null && keyStorePassword != null) {
        	System.setProperty("javax.net.ssl.keyStore", keyStore);
        	System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
        }
        
    	factory = isSSL ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();

        InetAddress inet = null;
        
        // If bindAddr cannot be resolved, the error is logged and inet stays null, so the socket
        // binds to all local addresses.
        try {
        	if(bindAddr != null) {
        		inet = InetAddress.getByName(bindAddr);
        	}
        }catch(UnknownHostException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
        ServerSocket socket =factory.createServerSocket(port, backlog, inet);
        
        // The receive buffer is raised to at least 64 KiB (65536 bytes); a larger default is kept
        // as is.
        int bufferSize = 64 * 1024;
        
        if(socket.getReceiveBufferSize() < bufferSize) {
        	socket.setReceiveBufferSize(bufferSize);
        }
        
        if(isSSL) {
        	
        	// The cast is valid because the factory was the SSL one whenever isSSL is set.
        	logger.info("SSL Protocls you can use: ".concat(Arrays.toString(((SSLServerSocket)socket).getSupportedProtocols())));
        	
        	// A null or empty protocol list leaves the JSSE default protocols enabled.
        	if(sslProtocols != null && sslProtocols.length > 0) {
        		logger.info("Set SSL protocols: ".concat( Arrays.toString(sslProtocols)) );
        		((SSLServerSocket)socket).setEnabledProtocols(sslProtocols);
        	}
        	
        	((SSLServerSocket)socket).setNeedClientAuth(this.needClientAuth);
        	
        	// A null or empty cipher list leaves the default cipher suites in place.
        	if(this.cipherSuites != null && this.cipherSuites.length > 0) {
        		((SSLServerSocket)socket).setEnabledCipherSuites(this.cipherSuites);
        	}
        }
        
        return socket;
    }
    
    public void run() {
        
    	running = true;
    	String lineSeparator = System.getProperty("line.separator");
    	
    	// Any Throwable here is logged and ends run, so no connections are accepted.
    	try {
			this.serverSocket = createServerSocket(this.port);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			logger.severe("Port was used by others, applicaton existed");
			return;
		}
    	
    	
    	String startPage = getStartPage(this.port);
    	
		logger.info(lineSeparator+lineSeparator+"Listening on "+ (bindAddr == null ? "" : bindAddr.toString())+" port: " +
				port + " Start page: "+startPage+lineSeparator);
        Socket client;
        
        for(;running;) {
            
        	client = null;
            
        	// An accept failure is logged and the loop goes on; after stop closes the socket,
        	// accept throws and the cleared running flag ends the loop.
        	try {
            	client = serverSocket.accept();
            } catch (IOException e) {
            	logger.log(Level.SEVERE, e.getMessage(), e);
            	continue;
            }
            
            try {
            	// onNewClient runs on this accepting thread, so a slow handler delays the next
            	// accept; its exceptions are logged and the client socket is not closed here.
            	onNewClient(client);
            }catch(Exception e) {
            	logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        
        logger.info("Listening thread stopped");
    }
    
    public void stop() {
    	
    	this.running  = false;
    	
    	// Closing the socket unblocks a thread waiting in accept.
    	if(serverSocket != null && !serverSocket.isClosed()) { 
    		 try
    		 {
    			 serverSocket.close();
    		 }
    		 catch (Throwable e)
    		 {
    			 e.printStackTrace();
    		 }
    	}
    }
    
    public int getPort() {
    	return this.port;
    }
    
    public boolean isSSL() {
    	return this.isSSL;
    }
    
    public void setListener(ProtocolListener listener) {
    	this.listener = listener;
    }
    
    /**
     * Called once for each accepted socket; the subclass takes over the socket from here.
     */
    public abstract void onNewClient(Socket client) throws Exception;
}
