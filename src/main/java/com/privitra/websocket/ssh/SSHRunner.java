/*
 * Drives one SSH terminal session. run optionally probes the port, connects and opens a shell
 * through SSHWrapper, then loops reading output into the SSHDataProcessor until receive returns
 * null, an IOException occurs, or exit clears keepRunning. Client keystrokes arrive through
 * sendResponse and resizes through sendReSize; both do nothing once ssh is null. With shadowing
 * on, a bounded history of output chunks lets shadow processors added later replay recent output,
 * and SFTP transfers use a file manager created lazily on the open connection. The graphical input
 * and screen methods from Runner are no-ops.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.tool.PortCheker;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.SimpleBuffer;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class SSHRunner extends Runner {
	
	SSHWrapper ssh;

	private SSHConfig cfg;
	/**
	 * volatile so that a change made by exit on another thread is seen by the receive loop in run.
	 */
	private volatile boolean keepRunning;
	private boolean connected;
	/**
	 * Null unless shadowing is enabled; guarded by this, because both the receive loop and
	 * addShadowProcessor use it.
	 */
	private List<byte[]> history;
	private SFTPFileManager fileManager;

	public SSHRunner( DataProcessor processor, OutputInterface oi, SSHConfig configuration ){
		super(processor, oi);
		setName("SSH");
		this.cfg = configuration;
	}
	
	@Override
	public void sendMouse(int flags, int x, int y){}
	@Override
	public void sendScancode( int flags, int scancode, int id ){
	}
	@Override
	public void sendUnicode( int code ){
	}
	@Override
	public void sendKeyboardSynchronize(boolean scrollLock, boolean numLock, boolean capsLock,
			int id){}

	/**
	 * Nulling ssh makes sendResponse and sendReSize stop forwarding; the SFTP manager is closed
	 * before the SSH connection it uses.
	 */
	@Override
	public void exit() {
		connected = false;
		keepRunning = false;
		if(fileManager != null){
			fileManager.exit();
		}
		if(ssh!=null){
			ssh.disconnect();
			ssh = null;
		}
		super.exit();
	}


	@Override
	public int getWidth(){
		return 0;
	}
	
	@Override
	public int getHeight(){
		return 0;
	}
	
	
	@Override
	public void refresh( int x, int y, int width, int height ){
	}

    @Override
    public void reconnect( int width, int height ) {
    }
    @Override
    public int getReconnectDelay(){
    	return 0;
    }
    @Override
    public void syncKeyboard(int flag, int id) {}
    @Override
    public void keepAlive(){}
	
	
	
	
	@Override
	public void run() {
		
		// The probe runs only when portCheckTimes is positive. An unknown host or a closed port
		// reports an error and returns before any SSHWrapper is made, so keepRunning stays false.
		if(cfg.portCheckTimes > 0){
			PortCheker portCheck = new PortCheker(this.cfg.server,this.cfg.port,this.cfg.portCheckTimes,this.cfg.portCheckInterval);
			portCheck.run();
			if(portCheck.isUnknownHost){
				this.logger.severe("Checker: Unknown host: "+this.cfg.server);
				try{
					this.processor.showMessge(Information.ERROR_UNKNOW_HOST, null);
					
				}catch(IOException e){
				}
				return;
			}
			if(!portCheck.connected){
				this.logger.severe("Checker: Port: "+this.cfg.port+" is not open");
				try{
					this.processor.showMessge(Information.ERROR_CONNECTION_REFUSED, null);
					
				}catch(IOException e){
				}
				return;
			}
		}
		this.keepRunning = true;
		ssh = new SSHWrapper();
		
		try {
			
			logger.info("Connecting to SSH server"
					+", server:"+this.cfg.server
					+" port:"+this.cfg.port
					+" user:"+this.cfg.username
					+" keyfile:"+this.cfg.keyfile
					);
			
			
			connected = ssh.connect(cfg);
			// A false return from connect is reported through onAuthenticationException; this path
			// disconnects but neither closes outInterface nor calls exit.
			if (!connected) {
				((SSHDataProcessor)this.processor).onAuthenticationException();
				ssh.disconnect();
				return;
			}
			
			ssh.requestShell();

		} catch (UnknownHostException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				this.processor.showMessge(Information.ERROR_UNKNOW_HOST, cfg.server);
			} catch (IOException ioe) {
			}
			// Exception paths, unlike the false-return path, close the client output and run exit
			// to release everything.
			this.outInterface.close(0, null);
			this.exit();
			return;

		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				this.processor.showMessge(Information.ERROR_GENERAL, getErrMsg(e));
			} catch (IOException ioe) {
				logger.log(Level.SEVERE, ioe.getMessage(), ioe);
			}
			this.outInterface.close(0, null);
			this.exit();
			return;
		}
		
		
		// History is allocated only once the shell is open and only when shadowing is enabled.
		if( Config.getInstance().isShadowing() ){
			history = new ArrayList<byte[]>();
		}
		
		SSHDataProcessor rp = (SSHDataProcessor) processor;
		try{
			// The client receives the thumbnail settings and the server protocol version before
			// any terminal output.
			outInterface.send("0F{\"thumbnail\":{\"width\":"
				+Config.getInstance().getThumbnailWidth()
				+",\"interval\":"+Config.getInstance().getThumbnailInterval()+"}, "
				+"\"protocolVersion\":"+cfg.getServerVersion()+"}"
				);
		}catch(IOException e){
			logger.log(Level.SEVERE, e.getMessage(), e);
		}				 	
		
		
		int count;
		SimpleBuffer sbuf;
		byte[] b;
		while (keepRunning) {
			try{
				// A null buffer ends the session the same way an IOException does.
				if( ( sbuf=ssh.receive() ) == null ){
					break;
				}
				if( (count =sbuf.length) > 0 ){
					rp.process(sbuf.data, count);
					if( history != null ){
						// keep the latest output so that shadow sessions can replay it
						synchronized( this ){
							// Each chunk is copied into a new array of exactly count bytes, so the
							// stored entry does not share storage with sbuf. With 78 entries
							// stored, the oldest is removed before the append, so the list never
							// holds more than 78 chunks.
							if( history.size()>77 )
								history.remove(0);
							System.arraycopy(sbuf.data, 0, (b=new byte[count]), 0, count);
							history.add(b);
						}
					}
				}
			}catch(IOException e){
				e.printStackTrace();
				break;
			}
		}
		// Whichever way the loop ends, the connection is closed and the client output is closed.
		keepRunning = false;
		if(ssh!=null){
			ssh.disconnect();
			ssh = null;
		}
		this.outInterface.close(0, null);
	}

	// output keyboard and mouse event
	public void sendResponse(byte[] buf, int offset, int originalLength)
			throws IOException {
		try {
			if (ssh != null) {
				ssh.send(buf, offset, originalLength);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * parameter holds cols, rows, width and height in that order. The updated config goes back to
	 * the client as JSON before the server is told the new size, and only a four-element array
	 * triggers sendSize.
	 */
	public void sendReSize(String[] parameter) throws IOException {
		if (ssh != null) {
			cfg.cols = NumberUtil.parseInt(parameter[0]);
			cfg.rows = NumberUtil.parseInt(parameter[1]);
			cfg.width = NumberUtil.parseInt(parameter[2]);
			cfg.height = NumberUtil.parseInt(parameter[3]);
			
			String buf = cfg.toJson();
			
			this.processor.send("3E7"+buf, true);
			
			try {
				if(parameter!= null && parameter.length==4){
					ssh.sendSize();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public SessionConfig getConfig() {
		return this.cfg;
	}

	@Override
	public void suppressOutput(boolean suppress, int left, int top,
			int right, int bottom) {
		
	}
	

	@Override
	public boolean ping() {
		return false;
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public synchronized void addShadowProcessor( DataProcessor p ){
		super.addShadowProcessor(p);
		if( history != null ){
			try{
				for( byte[] buf : history ){
					((SSHDataProcessor) p).process(buf, buf.length);
				}
			}catch(IOException e ){
			}
		}
	}
	
	@Override
	public void disableClipboard() {
		
	}
	
	public void addFile(byte[] data) {
		if (this.connected) {
			// A new manager rooted at "/" is built on the first upload, or when the previous one
			// is no longer connected, using the SFTP client of the current SSH connection.
			if(this.fileManager ==null || ! this.fileManager.isConnected() ){
				this.fileManager =  new SFTPFileManager("/", processor, false, this.processor.sessionInfo,this.ssh.getSFTPClientInstance());
			}
			
			this.fileManager.add(data);
		}
	}
	
	/**
	 * Both SFTP accessors delegate to the file manager that addFile creates.
	 */
	public long getSFTPFileSize(String path){
		return this.fileManager.getFileSize(path);
	}
	
	public void getSFTPFileStream(OutputStream oStream,String path){
		this.fileManager.getFileStream(oStream,path);
	}
	

}
