package com.privitra.http;

import com.privitra.HttpConfig;
import com.privitra.ProtocolManager;
import com.privitra.TcpServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;

public class WebServer extends TcpServer {
	private boolean logHeader = true;
	private File rootDir;
	private File disposableDir;
	private boolean useMemoryMap = true;
	private boolean redirectToHttps;
	private boolean basicAuth;
	private int connectingTimeout;
	/** This server's ProtocolManager threads, held weakly, so a finished one drops out. */
	private final Set<Thread> managers = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

	public WebServer(int port) {
		super(port);
		
		// stop the server when the JVM shuts down
		Runtime.getRuntime().addShutdownHook(new Thread() {
		    @Override
		    public final void run() { WebServer.this.stop(); }
		});
	}

	public void addMimeTypes(String mimetypes) {
		HttpConfig.addMimeTypes(mimetypes);
	}

	public void setDefaultPages(String pages[]) {
		HttpConfig.defaultPages = pages;
	}

	/**
	 * Enables logging of request headers.
	 * 
	 * @param b
	 */
	public void setLogHeader(boolean b) {
		logHeader = b;
	}

	public void setRootDir(File f) {
		// A missing directory leaves rootDir unchanged; an IOException from canonicalization
		// leaves it unchanged too, yet the path is still logged as the root.
		if (f.exists()) {
			try {
				rootDir = f.getCanonicalFile();
			} catch (IOException e) {
				logger.severe(e.getMessage());
			}
			logger.info("Root dir:" + f.getAbsolutePath());
		} else {
			logger.severe("Invalid root dir:" + f.getAbsolutePath());
		}
	}
	
	public void setDisposableDir(File dir) {
		disposableDir = dir;
	}

	public void setUseMemoryMap(boolean use) {
		useMemoryMap = use;
	}
	
	public void setRedirectToHttps(boolean redirect) {
		redirectToHttps = redirect;
	}
	
	public void setBasicAuth(boolean basicAuth) {
		this.basicAuth = basicAuth;
	}
	
	public void setHeaders(String headers) {
		HttpConfig.applyHeaders(headers);
	}
	
	public void setConnectingTimeout(int timeout) {
		connectingTimeout = timeout;
	}
	
	@Override
	public void onNewClient(Socket socket) throws Exception {
		// Each client runs on its own ProtocolManager thread; the fields are copied before start
		// so the thread sees them.
		ProtocolManager manager = new ProtocolManager(socket, isSSL, logHeader,
				dnsLookup, rootDir, disposableDir, useMemoryMap , listener);
		manager.redirectToHttps = redirectToHttps;
		manager.basicAuth = basicAuth;
		manager.timeout = connectingTimeout;
		managers.add(manager);
		manager.start();
	}
	
	@Override
	public void stop() {
		logger.warning("Stopping server");
		super.stop();
		
		// shutdown protocol handlers
		try {
			// All live JVM threads are scanned for this server's own ProtocolManager threads; those
			// of any other server in the same JVM are left running.
			Set<Thread> threads = Thread.getAllStackTraces().keySet();
			int cnt = 0;
			for (Thread t : threads) {
				if (t instanceof ProtocolManager && managers.contains(t)) {
					((ProtocolManager) t).disconnect();
					cnt++;
				}
			}
			logger.info("Stopped " + cnt + " protocol handling threads");
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
