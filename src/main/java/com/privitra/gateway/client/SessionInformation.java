package com.privitra.gateway.client;

import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.connection.User;
import com.privitra.http.RequestHeader;
import com.privitra.websocket.handler.AccessException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Read and control view of one client session, as exposed through ClientManager.
 */
public interface SessionInformation {
	static final int	SESSION_STATUS_UNKOWN=0;
	static final int	SESSION_STATUS_CONNECTED=1;
	static final int	SESSION_STATUS_CLIENT_DISCONNECTED=2;
	static final int	SESSION_STATUS_SERVER_DISCONNECTED=3;
	static final int	SESSION_STATUS_LOGOFF=4;

	static final int JOIN_MODE_ALL_CONTROL=0;
	//join mode: only one join can control the session
	static final int JOIN_MODE_ONE_CONTROL=1;
	//join mode: only one join can control the session, others can control mouse move
	public static final int JOIN_MODE_ONE_CONTROL_MOUSE_MOVE=2;
	
	/**
	 * Join close mode: main session
	 */
	static final int JOIN_CLOSE_MODE_MAIN=0;
	/**
	 * Join close mode: all sessions
	 */
	static final int JOIN_CLOSE_MODE_ALL=1;
	
	/**
	 * Values returned by getSessioinType.
	 */
	static final int TYPE_RDP=0;
	static final int TYPE_VNC=1;
	static final int TYPE_SSH=2;
	static final int TYPE_TELNET=3;
	
	public static final String PROTOCOL_RDP="RDP";
	public static final String PROTOCOL_RFB="RFB";
	public static final String PROTOCOL_VNC="VNC";
	public static final String PROTOCOL_SSH="SSH";
	public static final String PROTOCOL_TELNET="TELNET";
	
	/**
	 * Session host not responding 
	 */
	public static final int SESSION_ALIVE_NO=0;
	/**
	 * Session alive, responding
	 */
	public static final int SESSION_ALIVE_YES=1;
	/**
	 * Not sure if session exists or not
	 */
	public static final int SESSION_ALIVE_UNKNOWN=2;

	/**
	 * Get session target type, one of TYPE_RDP,TYPE_VNC,TYPE_SSH,TYPE_TELNET
	 * @return session type
	 */
	int getSessioinType() ;
	
	String getSessionId();

	/**
	 * Get numberic id for this session
	 * @return numeric id
	 */
	int getNumericId();

	User getUser();

	SessionConfig getConfig();

	/**
	 * ClientManager looks up sessions by the "symlink" and "id" keys of this map.
	 */
	Map<String,String> getProperties();
	Map<String, String> getClientProperties();

	String getRecordingFile();

	/**
	 * Parent session if this is a joined session
	 */
	SessionInformation getParent();
	
	List<SessionInformation> getJoinedSessions();
	public boolean hasControl();
	public void giveControl() throws IOException;

	int getJoinMode();
	/**
	 * Set join mode, one of the JOIN_MODE_ values
	 */
	public void setJoinMode(int joinMode) throws IOException, AccessException;

	public void takeBackControl() throws IOException;
	public void requestControl(SessionInformation session) throws IOException;
	public void requestJoin(SessionInformation session) throws IOException;
	public void refuseControl() throws IOException;
	public void showMessage(String message) throws IOException ;

	InputInterface getInput();

	void setListener(SessionListener listener);

	/**
	 * Set thumbnail width and interval, 
	 * disable thumbnail generation if width==0 or interval==0
	 */
	void setThumbnail(int width, int interval) throws IOException;

	/**
	 * Set session save information
	 */
	void setSaveSession(SessionSaveInfo info);
	SessionSaveInfo getSaveSession();

	int getSessionStatus();

	void allowJoin(boolean allow) throws Exception;

	void pauseSession(boolean paused) throws IOException;
	boolean isSessionPaused();

	boolean isJoinable();

	RequestHeader getHeader();

	/**
	 * Set join close mode
	 * @param mode join close mode, 0: main, 1: all
	 * @throws IOException
	 * @throws AccessException
	 */
	public void setJoinCloseMode(int mode) throws IOException, AccessException;
	public int getJoinCloseMode();

	public String getThumbnail();
	String toJson();

	/**
	 * Start recording session
	 */
	void startRecording();
	/**
	 * Start recording
	 * @param filename file to store the recording
	 * @param level recording level; bit 0x02 records the sound too
	 * @param sizeLimit largest file size in bytes
	 */
	void startRecording(String filename, int level, long sizeLimit) ;
	void stopRecording();
	boolean isRecording();
	
	/**
	 * Get alive status, one of SESSION_ALIVE_NO, SESSION_ALIVE_YES, SESSION_ALIVE_UNKNOWN
	 * @return alive status
	 */
	int getAliveStatus();
	/**
	 * Verify if client and server still exists
	 * @return true if alive
	 */
	boolean pingClientAndServer();

	/**
	 * Verify if it has logged in
	 * @return true for logged in, otherwise false
	 */
	boolean hasLoggedIn();

	/**
	 * Set session read-only status
	 * @param readOnly true set read only, otherwise remove read-only status
	 * @param restore restore saved status
	 */
	void setReadOnly(boolean readOnly, boolean restore);
	
	/**
	 * Disable clipboard both inbound and outbound 
	 */
	void disableClipboard();
}
