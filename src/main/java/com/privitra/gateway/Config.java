package com.privitra.gateway;

import com.google.gson.GsonBuilder;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.RemoteAppInterface;
import com.privitra.tools.AppPrefs;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The gateway settings, read from gateway.conf (a Properties file, UTF-8). A setting's key is
 * its getter's name without get/is, first letter in lower case (getLogFile: logFile); a missing
 * or unreadable value gives the getter's default.
 * <p>
 * getInstance() loads, in this order, the first gateway.conf it finds: in the working
 * directory; the file recorded by update() (the UPDATE argument); the one on the class path,
 * shipped in src/main/resources. Without any, it runs on the defaults. The last loaded Config is
 * the one every getInstance() caller reads.
 */
public class Config extends Properties {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(Config.class.getName());

	public static final String FILE_NAME = "gateway.conf";
	private static final String PREF_CONFIG_FILE = "configFile";
	private static final String MASK = "********";

	/** Keys whose values are secrets: masked by cloneSafe(). */
	private static final Set<String> SECRETS = new TreeSet<String>(Arrays.asList("password",
			"keyStorePassword", "smtpPassword", "openIdProviders"));

	/** Keys read only when the server starts: changing one needs a restart. */
	private static final Set<String> RESTART_KEYS = new TreeSet<String>(Arrays.asList("port", "ssl",
			"bindAddress", "keyStore", "keyStorePassword", "backlog", "sslProtocols", "needClientAuth",
			"cipherSuites", "redirectToHttps", "basicAuthorization", "logHttpHeader", "enableLookups",
			"wwwRoot", "connectingTimeout", "keepPrinting", "wwwDisposable", "useMemoryMap",
			"defaultPage", "mime", "headers", "logFile", "logMaxBytes", "logMaxFiles", "logLevel",
			"stderrLog", "simpleFormatter", "console", "userFile", "serverFile", "pingClient",
			"copySize", "disableKeys", "pluginManager", "remoteAppPlugin"));

	/** The file the settings are loaded from and saved to; null when embedded. */
	public static String configFile;

	private static Config instance;

	/** Started as a service (the "start" argument). */
	public transient boolean isServiceMode;

	/** The plug-ins created, by class name. */
	private final transient Map<String, Object> plugins = new ConcurrentHashMap<String, Object>();

	public Config() {
	}

	/**
	 * The current configuration, loaded from the default location on first use; null when the
	 * file found cannot be read.
	 */
	public static synchronized Config getInstance() {
		if (instance == null) {
			File file = findConfigFile();
			if (file != null) {
				return getInstance(file.getPath());
			}
			Config cfg = new Config();
			URL url = Config.class.getClassLoader().getResource(FILE_NAME);
			if (url != null) {
				try (InputStream in = url.openStream()) {
					cfg.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Cannot read " + url, e);
					return null;
				}
				configFile = url.toString();
			} else {
				// defaults only; saveToFile() creates the file in the working directory
				configFile = new File(FILE_NAME).getAbsolutePath();
			}
			instance = cfg;
		}
		return instance;
	}

	/**
	 * Loads the given file and makes it the current configuration; null when it cannot be read.
	 */
	public static synchronized Config getInstance(String file) {
		Config cfg = new Config();
		File f = new File(file).getAbsoluteFile();
		try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			cfg.load(in);
		} catch (IOException e) {
			logger.severe("Cannot read " + f + ": " + e);
			return null;
		}
		configFile = f.getPath();
		instance = cfg;
		return cfg;
	}

	/**
	 * Makes the given properties the current configuration (embedded gateway, no file).
	 */
	public static synchronized Config getInstance(Properties properties) {
		Config cfg = new Config();
		for (String key : properties.stringPropertyNames()) {
			cfg.setProperty(key, properties.getProperty(key));
		}
		configFile = null;
		instance = cfg;
		return cfg;
	}

	private static File findConfigFile() {
		File f = new File(FILE_NAME);
		if (f.isFile()) {
			return f;
		}
		try {
			String recorded = prefs().getValue(PREF_CONFIG_FILE);
			if (recorded != null && new File(recorded).isFile()) {
				return new File(recorded);
			}
		} catch (IOException e) {
			logger.warning(e.toString());
		}
		URL url = Config.class.getClassLoader().getResource(FILE_NAME);
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Records the gateway.conf of the working directory as the default file, for a service
	 * started elsewhere; false when there is none.
	 */
	public static boolean update() {
		File f = new File(FILE_NAME).getAbsoluteFile();
		if (!f.isFile()) {
			logger.severe("No " + FILE_NAME + " in " + f.getParent());
			return false;
		}
		prefs().setValue(PREF_CONFIG_FILE, f.getPath());
		logger.info("Config file location set to " + f.getPath());
		return true;
	}

	/** The gateway's stored preferences (those of its package), where update() records the file. */
	private static AppPrefs prefs() {
		return new AppPrefs(Config.class);
	}

	/** Writes the settings back to the file they were loaded from. */
	public synchronized void saveToFile() throws IOException {
		if (configFile == null) {
			throw new IOException("No configuration file: the gateway is embedded");
		}
		if (configFile.startsWith("jar:")) {
			// loaded from inside the jar: save in the working directory, where it is found first
			configFile = new File(FILE_NAME).getAbsolutePath();
		}
		try (OutputStream out = new FileOutputStream(configFile);
				Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
			store(w, null);
		}
	}

	/**
	 * Takes over every setting of the given configuration; true when one that only counts at
	 * start changed, so the gateway needs a restart. Settings it does not hold stay as they are.
	 */
	public synchronized boolean assign(Config cfg) {
		boolean restart = false;
		for (String key : cfg.stringPropertyNames()) {
			String value = cfg.getProperty(key);
			if (!value.equals(getProperty(key))) {
				setProperty(key, value);
				if (RESTART_KEYS.contains(key)) {
					restart = true;
				}
			}
		}
		return restart;
	}

	/** A copy with the secrets masked, for logging. */
	public synchronized Config cloneSafe() {
		Config cfg = new Config();
		for (String key : stringPropertyNames()) {
			cfg.setProperty(key, SECRETS.contains(key) ? MASK : getProperty(key));
		}
		cfg.isServiceMode = isServiceMode;
		return cfg;
	}

	/** One "key = value" line per setting, sorted by key. */
	@Override
	public synchronized String toString() {
		StringBuilder b = new StringBuilder("gateway.conf:");
		for (String key : new TreeSet<String>(stringPropertyNames())) {
			b.append("\r\n").append(key).append(" = ").append(getProperty(key));
		}
		return b.toString();
	}

	/** The settings as a JSON object of strings, the callback first when given. */
	public synchronized String toJson(String callback) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (callback != null) {
			map.put("callback", callback);
		}
		for (String key : new TreeSet<String>(stringPropertyNames())) {
			map.put(key, getProperty(key));
		}
		return new GsonBuilder().disableHtmlEscaping().create().toJson(map);
	}

	public void setPort(int port) {
		int[] ports = getPorts();
		ports[0] = port;
		StringBuilder b = new StringBuilder();
		for (int p : ports) {
			b.append(b.length() == 0 ? "" : ";").append(p);
		}
		setProperty("port", b.toString());
	}

	public void setUserFile(String file) {
		setProperty("userFile", file);
	}

	public void setServerFile(String file) {
		setProperty("serverFile", file);
	}

	public void setExtra(String key, String value) {
		setProperty(key, value);
	}

	// ---- typed access -------------------------------------------------------------------

	private String get(String key, String def) {
		String s = getProperty(key);
		if (s == null) {
			return def;
		}
		s = s.trim();
		return s.length() == 0 ? def : s;
	}

	private int getInt(String key, int def) {
		String s = get(key, null);
		try {
			return s == null ? def : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			logger.warning("Invalid number for " + key + ": " + s);
			return def;
		}
	}

	private long getLong(String key, long def) {
		String s = get(key, null);
		try {
			return s == null ? def : Long.parseLong(s);
		} catch (NumberFormatException e) {
			logger.warning("Invalid number for " + key + ": " + s);
			return def;
		}
	}

	private boolean getBool(String key, boolean def) {
		String s = get(key, null);
		return s == null ? def : "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "1".equals(s);
	}

	/** A list separated by ';' or ','; null when not set. */
	private String[] getList(String key) {
		String s = get(key, null);
		return s == null ? null : s.split("\\s*[;,]\\s*");
	}

	private File getDir(String key, File def) {
		String s = get(key, null);
		File f = s == null ? def : new File(s);
		if (!f.exists() && !f.mkdirs()) {
			logger.warning("Cannot create " + f.getAbsolutePath());
		}
		return f;
	}

	// ---- network and TLS ----------------------------------------------------------------

	/** The listen ports, "port = 80;443"; the first is the main server's. */
	public int[] getPorts() {
		String[] list = getList("port");
		if (list == null) {
			return new int[] { 80 };
		}
		int[] ports = new int[list.length];
		for (int i = 0; i < list.length; i++) {
			ports[i] = Integer.parseInt(list[i]);
		}
		return ports;
	}

	public int getPort() {
		return getPorts()[0];
	}

	/** TLS on or off for each port, "ssl = false;true"; a port without a flag is plain. */
	public boolean[] getSSLStatus() {
		String[] list = getList("ssl");
		boolean[] ssl = new boolean[getPorts().length];
		for (int i = 0; list != null && i < list.length && i < ssl.length; i++) {
			ssl[i] = "true".equalsIgnoreCase(list[i]);
		}
		return ssl;
	}

	public boolean isSSL() {
		return getSSLStatus()[0];
	}

	public String getBindAddress() {
		return get("bindAddress", null);
	}

	public String getKeyStore() {
		return get("keyStore", null);
	}

	public String getKeyStorePassword() {
		return get("keyStorePassword", null);
	}

	public int getBacklog() {
		return getInt("backlog", 100);
	}

	public String[] getSSLProtocols() {
		return getList("sslProtocols");
	}

	public boolean needClientAuth() {
		return getBool("needClientAuth", false);
	}

	public String[] getCipherSuites() {
		return getList("cipherSuites");
	}

	public boolean isRedirectToHttps() {
		return getBool("redirectToHttps", false);
	}

	public boolean isBasicAuthorization() {
		return getBool("basicAuthorization", false);
	}

	public boolean isLogHttpHeader() {
		return getBool("logHttpHeader", false);
	}

	public boolean enableLookups() {
		return getBool("enableLookups", false);
	}

	/** Milliseconds a new connection has to send its request header. */
	public int getConnectingTimeout() {
		return getInt("connectingTimeout", 30000);
	}

	// ---- web ----------------------------------------------------------------------------

	public File getWWWRoot() {
		return new File(get("wwwRoot", "www"));
	}

	/** Where one-shot downloads are written; served as /.disposable/. */
	public File getWWWDisposable() {
		return getDir("wwwDisposable", new File(getWWWRoot(), ".disposable"));
	}

	/** Where clipboard images are written; served as /temp/. */
	public File getTempHtmlDir() {
		return getDir("tempHtmlDir", new File(getWWWRoot(), "temp"));
	}

	public boolean isKeepPrinting() {
		return getBool("keepPrinting", false);
	}

	public boolean useMemoryMap() {
		return getBool("useMemoryMap", true);
	}

	/** Default documents, ';'-separated. */
	public String getDefaultPage() {
		return get("defaultPage", null);
	}

	/** More MIME types for the web server, "ext:type;ext:type" (HttpConfig.addMimeTypes). */
	public String getMime() {
		return get("mime", null);
	}

	/** Extra response headers for the web server. */
	public String getHeaders() {
		return get("headers", null);
	}

	/** Base directory of mapped drives; null for the system temporary directory. */
	public String getTmpDir() {
		return get("tmpDir", null);
	}

	/** The gateway's public address as the browser should use it. */
	public String getWebAddress() {
		return get("webAddress", null);
	}

	// ---- logging ------------------------------------------------------------------------

	/** FileHandler pattern of the log file. */
	public String getLogFile() {
		return get("logFile", "gateway%g.log");
	}

	public int getLogMaxBytes() {
		return getInt("logMaxBytes", 10 * 1024 * 1024);
	}

	public int getLogMaxFiles() {
		return getInt("logMaxFiles", 5);
	}

	/** A java.util.logging level name. */
	public String getLogLevel() {
		return get("logLevel", "INFO");
	}

	/** Keep the console log beside the log file. */
	public boolean isStderrLog() {
		return getBool("stderrLog", false);
	}

	public boolean isSimpleFormatter() {
		return getBool("simpleFormatter", false);
	}

	/** Log to the console only (embedded gateway). */
	public boolean isConsole() {
		return getBool("console", false);
	}

	// ---- admin and licence --------------------------------------------------------------

	/** Password of the admin pages and reports; null when not set. */
	public String getPassword() {
		return get("password", null);
	}

	public boolean allowRemoteManage() {
		return getBool("allowRemoteManage", false);
	}

	/** The licence file path; the same key may hold the licence text itself. */
	public String getLicenseFile() {
		return get("licenseFile", "license.lic");
	}

	/** The licence text held in licenseFile, or null when that key names an existing file. */
	public String getBase64LicenseFile() {
		String s = get("licenseFile", null);
		return s == null || new File(s).exists() ? null : s;
	}

	public boolean isBurstLicenseDisabled() {
		return getBool("burstLicenseDisabled", false);
	}

	/**
	 * True when the connections in use reach licenseUsageAlert percent of the licensed total;
	 * 0 (the default) turns the alert off.
	 */
	public boolean alertLicenseUsage(int current, int total) {
		int percent = getInt("licenseUsageAlert", 0);
		return percent > 0 && total > 0 && current * 100L >= (long) total * percent;
	}

	/**
	 * Mails the administrator (emailTo) through the SMTP server smtpHost, on a thread of its
	 * own; does nothing when either is not set.
	 */
	public void sendEmail(final String subject, final String body) {
		final String host = get("smtpHost", null);
		final String to = get("emailTo", null);
		if (host == null || to == null) {
			logger.fine("No smtpHost or emailTo, mail not sent: " + subject);
			return;
		}
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.smtp.port", String.valueOf(getInt("smtpPort", 25)));
		props.setProperty("mail.smtp.connectiontimeout", "20000");
		props.setProperty("mail.smtp.timeout", "20000");
		props.setProperty("mail.smtp.starttls.enable", String.valueOf(getBool("smtpStartTls", false)));
		props.setProperty("mail.smtp.ssl.enable", String.valueOf(getBool("smtpSSL", false)));
		final String user = get("smtpUser", null);
		final String pwd = get("smtpPassword", null);
		props.setProperty("mail.smtp.auth", String.valueOf(user != null));
		final Session session = Session.getInstance(props, user == null ? null : new jakarta.mail.Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, pwd);
			}
		});
		final String from = get("emailFrom", to);
		Thread t = new Thread("sendEmail") {
			@Override
			public void run() {
				try {
					MimeMessage msg = new MimeMessage(session);
					msg.setFrom(new InternetAddress(from));
					msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
					msg.setSubject(subject, "UTF-8");
					msg.setText(body == null ? "" : body, "UTF-8");
					msg.setSentDate(new Date());
					Transport.send(msg);
					logger.info("Mail sent to " + to + ": " + subject);
				} catch (MessagingException e) {
					logger.log(Level.WARNING, "Cannot send mail: " + subject, e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// ---- users, servers, sessions -------------------------------------------------------

	/** The user list file. */
	public String getUserFile() {
		return get("userFile", "users.json");
	}

	/** The server list file. */
	public String getServerFile() {
		return get("serverFile", "servers.json");
	}

	/** Milliseconds between pings of every client; 0 for none. */
	public int getPingClient() {
		return getInt("pingClient", 0);
	}

	public int getThumbnailWidth() {
		return getInt("thumbnailWidth", 200);
	}

	/** Seconds between session thumbnails; 0 for none. */
	public int getThumbnailInterval() {
		return getInt("thumbnailInterval", 0);
	}

	/** How long a disconnected session is kept for a reconnect; 0 or less for not at all. */
	public int getSavedSessionTimeout() {
		return getInt("savedSessionTimeout", 0);
	}

	/** Only symlinks may open connections. */
	public boolean isSymlinkOnly() {
		return getBool("symlinkOnly", false);
	}

	/** A join may connect the session when it is not running yet. */
	public boolean isConnectIf() {
		return getBool("connectif", false);
	}

	/** The session owner must confirm a join. */
	public boolean isConfirmJoin() {
		return getBool("confirmJoin", true);
	}

	public boolean isShadowing() {
		return getBool("shadowing", true);
	}

	public boolean resetOnJoin() {
		return getBool("resetOnJoin", false);
	}

	/**
	 * Key sequences the client may not send: sequences separated by ';', key codes in a
	 * sequence by ',', e.g. "17,18,46;91,76".
	 */
	public int[][] getDisableKeys() {
		String s = get("disableKeys", null);
		if (s == null) {
			return new int[0][];
		}
		String[] seqs = s.split("\\s*;\\s*");
		int[][] keys = new int[seqs.length][];
		for (int i = 0; i < seqs.length; i++) {
			String[] codes = seqs[i].split("\\s*,\\s*");
			keys[i] = new int[codes.length];
			for (int j = 0; j < codes.length; j++) {
				keys[i][j] = Integer.parseInt(codes[j].trim());
			}
		}
		return keys;
	}

	/** Name of the handler that picks a server of a group. */
	public String getServerAssignmentHandler() {
		return get("serverAssignmentHandler", "SERVERASSIGNMENT_RANDOM");
	}

	public boolean isRandomIp() {
		return getBool("randomIp", false);
	}

	/** Milliseconds to wait for a machine woken on LAN. */
	public int wakeOnLanTimeout() {
		return getInt("wakeOnLanTimeout", 0);
	}

	public int getKeyDelay() {
		return getInt("keyDelay", 0);
	}

	/** Milliseconds between typed characters. */
	public int getPauseTime() {
		return getInt("pauseTime", 0);
	}

	/** Pixels a resize must change before the session is resized. */
	public int getMinResChange() {
		return getInt("minResChange", 0);
	}

	/** Template of the client host name sent to the server. */
	public String getClientHost() {
		return get("clientHost", null);
	}

	public String getTag() {
		return get("tag", null);
	}

	// ---- clipboard and files ------------------------------------------------------------

	/** Milliseconds to wait for clipboard data. */
	public int getCopyTimeout() {
		return getInt("copyTimeout", 3000);
	}

	/** Largest clipboard data in bytes; 0 for no limit. */
	public int getCopySize() {
		return getInt("copySize", 0);
	}

	public boolean canCopyFile() {
		return getBool("copyFile", true);
	}

	/** Blocked file extensions, lower case, without the dot. */
	public String[] getFileFilter() {
		String[] list = getList("fileFilter");
		if (list == null) {
			return new String[0];
		}
		for (int i = 0; i < list.length; i++) {
			list[i] = list[i].toLowerCase();
		}
		return list;
	}

	public String getDiskName() {
		return get("diskName", null);
	}

	public int getDriveWriteDelay() {
		return getInt("driveWriteDelay", 0);
	}

	// ---- printing -----------------------------------------------------------------------

	public String getPrinterName() {
		return get("printerName", null);
	}

	public String getPrinterDriver() {
		return get("printerDriver", null);
	}

	/** Converter program from PostScript to PDF. */
	public String getConverter() {
		return get("converter", null);
	}

	public String getArguments() {
		return get("arguments", null);
	}

	public String getPclConverter() {
		return get("pclConverter", null);
	}

	public String getPclArguments() {
		return get("pclArguments", null);
	}

	// ---- protocols ----------------------------------------------------------------------

	public boolean isSSH() {
		return getBool("ssh", true);
	}

	public boolean isTELNET() {
		return getBool("telnet", true);
	}

	public boolean isVNC() {
		return getBool("vnc", true);
	}

	public boolean isRemoteAssistance() {
		return getBool("remoteAssistance", true);
	}

	public boolean isTouchRemoting() {
		return getBool("touchRemoting", true);
	}

	public boolean isRemoteFX() {
		return getBool("remoteFX", false);
	}

	public String getCredSSP() {
		return get("credSSP", null);
	}

	// ---- recording ----------------------------------------------------------------------

	/** Default recording level of a session; 0 for none. */
	public int getRecording() {
		return getInt("recording", 0);
	}

	/** A session may ask for recording with its sessionRecord parameter. */
	public boolean hasSessionRecordParam() {
		return getBool("sessionRecordParam", false);
	}

	/** Tell the user the session is recorded. */
	public boolean getRecWarning() {
		return getBool("recWarning", true);
	}

	/** Largest recording file in bytes; 0 for no limit. */
	public long getRecFileSize() {
		return getLong("recFileSize", 0);
	}

	// ---- plug-ins -----------------------------------------------------------------------

	/** The plug-in manager of the class named by pluginManager; null when none is named. */
	public ManagerInterface getPluginManager() {
		return plugin("pluginManager", ManagerInterface.class);
	}

	/** The RemoteApp plug-in of the class named by remoteAppPlugin; null when none is named. */
	public RemoteAppInterface getRemoteAppPlugin() {
		return plugin("remoteAppPlugin", RemoteAppInterface.class);
	}

	/** One instance per class name, created on first use; null when it cannot be created. */
	private <T> T plugin(String key, Class<T> type) {
		String name = get(key, null);
		if (name == null) {
			return null;
		}
		Object o = plugins.computeIfAbsent(name, n -> {
			try {
				return Class.forName(n).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | LinkageError e) {
				logger.log(Level.SEVERE, "Cannot create plug-in " + n, e);
				return null;
			}
		});
		if (o != null && !type.isInstance(o)) {
			logger.severe(name + " is not a " + type.getName());
			return null;
		}
		return type.cast(o);
	}

	// ---- sign-in -----------------------------------------------------------------------

	/**
	 * The OAuth2 / OpenID Connect providers: a JSON array of objects with name, client_id,
	 * client_secret, auth_uri, access_token_uri, redirect_uri, scope and profile_uri.
	 */
	public String getOpenIdProviders() {
		return get("openIdProviders", null);
	}

	/** The SAML identity provider's sign-in address (HTTP-Redirect binding). */
	public String getSamlIdp() {
		return get("samlIdp", null);
	}

	/** File of the certificate (PEM or DER) that the identity provider signs its responses with. */
	public String getSamlCertificate() {
		return get("samlCertificate", null);
	}

	/** The gateway's entity id, as the identity provider knows it. */
	public String getSamlIssuer() {
		return get("samlIssuer", null);
	}

	/** The gateway's samlcallback address, where the identity provider posts its response. */
	public String getSamlCallback() {
		return get("samlCallback", null);
	}
}
