package com.privitra.gateway.client;

import com.privitra.LicenseManager;
import com.privitra.TaskScheduler;
import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.plugin.SessionInterface;
import com.privitra.license.License;
import com.privitra.tools.DateUtil;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StringUtil;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton registry of live client sessions, keyed by session id, with a second map from 9-digit
 * numeric id to session id. When the license is per user, it also counts sessions per account.
 */
public class ClientManager implements SessionWriterInterface {
	private static final Logger logger = Logger.getLogger(ClientManager.class.getName());
	/**
	 * Created eagerly when the class loads, so the constructor reads Config and loads the license
	 * at that point.
	 */
	private static final ClientManager manager=new ClientManager();
	
	Map<String, AbstractSessionHandler> clients=new ConcurrentHashMap<String, AbstractSessionHandler>();
	//Pairs between unique session id and numeric id { numericId, sessionID }
	private Map<Integer, String> idPairs=new ConcurrentHashMap<Integer, String>();
	/**
	 * Stays null unless the loaded license is per user, so callers check it for null.
	 */
	private Map<String, Integer> userSession=null;
	private Random random=new SecureRandom();
	private Config config=Config.getInstance();
	private ClientManager() {
		int interval=config.getPingClient();
		if (interval > 0) {
			
			// Keeps the ping period at 5000 ms or more; for example 2000 becomes 5000. A value of
			// zero or less schedules no ping task.
			if (interval < 5 * 1000) {
				interval = 5 * 1000;
			}
			
			TaskScheduler.getInstance().addTask(new ClientPingTask(), interval);
		}
		try {
			if (LicenseManager.loadLicense().isUser()) {
				userSession=new ConcurrentHashMap<String, Integer>();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
		}
	}
	
	
	/**
	 * Generate a numeric id for a connection, numericId is composed by 9 digits and ranges between 
	 * 100000000 and 999999999
	 * 
	 * @return numeric id
	 */
	public int getId() {
		int id=0;
		for (int i=0; i<99;i++) {
			// 100000000 + [0, 900000000) gives 100000000..999999999, so the id always has 9
			// digits.
			id=100*1000*1000+random.nextInt(900*1000*1000);
			// The check and the reservation happen under one lock, so two concurrent callers
			// cannot reserve the same id.
			synchronized (idPairs) {
				if ( idPairs.containsKey(id)) {
					continue;
				}
				
				idPairs.put(id, "");
				break;
			}
		}
		if (id > 0) {
			return id;
		} else {
			throw new RuntimeException("No numericId availalbe");
		}
	}
	
	/**
	 * Verify if a numeric id is valid
	 * @param numericId string
	 * @return integer: 0 illegal or already in use, positive meaningful id
	 */
	public int verifyNumericId(String numericId) {
		if (numericId.length()!=9) {
			return 0;
		}
		int id=0;
		try{
			id = Integer.parseInt(numericId,10);
		} catch(NumberFormatException e) {
			
		}
		// Reserved placeholders count as in use, because their value is "" rather than null.
		if (idPairs.get(id) != null)  {
			id=0;
		}
		return id;
	}
	
	private void checkAlert() {
		long now=System.currentTimeMillis();
		//do not send alert within 24 hours
		if (now - alertTime < 24*3600*1000 ) {
			return;
		}
		int current=clients.size();
		int total=LicenseManager.getLicense().arg1;
		boolean alert=config.alertLicenseUsage(current, total);
		
		if (alert) {
			alertTime=now;
			config.sendEmail("License usage alert", "Concurrent connection numbers:"+current+" total license number:" + total);
		}
	}

	/**
	 * Check if there are license number available
	 * @param account the accountId of the requesting session
	 * @return 0 if available, otherwise error code: no license left: 1, out of burst connections: 2, out of burst days: 3
	 */
	public int checkLicenseNumber(String account) {
		License license=LicenseManager.getLicense();
		if ( license.isUser() ) {
			// A null account, or an account that already holds a session, uses no extra license.
			if ( account ==null || userSession.containsKey(account)) {
				return 0;
			} else if (userSession.size() < license.arg1) {
				return 0;
			} else {
				return 1;
			}
			
		} else {
			int currentClients=clients.size();
			if (currentClients < license.arg1) {
				
				//record the used license number
				license.setUsedLicenseNumber(currentClients + 1);
				return 0;
			} else {
				if (license.getLicenseID() != null  && !config.isBurstLicenseDisabled()) {
					// if this is a burst license, check if there are any burst left					
					return checkEmergencyLicenseNumber(license.arg1, currentClients, license);
				} else {
					return 1;
				}	
				
			}
		}
		
	}
	
	/**
	 * Check if any emergency number of connections available
	 * @param licenseCount base license number
	 * @param currentClients currents clients
	 * @param license license
	 * @return 0 if emergency connections available, 1 if no emergency license, 2 if out of emergency connections, 3 if out of emergency days
	 */
	private int checkEmergencyLicenseNumber(int licenseCount, int currentClients, License license) {
		/*
		 * 1. get max emergency instant connections above the licenseCount
		 * 2. get max emergency days to use the emergency instant connections
		 */
		int extraInstantConnections=license.getEmergencyLicenseNumber();
		int maxEmergencyDays=license.getEmergencyLicenseDays();
		// If either burst setting is zero, there is no burst allowance, so the result is 1.
		if (extraInstantConnections==0 || maxEmergencyDays ==0 ) {
			return 1;
		}
		
		// check if this is a new license
		String storedId=LicenseManager.getStoredLicenseId();
		// A different license id restarts the burst-day count from zero.
		if (!license.getLicenseID().equals(storedId)) {
			//license changed
			//clearing records
			LicenseManager.resetEmergencyUsage();
		}
		int used=LicenseManager.getUsedEmergencyDays();
		Date lastUsedDate=LicenseManager.getLastEmergencyUseDate();
		//check if exceed the extra instant connections
		if (currentClients < licenseCount + extraInstantConnections) {
			
			// Only the first burst use on a given day uses up a burst day.
			if ( DateUtil.isToday(lastUsedDate) ) {
				//previous usage on this day
				//set current connections
				license.setUsedLicenseNumber(currentClients + 1);
				return 0;
			} else {
				//not used on the same day
				if (used < maxEmergencyDays) {
					LicenseManager.recordEmergencyUse();
					//set current connections
					license.setUsedLicenseNumber(currentClients + 1);
					// used is the count from before this day was recorded.
					logger.info("Days used for burst license:" +used + " of " + maxEmergencyDays);
					return 0;
				} else {
					logger.severe("No more days left for burst license, days used:" +used);
					return 3;
				}
			}
			
		} else {
			//more than max extra instant connections
			logger.severe("Runing out of burst license");
			return 2;
		}
		
	}
	
	private long alertTime=0;
	
	/**
	 * checkAlert runs before put, so the alert sees the count without the new client.
	 */
	public void addClient(String name, AbstractSessionHandler client) throws Exception {
		checkAlert();
		clients.put(name, client);
		if ( client.usr != null ) {
			client.usr.sessionConnected(name);
		}
	
		int id = client.getNumericId();
		// Replaces any placeholder reserved by getId with this session id.
		this.idPairs.put(id, name);
		
		String account=client.getAccount();
		if ( account != null && userSession != null ) {
			// The read, increment and write must run together under this lock; ConcurrentHashMap
			// alone does not make them atomic.
			synchronized (userSession) {
				Integer num=userSession.get(account);
				if (num == null) {
					num=1;
				} else {
					num++;
				}
				userSession.put(account, num);
			}
		}
		
		logger.info("added client:" + name + " total:" + clients.size());
		SessionInterface plugin = config.getPluginManager()==null ? null : config.getPluginManager().getSessionPlugin();
		if (plugin != null) {
			plugin.onSessionCreated(name, client, this);
		}
		
		// Applies the configured thumbnail width and interval to the new session.
		client.setThumbnail(thumbnailWidth, thumbnailInterval);
	}
	
	/**
	 * Remove client session if exit or disconnected.
	 * @param id session id
	 */
	public synchronized void removeClient(String id) {
		if (id == null) {
			return;
		}
		
		AbstractSessionHandler client = clients.get(id);
		if (client == null) {
			return;
		}
		
		String account=client.getAccount(); 
		if (account !=null && userSession != null) {
			synchronized (userSession) {
				Integer num=userSession.get(account);
				if ( num != null) {
					num = num - 1;
					// The account key is dropped at zero, so userSession.size() counts only
					// accounts with live sessions.
					if ( num <= 0) {
						userSession.remove(account);
					} else {
						userSession.put(account, num);
					}
				}
			}
		}
		
		int numericId = client.getNumericId();
		String removed = idPairs.remove(numericId);
		
		//numeric id may have been removed already
		if (removed != null) {
			if (client.usr != null ) {
				client.usr.sessionDisconnected(id);
				//reset auto logoff timer
				client.usr.resetIdleTimer();
			}
			
			SessionInterface plugin = config.getPluginManager()==null ? null : config.getPluginManager().getSessionPlugin();
			if (plugin != null) {
				plugin.onSessionTerminated(id,this);
			}
		}
			
		// The session leaves clients only after the callbacks, so lookups during the callbacks
		// still find it.
		clients.remove(id);
		logger.info("removed client:" + id + " total:" + clients.size());
	}

	public static final ClientManager getInstance() {
		return manager;
	}

	public HandlerInterface getHandler(String id ) {
		return clients.get(id);
	}

	public int getTotalClients() {
		return clients.size();
	}
	
	/**
	 * Create json format message of all client sessions
	 * @param callback name, may be null
	 * @return json format string
	 */
	public String toJson(String callback) {
		StringBuilder buf=new StringBuilder();
		buf.append("{\"connections\":[");
		boolean first=true;
		for (AbstractSessionHandler client:clients.values()) {
			if (!first ) {
				buf.append(",");
			} else {
				first=false;
			}
			buf.append(client.toJson());
			
			//update alive status
			client.pingClientAndServer();
		}
		buf.append("]");
		
		//callback name, escaped so it cannot break out of the json string
		if (callback != null && callback.length() > 0) {
			// Backslashes are escaped first, so the quote escapes added next are not doubled.
			buf.append(",\"callback\":\"").append(callback.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
		}
		buf.append("}");
		return buf.toString();
	}
	
	/**
	 * create client information in tabular format
	 * @return string in json format
	 */
	public String toJsonTable() {
		StringBuilder buf=new StringBuilder();
		buf.append("{\"cols\":[");
		buf.append("{\"name\":\"id\"}");
		buf.append(",{\"name\":\"server\"}");
		buf.append(",{\"name\":\"clientIp\"}");
		buf.append(",{\"name\":\"clientAgent\"}");
		buf.append(",{\"name\":\"startTime\"}");
		buf.append(",{\"name\":\"numericId\"}");
		buf.append(",{\"name\":\"user\"}");
		buf.append(",{\"name\":\"domain\"}");
		buf.append(",{\"name\":\"join\"}");
		buf.append(",{\"name\":\"protocol\"}");		
		buf.append(",{\"name\":\"symlink\"}");
		buf.append(",{\"name\":\"thumbnail\"}");
		buf.append(",{\"name\":\"port\"}");
		buf.append("]");
		buf.append(",\"size\":").append(clients.size());
		buf.append(",\"rows\":[");
		boolean first=true;
		for (AbstractSessionHandler client:clients.values()) {
			if (!first ) {
				buf.append(",");
			} else {
				first=false;
			}
			buf.append(client.toJsonTableRow());
			client.pingClientAndServer();
		}
		buf.append("]");
		buf.append("}");
		return buf.toString();
	}
	
	@Override
	public Set<String> getSessionIds() {
		// Returns the map's live key view, not a copy; iteration is weakly consistent.
		return clients.keySet();
	}
	
	@Override
	public Set<Integer> getNumericIds() {
		return idPairs.keySet();
	}
	
	@Override
	public SessionInformation getSessionInfo(String id) {
		return clients.get(id);
	}
	
	@Override
	public SessionInformation getSessionInfo(int numericId) {
		String id=idPairs.get(numericId);
		if (id==null) {
			logger.warning("Session not found, id:" + numericId);
			return null;
		}
		return clients.get(id);
	}
	
	

	/**
	 * Get session with symlink, and corresponding username and domain.
	 * If username not provided, match symlink only.
	 * If a connected session is found, return it.
	 * Otherwise return a session whose alive status is unknown.
	 * If session not found, return null.
	 * 
	 * @param symlink symlink of the session
	 * @param username user name, may be null
	 * @param domain domain
	 * @return matching session, or null
	 */
	public SessionInformation getSessionInfoBySymlink(String symlink, String username, String domain) {
		// Up to 3 passes. Each pass pings sessions whose status is unknown, and a later pass may
		// then find them alive. symlink must not be null.
		int count=3;
		
		AbstractSessionHandler disconnected = null;
		AbstractSessionHandler connected = null;
		while( count > 0) {
			count--;

			Iterator<AbstractSessionHandler> iter=clients.values().iterator();
			while( iter.hasNext()) {
				AbstractSessionHandler item= iter.next();
				String value = item.getProperties().get("symlink");
				if (symlink.equals(value)) {
					
					switch (item.getAliveStatus()) {
						case SessionInformation.SESSION_ALIVE_YES:
							// A null username matches any user. When several sessions match, the
							// last one found wins.
							if (username == null) {
								connected=item;
							} else {
								SessionConfig config=item.getConfig();
								if ( StringUtil.equals(username, config.username, true) && 
										StringUtil.equals(domain, config.domain, true)) {
									connected = item;
								}
							}
							
							break;
						// Sessions reported as not alive are ignored entirely.
						case SessionInformation.SESSION_ALIVE_UNKNOWN:
							disconnected=item;
							//ping client to verify
							item.pingClientAndServer();
							break;
					}
				}
			}
			
			//got it
			if (connected != null) {
				break;
			}
		}
		
		if (connected != null) {
			return connected;
		} else {
			return disconnected;
		}	
	}
	
	/**
	 * Get a client session with joinId.
	 * @param joinId join id
	 * @return Joined session if found
	 */
	public SessionInformation getJoinedSessionByJoinId(String joinId) {
		for (AbstractSessionHandler item: clients.values()) {
			SessionInformation joined=item;
			// Only joined sessions, which have a parent, are matched, by their "id" property.
			// joinId must not be null.
			if (joined.getParent()!= null) {
				String value=joined.getProperties().get("id");
				if (joinId.equals(value)) {
					return joined;
				}
			}
			
		}
		
		return null;
	}
	
	/**
	 * Terminate a client session.
	 * @param sessionId session id
	 * @return true if successful, otherwise false
	 */
	@Override
	public boolean terminateSession(String sessionId) {
		logger.warning("Terminating session:" + sessionId);
		AbstractSessionHandler client = clients.get(sessionId);
		if (client == null) {
			return false;
		} else {
			client.exit();
			return true;
		}
	}
	
	/**
	 * Received a thumbnail, pass it to all thumbnail listeners.
	 * @param sessionId client session id
	 * @param encoded encoded thumbnail
	 */
	public void processThumbnail(String sessionId, String encoded) {
		synchronized (thumbnailListeners) {
			// Holding the list's lock is required while iterating a synchronizedList. Iterating
			// backwards lets a listener remove itself during its callback without another listener
			// being skipped.
			for (int i=thumbnailListeners.size()-1; i >= 0; i--) {
				thumbnailListeners.get(i).onThumbnailAvailable(sessionId, encoded);
			}
		}
	}
	
	@Override
	public void addThumbnailListener(ThumbnailListenerInteface listener) {
		thumbnailListeners.add(listener);
		// The first listener turns thumbnails on for every session.
		if (thumbnailListeners.size()==1) {
			setThumbnail(thumbnailWidth, thumbnailInterval);
		}
	}

	@Override
	public void removeThumbnailListener( ThumbnailListenerInteface listener ){
		thumbnailListeners.remove(listener);
		if (thumbnailListeners.size()==0) {
			// When the last listener leaves, width and interval 0 turn thumbnail generation off.
			setThumbnail(0, 0 );
		}
	}
	private void setThumbnail(int width, int interval) {
		Iterator<AbstractSessionHandler> iter=clients.values().iterator();
		while( iter.hasNext()) {
			try {
				iter.next().setThumbnail(width, interval);
			} catch (IOException e) {
				logger.log(Level.WARNING, e.getMessage(),e);
			}
		}
	}
	
	List<ThumbnailListenerInteface> thumbnailListeners=Collections.synchronizedList(new ArrayList<ThumbnailListenerInteface>());
	/**
	 * Field initializers run in textual order, so config, declared above, is already set here.
	 */
	private int thumbnailWidth=config.getThumbnailWidth();
	private int thumbnailInterval=config.getThumbnailInterval();
	
	/**
	 * Convert a string into numeric id
	 * @param val string value
	 * @return numeric id, 0 if illegal format
	 */
	public static int toNumericId(String val) {
		int id=0;
		// A null value, or one not exactly 9 characters long, gives 0.
		if (val != null && val.length()==9) {
			try{
				id = NumberUtil.parseInt(val);
			} catch(NumberFormatException e) {
				
			}
		}
		return id;
	}
	
	@Override
	public String getSessionIdByNumericId(int numericId) {
		return idPairs.get(numericId);
	}
	
	/**
	 * Verify if any client connecting to this connection
	 * @param connection connection object
	 * @return true if exist a client connect to this connection, otherwise false 
	 */
	public boolean hasSession(Connection connection) {
		if (connection == null) {
			return false;
		} 
		for (AbstractSessionHandler session: clients.values()) {				
			if (connection.equals( session.connectingTo())) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Verify if it is a numeric id
	 * @param id string
	 * @return true if numeric, otherwise false
	 */
	public static boolean isNumericId(String id) {
		// Only the length is checked: any string shorter than 10 characters counts as numeric. A
		// null id throws.
		if (id.length() < 10) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * Show message on remote session screens
	 * @param msg message content
	 * @param ids session or numeric ids, all sessions if null or empty
	 * @throws IOException if the message cannot be shown
	 */
	public void notify(String msg, String[] ids) throws IOException {
		if (ids == null || ids.length==0) {
			// Takes a snapshot of the current session ids.
			ids=clients.keySet().toArray(new String[clients.size()]);
		}
		for (String id:ids) {
			if (id.length()==0) {
				continue;
			}
			SessionInformation session=null;
			if (isNumericId(id)) {
				try {
					// A short id that is not a number is skipped through the caught exception.
					session=getSessionInfo(NumberUtil.parseInt(id));
				}catch( NumberFormatException e) {}
			} else {
				session=getSessionInfo(id);
			}
			if (session != null) {
				session.showMessage(msg);
			}
		}
	}
	
}
