/*
 * Base for WebSocket handlers that link one browser client to a Runner, which drives the remote
 * session, and let several clients share that Runner as joined sessions. Handshake fills in login
 * and target fields from headers, cookies or URL properties, then informs listeners; control,
 * join, pause and close requests then go through the Runner and back to each client as short text
 * messages such as "3E3" or "1A". Every state change is reported to the registered
 * SessionListeners under a lock on the listener list, from newest to oldest, and any listener
 * exception is swallowed so the rest still run. exit() tears down the Runner and its DataProcessor
 * in one of several ways, chosen by whether this is a joined session and by joinCloseMode.
 * getAliveStatus() judges the link from the ping and pong times that pingClientAndServer() and
 * processClientControl() record.
 */
package com.privitra.websocket.handler;

import com.privitra.ChannelRegistry;
import com.privitra.ClipboardData;
import com.privitra.LicenseException;
import com.privitra.LicenseManager;
import com.privitra.PlayHandler;
import com.privitra.ProtocolWorker;
import com.privitra.RecordingListener;
import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.InputInterface;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionListener;
import com.privitra.gateway.client.SessionListenerExt;
import com.privitra.gateway.client.SessionSaveInfo;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerGroup;
import com.privitra.gateway.connection.ServerGroupList;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.http.HttpTool;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * Subclasses supply the Runner, DataProcessor, file access and protocol name; this class holds the
 * join, control and liveness logic shared by every protocol.
 */
public abstract class AbstractSessionHandler extends AbstractHandler implements RecordingListener, SessionInformation {

	/**
	 * User bound to this session; sessionInfo2Json reads the user through getUser() for the
	 * "_user" field.
	 */
	public User usr;
	/**
	 * Assigned by ClientManager when the handler is built; handshake() may replace it with a
	 * client-supplied id, but only when ClientManager verifies that id as a positive value.
	 */
	protected int numericId;
	/**
	 * control starts true, so a new session may send input; giveControl() and takeBackControl()
	 * keep these three flags consistent.
	 */
	protected boolean readOnly, noMouseMove, control = true;
	/**
	 * 0 closes every joined session when the root session exits; 1 lets joined sessions keep
	 * running (see exit()).
	 */
	protected int joinCloseMode = 0;
	protected static final int FEATURE_BASIC = 0x0001;
	protected static final int FEATURE_CLIPBOARD = 0x0002;
	protected static final int FEATURE_AUDIO_PLAYBACK = 0x0004;
	protected static final int FEATURE_PRINT = 0x0008;
	protected static final int FEATURE_FILE = 0x0010;
	protected static final int FEATURE_REMOTEAPP = 0x0020;
	protected static final int FEATURE_SESSION_REC = 0x0040;
	protected static final int FEATURE_NO_UPLOAD = 0x0080;
	protected static final int FEATURE_SHADOWING = 0x0100;
	protected static final int FEATURE_REMOTEFX = 0x0200;
	protected static final int FEATURE_SAVE_SESSION = 0x0400;
	protected static final int FEATURE_REMOTE_ASSISTANCE = 0x0800;
	protected static final int FEATURE_SSH = 0x1000;
	protected static final int FEATURE_TELNET = 0x2000;
	protected static final int FEATURE_AUDIO_RECORD = 0x4000;
	protected static final int FEATURE_VNC = 0x8000;
	protected static final int FEATURE_FILE_CLIP = 0x10000;
	protected static final int FEATURE_NO_DOWNLOAD = 0x20000;
	/**
	 * Action codes for processSessionCtrl, which compares them to the first character of its data,
	 * so they match the ASCII digits '0' to '3'.
	 */
	private static final int SESSION_RESUME = 0x30;
	private static final int SESSION_PAUSE = 0x31;
	private static final int SESSION_CLOSE = 0x32;
	private static final int SESSION_JOIN_CLOSE_MODE = 0x33;
	
	protected static final int FEATURE_ALL = 0xFDFF7F;
	protected static final int FEATURE_ALL_SSH = 0xFDBD53;
	
	protected static final int COMMAND_RESET = 0x30, COMMAND_JOIN_MODE = 0x31;
	protected static final int COMMAND_REQ_CONTROL = 0x32;
	protected static final int COMMAND_REFUSE_CONTROL = 0x33;
	protected static final int COMMAND_GIVE_CONTROL = 0x34, COMMAND_KBD_SYNC = 0x35;
	protected static final int COMMAND_NOTIFY = 0x36;
	protected static final int COMMAND_THUMBNAIL = 0x37;
	protected static final int COMMAND_CURSOR = 0x38;
	protected static final int COMMAND_SAVE_SESSION = 0x39;
	protected static final int COMMAND_ALLOW_JOIN = 0x41;
	protected static final int COMMAND_SESSION_CTRL = 0x42;
	
	protected static final int CLIENT_AGENT = 0x87;
	protected static final int CLIENT_CLIPBOARD = 0x88;
	protected static final int CLIENT_SESSION = 0x8D;
	protected static final int CLIENT_COMMAND = 0x8E;

	/**
	 * First byte of every control frame that this class builds, in both processClientControl and
	 * pingClientAndServer.
	 */
	public static final int CLIENT_CONTROL = 0x92;
	public static final int CLIENT_FORWARD = 0x93;
	public static final int CLIENT_QA = 0x94;
	
	/**
	 * Subtypes of a control frame; processClientControl reads the subtype byte at the offset it is
	 * given, while outgoing frames carry it at index 2.
	 */
	private static final int CLIENT_CONTROL_PING = 0;
	private static final int CLIENT_CONTROL_PONG = 1;
	private static final int CLIENT_CONTROL_PING_INFO = 2;
	private static final int CLIENT_CONTROL_DISPLAY = 3;
	private static final int CLIENT_CONTROL_DISPLAY_CAP = 4;
	public static final int CLIENT_CONTROL_SERVR_CAP = 5;
	public static final int CLIENT_CONTROL_KBD_SYNC = 6;
	
	public static final byte SERVR_CAP_CLIP = 0x00;
	private SessionSaveInfo saveSession;
	/**
	 * volatile so that a status set on one thread is seen by others; handshake() resets it to 1.
	 */
	private volatile int sessionStatus = 1;
	private boolean paused;
	/**
	 * Loaded once when the class loads and shared by all sessions; each row is a key sequence,
	 * matched against the end of keyHistory by isDisabledKey.
	 */
	protected static int[][] disabledKeys = Config.getInstance().getDisableKeys();	
	protected ChannelRegistry gatewayChannel;
	protected boolean clientDisconnected;
	/**
	 * Guarded by synchronizing on the list itself; every notifier walks it from the last entry to
	 * the first.
	 */
	private List<SessionListener> listeners = new ArrayList<SessionListener>();
	private static final Logger logger = Logger.getLogger(AbstractSessionHandler.class.getName());
	protected int pingInterval;
	protected boolean loggedin;
	protected Connection connectTo;
	private static final int LEN_KEY_HISTORY = 4;
	/**
	 * The four most recent distinct keys, oldest first, with the newest in the last slot.
	 */
	int[] keyHistory = new int[LEN_KEY_HISTORY];

	public Connection connectingTo(){
		return connectTo;
	}
	
	/**
	 * Returns the server IDs that the group named by rdpConfig.server offers to
	 * rdpConfig.userEmailAddress, or null when there is no group list, no group name or no group
	 * with that ID.
	 */
	protected String getSelectedServerIDsFromGroup(RdpConfig rdpConfig) {
		ServerGroupList groupList= UserDataManager.getServerGroupList();
		if (null != groupList){
			String gName= rdpConfig.server;
			if(null != gName){
				ServerGroup sg= groupList.getGroupByID(gName);
				if(null != sg){
					return sg.getServerIDsFromGroup(rdpConfig.userEmailAddress);
				}
			}
		}
		return null;
	}
	
	/**
	 * Records key in the history and reports whether the recent keys end with any configured
	 * disabled sequence.
	 */
	protected boolean isDisabledKey(int key) {

		// A key equal to the newest entry (for example an auto-repeat) does not shift the history,
		// so holding a key cannot push the earlier keys of a combination out.
		if (key != keyHistory[LEN_KEY_HISTORY - 1]) {
			for (int i = 0; i < LEN_KEY_HISTORY - 1; ++i)
				keyHistory[i] = keyHistory[i + 1];
			keyHistory[LEN_KEY_HISTORY - 1] = key;
		}

		boolean disabled = false;
		// Each row of length n is compared with the last n history entries. Example: history
		// [0,17,18,46] and row {17,18,46} match all three, so the method returns true. With no
		// rows it returns false.
		for (int i = 0, len0 = disabledKeys.length; i < len0; ++i) {

			int[] disKeys = disabledKeys[i];

			for (int j = 0, len1 = disKeys.length; j < len1; ++j) {
				disabled = disKeys[j] == keyHistory[LEN_KEY_HISTORY - len1 + j];
				if (!disabled)
					break;
			}
			if (disabled)
				break;
		}
		return disabled;
	}
	protected boolean joinable = true;
	private String thumbnail;
	private long lastClientPongTime, lastServerPingTime;
	private int noRespLimit;
	
	public abstract Runner getRunner();
	
	public abstract ClipboardData getCopyToText(String action, int uid);

	protected AbstractSessionHandler(){
		numericId = ClientManager.getInstance().getId();
	}
	
	/**
	 * Reports a connect or disconnect for a server to the server list, if one is loaded.
	 */
	protected void updateUsageInfo(String userEmailAddress, String serverID, String disconnectAfter, boolean isConnection) {
		if (logger.isLoggable(Level.FINER))
			logger.finer("AbstractSessionHandler updateUsageInfo(): userEmail=" + userEmailAddress + ", serverID="
					+ serverID + ", isConnection=" + isConnection);
		ServerListInterface serverlist = UserDataManager.getServerList();
		if (null != serverlist) {
			long timeExpire = 0;
			// timeExpire is a delay in milliseconds: "Release after 1 hour" gives 3,600,000 and
			// "Release after 2 hours" gives 7,200,000. Any other text, and every disconnect, gives
			// 0.
			if (isConnection) {
				if (null != disconnectAfter && !disconnectAfter.trim().isEmpty()
						&& !"Release right away".equalsIgnoreCase(disconnectAfter)) {
					if ("Release after 1 hour".equalsIgnoreCase(disconnectAfter)) {
						timeExpire = 1 * 60 * 60 * 1000;
					} else if ("Release after 2 hours".equalsIgnoreCase(disconnectAfter)) {
						timeExpire = 2 * 60 * 60 * 1000;
					}
				}
			}
			serverlist.updateServerUsageInfo(userEmailAddress, serverID, timeExpire, isConnection);
		}
	}

	/**
	 * Builds the whole group: the Runner's joined sessions plus the root session, which is this
	 * one when it has no parent.
	 */
	public List<SessionInformation> getJoinedSessionsWithParent(){
		SessionInformation parent = getParent();
		if(parent == null){
			List<SessionInformation> children = getJoinedSessions();
			children.add(this);
			return children;
		}else{
			List<SessionInformation> children = parent.getJoinedSessions();
			children.add(parent);
			return children;
		}
	}

	/**
	 * Called on the session that holds control to turn down the request of session id; listeners
	 * hear of it before the Runner passes the refusal on. Does nothing without a Runner.
	 */
	public void refuseControl(int id) throws IOException{
		Runner runner = getRunner();
		if(runner != null){
			logger.info("Refused control request from " + id);
			SessionInformation requester = runner.getSessionById(id);
			synchronized(listeners){
				for(int i = listeners.size(); i-- > 0;){
					try{
						SessionListener listener = listeners.get(i);
						if(listener != null && listener instanceof SessionListenerExt)
							((SessionListenerExt)listener).onRefuseControl(requester);
					}catch (Throwable e) { }
				}
			}
			getRunner().refuseControl(id);
		}
	}

	/**
	 * Called on the session whose request was refused: shows the refusal notice to its client and
	 * informs listeners.
	 */
	public void refuseControl() throws IOException{
		showMessage(new Message(0, Information.INFO_CONTRL_REFUSED, null));
		logger.info("Session " + numericId + " requesting control was refused");
		synchronized(listeners){
			for(int i = listeners.size(); i-- > 0;){
				try{
					SessionListener listener = listeners.get(i);
					if(listener != null && listener instanceof SessionListenerExt)
						((SessionListenerExt)listener).onRefuseControl(this);
				}catch (Throwable e) { }
			}
		}
	}
	
	/**
	 * Asks the Runner to hand control to this session; ignored when there is no Runner.
	 */
	public void requestControl() throws IOException{
		if(getRunner() == null) {
			return;
		}
		getRunner().giveControl(numericId, true);
	}
	
	/**
	 * Mode 0 hands control to every session; any other mode gives sole control to this session.
	 * Listeners are told only when the mode actually changes.
	 */
	public void setJoinMode(int mode) throws IOException, AccessException{
		if(getRunner() == null)
			throw new AccessException("Runner isn't running");
		
		if(mode == getRunner().getJoinMode()) {
			return;
		}

		getRunner().setJoinMode(mode);
		if(mode == 0)
			getRunner().giveControlToAll();
		else
			getRunner().giveControl(numericId, true);
		
		synchronized(listeners){
			for(int i = listeners.size(); i-- > 0;){
				try{
					SessionListener listener = listeners.get(i);
					if(listener != null && listener instanceof SessionListenerExt)
						((SessionListenerExt)listener).onJoinModeChange(mode);
				}catch (Throwable e) { }
			}
		}
	}
	
	/**
	 * Returns 0 when there is no Runner, the same value that setJoinMode treats as control for
	 * all.
	 */
	public int getJoinMode(){
		if(getRunner() == null){
			return 0;
		}else{
			return getRunner().getJoinMode();
		}
	}
	
	public int getNumericId(){
		return numericId;
	}
	
	public SessionInformation getParent(){
		return null;
	}
	
	/**
	 * Without a Runner this returns a new empty list, so getJoinedSessionsWithParent can still add
	 * to it.
	 */
	public List<SessionInformation> getJoinedSessions(){
		if(getRunner() != null){
			return getRunner().getJoinedSessions();
		}else{
			return new ArrayList<SessionInformation>();
		}
	}
	
	public boolean hasControl(){
		return control;
	}
	
	/**
	 * noMouseMove holds the inverse of allowMouseMove, so mouse movement is blocked when the
	 * caller does not allow it.
	 */
	public void setReadOnly(boolean readonly, boolean allowMouseMove) {
		this.readOnly = readonly;
		this.noMouseMove = !allowMouseMove;
	}
	
	/**
	 * Tells the client it now has control ("3E3" with the join mode, and isShadow true when there
	 * is no Runner), then lifts all input limits.
	 */
	public void giveControl() throws IOException{
		int joinMode = getJoinMode();
		String content = "3E3{\"mode\":"+joinMode+",\"isShadow\":" + (getRunner() == null) + "}";
		out.send(content);
		control = true;
		readOnly = false;
		noMouseMove = false;
		logger.info("Session " + numericId + " has control");
		synchronized(listeners){
			for(int i = listeners.size(); i-- > 0;){
				try{
					SessionListener listener = listeners.get(i);
					if(listener != null && listener instanceof SessionListenerExt)
						((SessionListenerExt)listener).onGiveControl(this);
				}catch (Throwable e) { }
			}
		}
	}

	public void takeBackControl() throws IOException{
		int joinMode = getJoinMode();
		// Same payload as giveControl, with the "3E4" prefix.
		String content = "3E4{\"mode\":"+joinMode+",\"isShadow\":" + (getRunner() == null) + "}";
		out.send(content);
		control = false;
		readOnly = true;
		// After control is taken back, mouse movement is blocked only in join mode 1; in other
		// modes the pointer may still move.
		noMouseMove = (joinMode == 1);
		logger.info("Session " + numericId + " doesn't have control anymore.");
		synchronized(listeners){
			for(int i = listeners.size(); i-- > 0;){
				try{
					SessionListener listener = listeners.get(i);
					if(listener != null && listener instanceof SessionListenerExt)
						((SessionListenerExt)listener).onTakeBackControl(this);
				}catch (Throwable e) { }
			}
		}
	}

	/**
	 * Forwards a control request from another session to this session's client as "3E5" with the
	 * requester's full info.
	 */
	public void requestControl(SessionInformation requester) throws IOException{
		out.send("3E5" + sessionInfo2Json(requester, true));
		logger.info("Session " + requester.getNumericId() + " request control from session " + numericId);
		synchronized(listeners){
			for(int i = listeners.size(); i-- > 0;){
				try{
					SessionListener listener = listeners.get(i);
					if(listener != null && listener instanceof SessionListenerExt)
						((SessionListenerExt)listener).onRequestControl(requester, this);
				}catch (Throwable e) { }
			}
		}
	}

	/**
	 * Same as requestControl but for a join request, sent as "3EB".
	 */
	public void requestJoin(SessionInformation requester) throws IOException{
		out.send("3EB" + sessionInfo2Json(requester, true));
		logger.info("Session " + requester.getNumericId() + " request joining session " + numericId);
		synchronized(listeners){
			for(int i = listeners.size(); i-- > 0;){
				try{
					SessionListener listener = listeners.get(i);
					if(listener != null && listener instanceof SessionListenerExt)
						((SessionListenerExt)listener).onRequestJoin(requester, this);
				}catch (Throwable e) { }
			}
		}
	}
	
	public InputInterface getInput(){
		return getRunner();
	}
	
	public void setListener(SessionListener listener){
		synchronized(listeners){
			listeners.add(listener);
		}
	}
	
	/**
	 * Joined sessions (those with a parent) always send width 0 and interval 0.
	 */
	public void setThumbnail(int width, int interval) throws IOException{
		if(getParent() != null){
			width = 0;
			interval = 0;
		}
		out.send("3E9{\"width\":" + width + ",\"interval\":" + interval + "}");
	}
	
	public Map<String, String> getProperties(){
		return properties;
	}

	public String getAccount(){
		return properties.get("account");
	}
	public Map<String, String> getClientProperties(){
		return clientProperties;
	}

	public abstract DataProcessor getDataProcessor();

	public abstract File getFile(String path);

	public abstract long getFileSize(String path);
	
	public abstract boolean getFileStream(OutputStream out, String filename);

	public void setSaveSession(SessionSaveInfo save){
		this.saveSession = save;
	}
	
	public SessionSaveInfo getSaveSession(){
		return saveSession;
	}
	
	public int getSessionStatus(){
		return sessionStatus;
	}
	
	public void setSessionStatus(int sessionStatus) {
		this.sessionStatus = sessionStatus;
	}
	
	/**
	 * Prepares the connection properties before the base handshake runs, then applies
	 * joinCloseMode and announces the session to listeners.
	 */
	protected void handshake(String data, Map<String, String> prop) throws Exception {
		String numId = prop.get("numericId");
		
		if(numId != null) {
			int id = ClientManager.getInstance().verifyNumericId(numId);
			if (id > 0) {
				numericId = id;
			}
		}
		
		// Runs before super.handshake so that the credentials and targets it writes into prop are
		// already in place.
		parseCredentialFromOtherSrc(prop);

		super.handshake(data, prop);

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("*** verify auth, user:" + prop.get("user") + " pwd:***");
		}

		setSessionStatus(1);
		
		String joinCloseModeString = prop.get("joinCloseMode");
		if (null != joinCloseModeString) {
			try {
				// A value that cannot be parsed is logged and joinCloseMode keeps its previous
				// value.
				setJoinCloseMode(NumberUtil.parseInt(joinCloseModeString));
			} catch (NumberFormatException e) {
				logger.severe("Invalid JoineCloseMode:" + e.getMessage());
			}
		}
		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				try {
					SessionListener listener = listeners.get(i);
					if (listener != null && listener instanceof SessionListenerExt)
						((SessionListenerExt) listener).onCreate(this);
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Fills user, account, pwd, server, port and symlink in prop. The Authorization header comes
	 * first; without it the "__SV_TOKEN_A" cookie and then the property of that name are tried,
	 * and those two sources must pass ProtocolWorker.decrypt or are dropped. The gw_* headers are
	 * applied last and override all of these.
	 */
	private void parseCredentialFromOtherSrc(Map<String, String> prop) {
		String credential = header.getHeader("Authorization");
		if (credential == null) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("No Basic Auth info");
			credential = header.getCookie();
			if (credential != null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("*** Auth info from cookie");
				}
				String token_a = "__SV_TOKEN_A=";
				// The last occurrence of the cookie is used, up to the next ';'. Example: "a=1;
				// __SV_TOKEN_A=xyz; b=2" yields "xyz", which is URL-decoded.
				int index = credential.lastIndexOf(token_a);
				if (index != -1) {
					index = index + token_a.length();

					int end = credential.indexOf(";", index);
					if (end == -1) {
						end = credential.length();
					}
					credential = HttpTool.decode(credential.substring(index, end));
				}else{
					credential = null;
				}				
			}
			if (credential == null) {
				credential = prop.get("__SV_TOKEN_A");
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("*** Auth info from URL:" + (credential != null));
				}
			}
			if (credential != null) {
				try {
					credential = ProtocolWorker.decrypt(credential);
				} catch (Throwable e) {
					credential = null;
				}
			}
		}
		if (credential != null) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("*** Auth info received");
			}
			int index = credential.indexOf("Basic ");
			if(index != -1){
				// The text after "Basic " is Base64 decoded and split at the first ':'. Example:
				// "user:pass" gives user and account "user" and pwd "pass". A colon at index 0 (an
				// empty name) sets nothing.
				credential = new String(Base64.decode(credential.substring(index + 6)));
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("*** Basic Auth info received");
				}
				index = credential.indexOf(':');
				if (index > 0) {
					String account = credential.substring(0, index);
					prop.put("user", account);
					prop.put("account", account);
					prop.put("pwd", credential.substring(index + 1));
				}
			}else{
				index = credential.indexOf("Spark ");
				if(index != -1) {
					// The other form is tab-separated, in the order user, pwd, server, port,
					// symlink; empty fields are skipped, so earlier values stay.
					String[] args = credential.substring(index + 6).split("\t");
					int cnt = args.length;
					if(cnt > 0) {
						if(args[0].length() > 0) {
							prop.put("user", args[0]);
							prop.put("account", args[0]);
						}
						if(cnt > 1) {
							if(args[1].length() > 0)
								prop.put("pwd", args[1]);
							if(cnt > 2) {
								if(args[2].length() > 0)
									prop.put("server", args[2]);
								if(cnt > 3 && args[3].length() > 0) {
									prop.put("port", args[3]);
								}
								if(cnt > 4 && args[4].length() > 0)
									prop.put("symlink", args[4]);
							}
						}
					}
				}
			}
		}
		
		credential = header.getHeader("gw_server");
		if (null != credential) {
			prop.put("server", credential);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("*** server from header:" + credential);
			}
		}
		
		credential = header.getHeader("gw_port");
		if (null != credential) {
			prop.put("port", credential);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("*** port from header:" + credential);
			}
		}
		
		credential = header.getHeader("gw_symlink");
		if (null != credential) {
			prop.put("symlink", credential);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("*** symlink from header:" + credential);
			}
		}

		credential = header.getHeader("gw_user");
		if (null != credential) {
			prop.put("user", credential);
			prop.put("account", credential);
		}

		credential = header.getHeader("gw_pwd");
		if (null != credential) {
			prop.put("pwd", credential);
		}


	}

	/**
	 * Sends the new status (0 when paused, 1 when resumed) only when the state changes, then tells
	 * listeners.
	 */
	public void pauseSession(boolean pause) throws IOException{
		if(paused != pause){
			paused = pause;	
			out.send(PlayHandler.buildStatusJson(paused ? 0 : 1, true));
			logger.info("session " + getNumericId() + (paused ? " paused" : " resumed"));
			synchronized(listeners){
				for(int i = listeners.size(); i-- > 0;){
					try{
						SessionListener listener = listeners.get(i);
						if(listener != null && listener instanceof SessionListenerExt)
							((SessionListenerExt)listener).onSessionPaused(this);
					}catch (Throwable e) { }
				}
			}
		}
	}

	/**
	 * Pauses or resumes another session through the Runner; listeners are told before the Runner
	 * acts.
	 */
	protected void pauseSession(int id, boolean pause) throws IOException{
		Runner runner = getRunner();
		if(runner != null){
			logger.info((pause ? "pause" : "resume") + " session " + id);
			SessionInformation requester = runner.getSessionById(id);
			synchronized(listeners){
				for(int i = listeners.size(); i-- > 0;){
					try{
						SessionListener listener = listeners.get(i);
						if(listener != null && listener instanceof SessionListenerExt)
							((SessionListenerExt)listener).onSessionPaused(requester);
					}catch (Throwable e) { }
				}
			}
			runner.pauseSession(id, pause);
		}
	}
	
	public boolean isSessionPaused(){
		return paused;
	}

	//format: Channel1,Channel2,...
	protected void initGatewayChannel(String args) throws InstantiationException, IllegalAccessException{
		// The registry is created on first use. Each named channel gets this session and its
		// output before open(); names that HandlerManager does not know are logged and skipped.
		if(args != null && args.length() > 0){
			if(gatewayChannel == null)
				gatewayChannel = new ChannelRegistry();
			
			String[] parts = args.split(",");
			for (int i = 0, len = parts.length; i < len; i++) {
				String name = parts[i];
				AbstractGatewayChannel channel = (AbstractGatewayChannel)HandlerManager.getChannel(name);
				if(channel != null){
					channel.setSessionInfo(this);
					channel.setOutput(out);
					channel.open();
					gatewayChannel.addChannel(channel);
				}else{
					logger.severe("Gateway channel with name " + name + " not found");
				}
			}
		}
	}
	
	/**
	 * Writes one "id":"name" member. The name comes from the client's "name" property, then
	 * defaultName, then the client IP property "__ip".
	 */
	private static final void addSessionId(StringBuilder b, SessionInformation info, String defaultName) {
		int id = info.getNumericId();
		Map<String, String> props = info.getClientProperties();
		String name = props.get("name");
		if(name == null)
			name = defaultName != null ? defaultName : props.get("__ip");
		b.append("\"");
		b.append(id);
		b.append("\":\"");
		b.append(name != null ? JSON.escape(name) : null);
		b.append("\"");
	}

	/**
	 * The map is filled only for a joined session: the parent comes first labelled "Admin", then
	 * each sibling in reverse list order, each after a comma. A root session gets an empty object.
	 */
	private static final void addSessionIds(StringBuilder b, SessionInformation info) {
		b.append(",\"sessions\":{");
		SessionInformation parent = info.getParent();
		if(parent != null){
			addSessionId(b, parent, "Admin");
			List<SessionInformation> children = parent.getJoinedSessions();
			for(int i = children.size(); i-- > 0;){
				SessionInformation current = children.get(i);
				b.append(",");
				addSessionId(b, current, null);
			}
		}
		b.append("}");
	}
			
	/**
	 * Builds the JSON by hand. Its base fields are followed by the size and display fields when a
	 * config exists, then webAddress, then the "__clientProperties" pairs; full mode adds the
	 * client properties and the user name.
	 */
	public static String sessionInfo2Json(SessionInformation info, boolean full){
		StringBuilder b = new StringBuilder();
		b.append("{\"session\":\"");
		b.append(info.getSessionId());
		b.append("\",\"numericId\":");
		b.append(info.getNumericId());
		b.append(",\"ver\":\"");
		b.append("5.6.0");
		b.append("\",\"joinMode\":");
		b.append(info.getJoinMode());
		b.append(",\"hasControl\":");
		b.append(info.hasControl());
		b.append(",\"decompressingRDP61\":");
		SessionConfig config = info.getConfig();
		boolean dcpRDP61 = false, isAssistance = false;
		if(config != null && config instanceof RdpConfig){
			dcpRDP61 = ((RdpConfig)config).decompressingRDP61;
			isAssistance = ((RdpConfig)config).assistance != null;
		}
		b.append(dcpRDP61);
		
		b.append(",\"isAssistance\":");
		b.append(isAssistance);
		addSessionIds(b, info);
		b.append(",\"joined\":");
		b.append(info.getParent() == null ? 0 : info.getParent().getNumericId());
		Map<String, String> props = info.getClientProperties();
		if(config != null){
			int w = config.width, h = config.height;
		
			String monitor = props.get("monitor");
			
			if(logger.isLoggable(Level.FINE)){
				logger.fine("cfgW: " + config.width + " cfgH:" + config.height + " monitor:" 
						+ monitor + " w:" + props.get("width") + " h:" + props.get("height"));
			}

			// When the client reports "monitor", its "width" and "height" properties override the
			// configured size; a non-numeric value throws NumberFormatException.
			if(monitor != null)	{ // use the resolution reported by the client
				String ww = props.get("width");
				if(ww != null)	{
					w = Integer.parseInt(ww, 10);
				}
				String hh = props.get("height");
				if(hh != null) {
					h = Integer.parseInt(hh, 10);
				}				
			}
			
			b.append(",\"width\":");
			b.append(w);
			b.append(",\"height\":");
			b.append(h);
			b.append(",\"displayControl\":");
			b.append(config.displayControl);
			b.append(",\"sessionRecord\":");
			b.append(config.sessionRecord);
			
			boolean isRail = false; 
			if(config instanceof RdpConfig){
				isRail = ((RdpConfig)config).isRail;
			}
			
			b.append(",\"isApp\":");
			b.append(isRail);
		}
		String webAddress = Config.getInstance().getWebAddress();
		if(webAddress != null && webAddress.length() > 0){
			 b.append(",\"webAddress\":\"").append(webAddress).append("\"");
		}
		
		String clientProperties = info.getProperties().get("__clientProperties");
		if(clientProperties != null){
			// Each pair is split at its first '=', and pairs without '=' are skipped. Example:
			// "lang=en&theme=dark" adds "lang":"en" and "theme":"dark".
			String[] pairs = clientProperties.split("&");     // format: key=value&key=value
			int length = pairs.length;
			for(int i=0; i < length; i++){
				String keyVal = pairs[i];
				int index = keyVal.indexOf('=');
				if(index != -1) {
					String name = keyVal.substring(0,index);
					String value = keyVal.substring(index+1);
					b.append(",\"");
					b.append(JSON.escape(name));
					b.append("\":\"");
					b.append(JSON.escape(value));
					b.append("\"");
				}
			}
		}
		
		if(full){
			for(Map.Entry<String, String> entry: props.entrySet()){
				String key = entry.getKey(), val = entry.getValue();
				// Leaves out the credentials and the keys this method has already written, so they
				// are neither duplicated nor exposed.
				if(key != null && val != null && !"session".equals(key) && 
						!"numericId".equals(key) && !"hasControl".equals(key) &&
						!"joinMode".equals(key) && !"user".equals(key) &&
						!"pwd".equals(key)&& !"domain".equals(key) &&
						!"width".equals(key)&& !"height".equals(key)){
					b.append(",\"");
					b.append(JSON.escape(key));
					b.append("\":\"");
					b.append(JSON.escape(val));
					b.append("\"");
				}
			}
			User usr = info.getUser();
			if(usr != null){
				if(usr.name != null){
					b.append(",\"_user\":\"");
					b.append(JSON.escape(usr.name));
					b.append("\"");
				}
			}
		}
		b.append("}");
		
		return b.toString();
	}

	/**
	 * Tells the client about the license, then returns it, or null once the connection has been
	 * closed for an expired license or an invalid user.
	 */
	protected License checkLicense() throws InvalidKeyException, NoSuchAlgorithmException, 
		NoSuchProviderException, InvalidKeySpecException, SignatureException, 
		IOException, URISyntaxException, LicenseException{
		License l = LicenseManager.loadLicense();
		int days = l.daysleft();
		
		// More than 20 days left sends "I" with the licensee; otherwise a warning. Example: 5 days
		// gives "WLicense will expire in 5 days".
		String msg = days > 20 ? ("I" + l.licensee) : ("WLicense will expire in " + days + " days");
		out.send("1B" + msg);
		if(days < 0){
			out.sendMessage(new Message(2, Information.INFO_LICENSE_EXPIRE, null));
			out.close(1, null);
			return null;
		}

		// Only user-based licenses need the account check below.
		if(!l.isUser())
			return l;
		//check regular user
		String inputUserName = getAccount();
		if(inputUserName == null || UserDataManager.getUserList() == null){
			out.sendMessage(new Message(2, Information.ERROR_INVALID_USER, null));
			out.close(1, null);
			logger.severe("Invalid user: " + inputUserName);
			return null;
		}
		else
			return l;
	}
	
	/**
	 * The flag makes the notice fire only once. Unlike most notifiers here, it calls every
	 * listener, not only SessionListenerExt ones.
	 */
	public void onClientDisconnected(){
		if(!clientDisconnected){
			clientDisconnected = true;
			synchronized (listeners) {
				for(int i = listeners.size(); i-- > 0;){
					try{
						listeners.get(i).onClientDisconnected(this);
					}catch (Throwable e) { }
				}
			}
		}
	}
	
	public void showMessage(Message msg) throws IOException{
		out.send("1A" + msg.toJSON());
	}

	public void showMessage(String msg) throws IOException{
		out.send("1A" + Message.toJSON(0, Information.INFO_NOTIFY, msg));
	}		

	/**
	 * Text without a tab goes to every other session in the group. "text\tids" sends the text to
	 * the ';'-separated ids, for example "hi\t3;7" to "3" and "7". A tab at index 0 is ignored.
	 */
	public void processNotify(String msg) throws IOException {
		int index = msg.indexOf("\t");
		if(index == -1){
			List<SessionInformation> all = getJoinedSessionsWithParent();
			all.remove(this);// except this session
			for(int i = 0, len = all.size(); i < len; i++){
				all.get(i).showMessage(msg);
			}
		}else if(index != 0){//to client
			String[] ids = msg.substring(index + 1).split(";");
			sendNotify(msg.substring(0, index), ids);
		}
	}

	public void sendNotify(String msg, String[] ids) throws IOException{
		if(ids.length == 0){
			return;
		}else{
			ClientManager.getInstance().notify(msg, ids);
		}
	}

	public void allowJoin(boolean allow) throws Exception{
		joinable = allow;
	}

	public boolean isJoinable(){
		return joinable;
	}
	
	/**
	 * data is "action\tid", with the id defaulting to 0. Nothing happens without a Runner, and any
	 * failure is logged rather than thrown.
	 */
	protected void processSessionCtrl(String data) {
		try {
			String[] s = data.split("\t");
			char action = s[0].charAt(0);
			int id = s.length > 1 ? NumberUtil.parseInt(s[1]) : 0;
			if (getRunner() != null) {
				switch (action) {
				case SESSION_CLOSE:
					getRunner().closeSession(id);
					break;
				case SESSION_PAUSE:
					pauseSession(id, true);
					break;
				case SESSION_RESUME:
					pauseSession(id, false);
					break;
				case SESSION_JOIN_CLOSE_MODE:
					setJoinCloseMode(id);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * data is "id\tflag", and only flag "1" allows joining. Id 0 or this session's own id changes
	 * this session; other ids go to the Runner. A missing flag field throws an exception that is
	 * caught and logged.
	 */
	protected final void processAllowJoin(String data){
		String[] s = data.split("\t");
		try{
			int id = NumberUtil.parseInt(s[0]);
			boolean allow = "1".equals(s[1]);
			if(id == 0 || id == numericId){
				allowJoin(allow);
			}else if (getRunner() != null) {
				getRunner().allowJoin(id, allow);
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	/**
	 * Listeners are told only when the mode actually changes.
	 */
	public void setJoinCloseMode(int mode) throws IOException, AccessException{
		if(joinCloseMode != mode){
			joinCloseMode = mode;
			synchronized(listeners){
				for(int i = listeners.size(); i-- > 0;){
					try{
						SessionListener listener = listeners.get(i);
						if(listener != null && listener instanceof SessionListenerExt)
							((SessionListenerExt)listener).onJoinCloseModeChange(mode);
					}catch (Throwable e) { }
				}
			}
		}
	}

	public int getJoinCloseMode(){
		return joinCloseMode;
	}
	
	/**
	 * Listeners are cleared after onClose so they receive no later callbacks.
	 */
	public void exit(){
		synchronized(listeners){
			for(int i = listeners.size(); i-- > 0;){
				try{
					SessionListener listener = listeners.get(i);
					if(listener != null && listener instanceof SessionListenerExt)
						((SessionListenerExt)listener).onClose(this);
				}catch (Throwable e) { }
			}
			listeners.clear();
		}
		
		super.exit();
		boolean shadow = getParent() != null;
		// A root session that never logged in is logged as a failed login.
		if(!shadow && !loggedin) {//not login
			logger.warning("Failed login from " + userIp + " agent:" + userAgent + " session:" + getSessionId());
		}

		DataProcessor dataProcessor = getDataProcessor();
		// Nothing more to tear down when there is no DataProcessor or it is already closed.
		if(dataProcessor == null || dataProcessor.isClosed())
			return;

		// A session that leaves while holding control hands it on: a joined session back to its
		// parent, or a root session in close mode 1 back to everyone with join mode 0.
		if(hasControl() && getJoinMode() != 0){
			try{
			if(shadow)
				getParent().giveControl();
			else if(joinCloseMode == 1 && getRunner() != null){
				getRunner().setJoinMode(0);
				getRunner().giveControlToAll();
			}
			}catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		Runner runner = getRunner();
		if(shadow){ // shadow is disconnecting
			runner.removeShadowProcessor(dataProcessor);
			if(dataProcessor != null){
				dataProcessor.close();
				// The Runner exits once no other session is left on the processor.
				if(!dataProcessor.hasMore(dataProcessor))//no shadow left, no default session, must close
					runner.exit();
			}
		}else if(joinCloseMode == 0){//close all sessions when the default session terminates
			if(dataProcessor != null)
				dataProcessor.close();
			if(runner != null)
				runner.exit();
		}else{
			if(dataProcessor != null && dataProcessor.hasMore(dataProcessor)){//default exits, shadows stay
				// Detaching the output and client interface keeps the Runner and the joined
				// sessions alive without this handler.
				dataProcessor.setOutput(null);//detach data processor from handler, but keep shadows
				runner.setClientInterface(null);
			}else{//all session exited, nothing left, exits all
				if(dataProcessor != null)
					dataProcessor.close();
				if(runner != null)
					runner.exit();
			}
		}
	}

	/**
	 * Kept for getThumbnail and passed to ClientManager under this session's ID.
	 */
	protected void processThumbnail(String data) {
		thumbnail = data;
		ClientManager.getInstance().processThumbnail(getSessionId(), data);
	}
	
	protected void onLoggedin(){
		loggedin = true;
		synchronized(listeners){
			for(int i = listeners.size(); i-- > 0;){
				try{
					SessionListener listener = listeners.get(i);
					if(listener != null && listener instanceof SessionListenerExt)
						((SessionListenerExt)listener).onLoggedin(this);
				}catch (Throwable e) { }
			}
		}
	}
	
	/**
	 * Joined sessions report their parent's thumbnail.
	 */
	public String getThumbnail(){
		if(getParent() == null){
			return thumbnail;
		}else{
			return getParent().getThumbnail();
		}
	}
	
	/**
	 * Names are case-sensitive; unknown names and null give 0.
	 */
	public static int getProtocolTypeByName(String name){
		if("VNC".equals(name)){
			return 1;
		}else if("RFB".equals(name)){
			return 1;
		}else if("SSH".equals(name)){
			return 2;
		}else if("TELNET".equals(name)){
			return 3;
		}
		return 0;
	}
	
	/**
	 * command[offset] is the subtype; the bytes after it are read according to that subtype.
	 */
	protected void processClientControl(byte[] command, int offset) throws IOException{
		int type = command[offset++];
		int x = 0, y = 0, w = 1, h = 1;
		switch (type) {
		case CLIENT_CONTROL_PING:
			// When the Runner does not take the ping, the pong is answered here: the frame keeps
			// CLIENT_CONTROL at index 0 and PONG at 2, and copies bytes from index 2 to the end of
			// command starting at index 3. Example: a 7-byte command gives an 8-byte reply.
			if(!getRunner().ping()){
				byte[] tmp = new byte[command.length - 2 + 3];
				tmp[0] = (byte)CLIENT_CONTROL;
				tmp[2] = (byte)CLIENT_CONTROL_PONG;
				System.arraycopy(command, 2, tmp, 3, command.length - 2);
				out.send(tmp, 0, tmp.length);
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Ping received: " + System.currentTimeMillis());
			}
			break;
		case CLIENT_CONTROL_PONG:// client pong
			lastClientPongTime = System.currentTimeMillis();
			break;
		case CLIENT_CONTROL_PING_INFO:// ping params
			// Both values arrive as unsigned bytes in seconds and are stored in milliseconds; for
			// example 10 becomes 10000.
			pingInterval = (command[offset++] & 0xFF) * 1000;
			if (command.length > offset) {
				noRespLimit = (command[offset] & 0xFF) * 1000;
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Ping info, interval:" + pingInterval + " noRespLimit:" + noRespLimit);
			}
			break;
		case CLIENT_CONTROL_DISPLAY:// display control response or req
			byte action = command[offset++];
			boolean isResponse = action == 1;
			// The rectangle is read as four little-endian 16-bit values only when at least 8 bytes
			// remain; otherwise it stays 0,0,1,1. Action 2 refreshes the area, action 1 is a
			// response, and any other action is passed to suppressOutput.
			if(command.length - offset > 7) {
				x = DataUtil.getLittleEndian16(command, offset);
				offset += 2;
				y = DataUtil.getLittleEndian16(command, offset);
				offset += 2;
				w = DataUtil.getLittleEndian16(command, offset);
				offset += 2;
				h = DataUtil.getLittleEndian16(command, offset);
			}
			if(action == 2) {// refresh the given area
				getRunner().refresh(x, y, w, h);
			}else {
				getRunner().suppressOutput(isResponse, x, y, w, h);
			}
			break;
			
		case CLIENT_CONTROL_DISPLAY_CAP:// display capability		
			// This flag is what sessionInfo2Json reports as "displayControl".
			getConfig().displayControl = true;
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void startRecording() {
		DataProcessor proc = getDataProcessor();
		if(proc!= null){
			String recordName = properties.get("__record_name");
			SessionConfig config= getConfig();
			if( recordName == null){
				String username = config.username.replace('\\', '.');
				recordName = config.username.length() > 0 ? (config.server + "_" + username) : config.server;
			}
			startRecording(recordName, config.sessionRecord, 0);
		}
	}

	@Override
	public void stopRecording() {
		DataProcessor proc = getDataProcessor();
		if(proc != null)
			proc.stopRecording();
	}

	@Override
	public boolean isRecording() {
		DataProcessor proc = getDataProcessor();
		if(proc == null)
			return false;
		return proc.isRecording();
	}

	@Override
	public void onSizeReachLimit(long limit) {
		DataProcessor dp = getDataProcessor();
		if(dp != null){
			// Properties and level are copied before stopRecording so the new recording starts
			// with the same settings after the reconnect.
			Map<String, String> memo = new HashMap<String, String>();
			memo.putAll(dp.getRecordingProperties());
			int level = dp.getRecordingLevel();
			stopRecording();
			getRunner().reconnect(0, 0);
			dp.startSessionRecording(memo, level, limit, this);
		}
	}

	/**
	 * 0 means dead, 1 alive, 2 uncertain. Example: with a pingInterval of 10000 ms, nothing sent
	 * for over 120000 ms gives 0.
	 */
	@Override
	public int getAliveStatus() {
		long now = System.currentTimeMillis();
		if(pingInterval > 999){
			long idleTime = now - out.lastSentTime();
			if(idleTime > pingInterval * 12){
				logger.info("server dead:true idleTime:" + idleTime +
						" pingInterval:" + pingInterval + " noresp:" + noRespLimit);
				return 0;
			}
		}
		
		// After a server ping with no newer pong, 1500 ms of silence means dead; a pong within the
		// last 3000 ms means alive.
		if(lastServerPingTime > 0){//server ping started
			if(lastClientPongTime < lastServerPingTime){//no client pong received
				if(now - lastServerPingTime > 1500){
					logger.info("No response form client, lastServerPingTime:" +
							lastServerPingTime + " lastClientPongTime:" + lastClientPongTime);
					return 0;}
			}else if(now - lastClientPongTime < 3000)//recent enough
				return 1;
		}
		
		// Otherwise the session counts as alive only if data went both ways within the last 3000
		// ms.
		if(now - out.lastReceivedTime() < 3000 && now - out.lastSentTime() < 3000)
			return 1;
		else
			return 2;
	}

	/**
	 * Pings the client with a 3-byte frame; if that send fails, the session exits and false is
	 * returned.
	 */
	@Override
	public boolean pingClientAndServer() {
		byte[] cmd = new byte[3];
		cmd[0] = (byte)CLIENT_CONTROL;
		cmd[2] = (byte)CLIENT_CONTROL_PING;
		try {
			out.send(cmd, 0, cmd.length);
		} catch (IOException e1) {
			logger.log(Level.SEVERE, e1.getMessage(), e1);
			exit();
			return false;
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Ping client: " + System.currentTimeMillis());
		}
		
		// Recorded so getAliveStatus can wait for the client's pong.
		lastServerPingTime = System.currentTimeMillis();
		Runner runner = getRunner();
		boolean sent = false;
		if(runner != null){
			try {
				// A 1x1 refresh of the origin acts as a ping to the server side; true means only
				// that the request was issued without an IOException.
				runner.refresh(0, 0, 1, 1);
				sent = true;
			} catch (IOException e) {
				// ignored, reported through the return value
			}
		}
		return sent;
	}

	/**
	 * A root session is always first; a joined session counts as first when it heads the joined
	 * list.
	 */
	protected boolean isFirstSession(){
		if(getParent() == null)
			return true;
		else if(getJoinedSessions().get(0) == this)
			return true;
		return false;
	}
	
	/**
	 * Sent with the "38" prefix, and skipped when there is no output yet.
	 */
	protected void sendSessionInfo(boolean full) throws IOException {
		if(out != null){
			out.send("38" + sessionInfo2Json(this, full));
		}
	}

	@Override
	public boolean hasLoggedIn() {
		return loggedin;
	}
	
	@Override
	public void disableClipboard(){
		Runner runner = getRunner();
		if(null != runner){
			runner.disableClipboard();
		}
	}

	public abstract String getProtocol();

	public abstract String toJsonTableRow();

}
