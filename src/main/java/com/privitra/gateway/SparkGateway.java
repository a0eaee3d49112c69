/*
 * Boots, runs and stops the gateway process through static state shared by all methods: cfg, the
 * primary server svr and the optional secondSvr. main first handles "stop" and a lone "UPDATE",
 * and otherwise calls init, then start. init (from command-line arguments or from Properties)
 * loads the configuration, sets up root logging, and builds, configures and binds the primary
 * WebServer. start relies on cfg and svr already being set: it loads the license, registers HTTP
 * and WebSocket handlers by name, starts a second server on its own thread when a second port is
 * configured, then runs the primary server. Every server and the drive redirector share
 * gatewayListener, which checks license counts before a session handshake and tracks open sessions
 * in ClientManager.
 */
package com.privitra.gateway;

import com.privitra.LicenseManager;
import com.privitra.LogFormatter;
import com.privitra.CacheHandler;
import com.privitra.ClipHandler;
import com.privitra.CursorHandler;
import com.privitra.DownloadHandler;
import com.privitra.ControlHandler;
import com.privitra.OAuth2CallbackHandler;
import com.privitra.OpenIdHandler;
import com.privitra.SamlCallbackHandler;
import com.privitra.SamlHandler;
import com.privitra.ServerHandler;
import com.privitra.SessionHandler;
import com.privitra.SymlinkHandler;
import com.privitra.LicenseException;
import com.privitra.DriveRedirector;
import com.privitra.ConfigHandler;
import com.privitra.ReportHandler;
import com.privitra.LoginHandler;
import com.privitra.PlayHandler;
import com.privitra.RdpSessionHandler;
import com.privitra.SshSessionHandler;
import com.privitra.RandomServerAssignmentHandler;
import com.privitra.ReuseServerAssignmentHandler;
import com.privitra.WeightServerAssignmentHandler;
import com.privitra.ServerListHandler;
import com.privitra.TelnetSessionHandler;
import com.privitra.VncSessionHandler;
import com.privitra.SmartCardChannel;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.MaxEmergencyLicenseDaysReachedException;
import com.privitra.gateway.client.MaxEmergencyLicenseNumberReachedException;
import com.privitra.gateway.client.MaxNumberReachedException;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.RequestHeader;
import com.privitra.http.WebServer;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.license.License;
import com.privitra.socket.ProtocolHandlerInterface;
import com.privitra.socket.ProtocolListener;
import com.privitra.tools.DateUtil;
import com.privitra.tools.file.FileTool;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerManager;
import com.privitra.websocket.handler.JoinManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class SparkGateway
{
	public final static String	VER_NUMBER		= "5.6.0";

	public final static Date	BUILD_DATE		= DateUtil
														.date(2018, 3, 31);

	public final static String	VER				= "Gateway, Version: "
														+ VER_NUMBER;

	/**
	 * When this flag is among the arguments, no log file is attached and the existing log handlers
	 * are kept.
	 */
	private static final String	ARG_CONSOLE		= "-console";
	private static final Logger	logger			= Logger
															.getLogger(SparkGateway.class
																	.getName());
	/**
	 * Set only by initServer, so it stays null until init has run in this JVM; verifyStop and stop
	 * depend on that.
	 */
	private static WebServer	svr;
	/**
	 * Created only when the configuration lists more than one port.
	 */
	private static WebServer	secondSvr;
	/**
	 * Null after a failed load, which makes both init variants exit with status 1.
	 */
	private static Config		cfg;
	/**
	 * Route names under which configHandlers registers HTTP handlers.
	 */
	private static final String	CLIP			= "CLIP";
	public static final String OPENID = "OPENID";
	private static final String	CACHE			= "CACHE";
	private static final String	SYMLINK			= "SYMLINK";
	private static final String	SERVER			= "SERVER";
	private static final String	OAUTH2			= "oauth2callback";
	private static final String	SAML 			= "SAML";
	private static final String	SAMLCALLBACK	= "samlcallback";
	private static final String	CURSOR			= "CURSOR";
	private static final String	DOWNLOAD		= "DOWNLOAD";
	private static final String	SESSION			= "SESSION";
	private static final String	CONTROL			= "CONTROL";
	
	/**
	 * Builds cfg from the arguments and then sets up root logging, with an optional log file,
	 * level and formatter. For example, args {"4443", "-c=/g.conf"} gives the map {"4443":"",
	 * "-c":"/g.conf"}, with "4443" passed as the port.
	 */
	private static Config initCfgAndLogger( String[] args )
	{
		final Map<String, String> argsTbl = argsToHashtable( args );
		
		// The first argument is always offered as the port, whatever its form; a non-numeric value
		// such as "-console" is ignored by overwriteCfg.
		cfg = overwriteCfg( argsTbl, args.length > 0 ? args[0] : null );
		
		if ( cfg == null )
		{
			return null;
		}
			
		if ( argsTbl.get( ARG_CONSOLE ) == null )
		{
			// Output to file
			try
			{
				// Rotating file handler limited to getLogMaxBytes bytes per file and
				// getLogMaxFiles files; true appends to existing logs.
				FileHandler fh = new FileHandler( cfg.getLogFile(),
						cfg.getLogMaxBytes(), cfg.getLogMaxFiles(), true );

				// Only reset if no other log appender.
				if ( cfg.isServiceMode || !cfg.isStderrLog() )
				{
					// Removes every root handler, including the default console one, so the reset
					// must come before the file handler is added. When stderr logging is on
					// outside service mode, the console handler is kept next to the file.
					LogManager.getLogManager().reset();
				}
				Logger.getLogger( "" ).addHandler( fh );
			}
			catch ( SecurityException e )
			{
				// On failure, startup continues with whatever handlers already exist.
				e.printStackTrace();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		
		// Set log level

		Formatter formatter;
		// Stays null when the setting is missing or Level.parse rejects it (names like "FINE" or
		// numbers like "500" parse); the levels already set then stay as they are.
		Level level = null;
		if ( cfg.getLogLevel() != null )
		{
			try
			{
				level = Level.parse( cfg.getLogLevel() );
			}
			catch ( Throwable e )
			{
			}
		}

		if ( cfg.isSimpleFormatter() )
		{
			formatter = new SimpleFormatter();
		}
		else
		{
			formatter = new LogFormatter();
		}

		Logger rootLogger = Logger.getLogger( "" );

		if ( level != null )
		{
			rootLogger.setLevel( level );
		}

		// The formatter and level go to every root handler, not only the file handler added above.
		Handler[] handlers = rootLogger.getHandlers();
		for ( Handler handler : handlers )
		{
			handler.setFormatter( formatter );
			if ( level != null )
			{
				handler.setLevel( level );
			}
		}

		SparkGateway.logger.info( "Found and loaded gateway.conf from " + Config.configFile );

		SparkGateway.logger.log( Level.INFO, cfg.cloneSafe().toString() );
		
		return cfg;
	}
	
	/**
	 * Embedded variant: uses cfg.isConsole instead of a -console argument and gives only the file
	 * handler a SimpleFormatter. It sets no level, formats no other handler and does not log the
	 * configuration.
	 */
	private static Config initCfgAndLogger( Properties properties )
	{
		cfg = Config.getInstance( properties );
		
		if ( cfg == null )
		{
			return null;
		}
			
		if ( !cfg.isConsole() )
		{
			// Output to file
			try
			{
				FileHandler fh = new FileHandler( cfg.getLogFile(),
						cfg.getLogMaxBytes(), cfg.getLogMaxFiles(), true );
				fh.setFormatter( new SimpleFormatter() );

				// Only reset if no other log appender.
				if ( cfg.isServiceMode || !cfg.isStderrLog() )
				{
					LogManager.getLogManager().reset();
				}
				Logger.getLogger( "" ).addHandler( fh );
			}
			catch ( SecurityException e )
			{
				e.printStackTrace();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		
		return cfg;
	}
	
	/*
	 * Updates the config file location when the only argument is "UPDATE".
	 */
	public static boolean updateConfigFileDir(String[] args)
	{
		// Any extra argument, for example "UPDATE x", disables the update and lets main continue
		// to init.
		if (args.length != 1)
		{
			return false;
		}
		else if (!"UPDATE".equals(args[0]))
		{
			return false;
		}

		Config.update();
		return true;
	}
	
	/**
	 * Returns true whenever the first argument is "stop", so callers return without starting. Only
	 * a server created earlier in this JVM can be stopped; otherwise it logs and still returns
	 * true.
	 */
	private static boolean verifyStop(String[] args)
	{
		if ( args.length > 0 && "stop".equals( args[0] ) )
		{
			if ( svr == null )
			{
				logger.severe( "Service is not started" );
				return true;
			}
			else
			{
				stop();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Order matters: the stop and UPDATE checks must run before init, and start runs the primary
	 * server on the calling thread.
	 */
	public static void main( String[] args )
	{
		if ( verifyStop( args ) )
		{
			return;
		}
			
		if (updateConfigFileDir(args))
		{
			return;
		}

		init(args );
		
		start();
	}

	/**
	 * Modify the default cfg by arguments if necessary.
	 */
	private static final Config overwriteCfg( Map<String, String> args,
			String portStr )
	{
		// Local variable that shadows the static cfg; initCfgAndLogger stores the returned value
		// in the field.
		Config cfg;

		// A "-c=path" argument selects the config file; an empty value such as "-c=" falls back to
		// the default instance.
		String confFile = args.get( "-c" );
		if ( confFile != null && confFile.length() > 0 )
		{
			cfg = Config.getInstance( confFile );

			if ( cfg == null )
			{
				return null;
			}
		}
		else
		{
			cfg = Config.getInstance();
			
			if ( cfg == null )
			{
				return null;
			}
		}

		// No arguments in the command line, use default cfg
		if ( args.size() == 0 )
		{
			// With no arguments, none of the overrides below run, so isServiceMode keeps whatever
			// value Config gave it.
			return cfg;
		}

		// True when "start" appears as a key, for example the bare argument "start". This decides
		// whether initCfgAndLogger resets the log handlers.
		cfg.isServiceMode = args.get( "start" ) != null;

		// Port is the first argument
		try
		{
			// Any parse failure leaves the configured port unchanged; for example, "-c=x" throws
			// NumberFormatException, which is swallowed.
			if ( portStr != null )
				cfg.setPort( Integer.parseInt( portStr ) );
		}
		catch ( Throwable e )
		{
		}

		// Check users file
		String val = args.get( "-u" );
		if ( val != null && val.length() > 0 )
		{
			cfg.setUserFile( val );
		}

		// Check servers file
		val = args.get( "-s" );
		if ( val != null && val.length() > 0 )
		{
			cfg.setServerFile( val );
		}

		val = args.get( "-well" );
		// A "-well=value" argument is stored as the extra setting "well".
		if ( val != null && val.length() > 0 )
		{
			cfg.setExtra( "well", val );
		}

		return cfg;
	}

	/**
	 * Splits each argument at its first '=' and trims both sides: "-c = a=b" gives key "-c" and
	 * value "a=b". An argument without '=' maps to "" untrimmed, and for duplicate keys the last
	 * one wins.
	 */
	private static final Map<String, String> argsToHashtable( String[] args )
	{
		int pos = 0;
		Map<String, String> ht = new HashMap<String, String>();
		for ( String arg : args )
		{
			pos = arg.indexOf( '=' );
			if ( pos == -1 )
			{
				ht.put( arg, "" );
			}
			else
			{
				ht.put( arg.substring( 0, pos ).trim(), arg
						.substring( pos + 1 ).trim() );
			}
		}

		return ht;
	}
	
	/**
	 * VER is logged twice: once before logging is configured, and again after handlers may have
	 * been replaced, so that the file handler also records it.
	 */
	public static void init( String[] args )
	{
		logger.info( VER );
		
		if ( verifyStop( args ) )
		{
			return;
		}
			
		initCfgAndLogger( args );
		
		if ( cfg == null )
		{
			System.exit( 1 );
		}
		
		logger.info( VER );
		
		initServer();
	}
	
	/**
	 * Failure of UserDataManager.init is only logged, and the server is still built. The port
	 * comes from cfg, possibly overridden by the first argument.
	 */
	private static void initServer()
	{
		int port = cfg.getPort();
		boolean ssl = cfg.isSSL();
		
		try
		{
			UserDataManager.init();
		}
		catch ( Exception e )
		{
			logger.log( Level.SEVERE, e.getMessage(), e );
		}

		svr = new WebServer( port );

		// config server
		configServer( svr, ssl );
		
		// Bind to address
		svr.bind( cfg.getBindAddress() );
	}
	
	/**
	 * Used when embedded: there is no stop handling, and configuration comes only from the given
	 * properties.
	 */
	public static void init(Properties properties)
	{
		logger.info( VER );
		
		initCfgAndLogger( properties );
		
		if ( cfg == null )
		{
			System.exit( 1 );
		}
		
		logger.info( VER );
		
		initServer();
	}
	
	/**
	 * Requires init to have run, since it reads cfg and svr. A license failure is logged but does
	 * not stop startup.
	 */
	public static void start()
	{
		Date builddate = BUILD_DATE;
		if ( builddate == null )
			logger.info( "Build date:Unknown" + " Java version:"
					+ System.getProperty( "java.version" ) + " java.vendor:"
					+ System.getProperty( "java.vendor" ) + " os.name:"
					+ System.getProperty( "os.name" ) + " os.version:"
					+ System.getProperty( "os.version" ) );
		else
			logger.info( "Build date:" + builddate.toString()
					+ " Java version:" + System.getProperty( "java.version" )
					+ " java.vendor:" + System.getProperty( "java.vendor" )
					+ " os.name:" + System.getProperty( "os.name" )
					+ " os.version:" + System.getProperty( "os.version" ) );
				
		try
		{
			LicenseManager.loadLicense();
		}
		catch ( LicenseException le )
		{
			SparkGateway.logger.severe( "License expired." );
		}
		catch ( Throwable t )
		{
			logger.log( Level.SEVERE, t.getMessage(), t );
		}
		
		printBuildInfo();
		
		// Config resource handlers
		configHandlers();
		
		// The drive redirector reports through the same listener as the web servers.
		DriveRedirector.listener = gatewayListener;
		
		// Only ports[1] is used for a second server; its SSL flag is sslStatus[1] when present and
		// false otherwise. Any further ports are ignored.
		int[] ports = cfg.getPorts();
		boolean[] sslStatus = cfg.getSSLStatus();
		if ( ports.length > 1 )
		{
			boolean ssl = false;
			if ( sslStatus.length > 1 )
				ssl = sslStatus[1];
			secondSvr = new WebServer( ports[1] );

			// config server
			configServer( secondSvr, ssl );
			// Bind to address
			secondSvr.bind( cfg.getBindAddress() );
			// Handlers are registered above, before this thread starts, so both servers see the
			// same registry.
			Thread thr = new Thread(secondSvr);
			thr.setName( "Spark2" );
			thr.start();
		}
		
		// The second server, if any, is already running on its own thread.
		svr.run();
	}
	
	/**
	 * Looks for build.txt on the classpath first, then in the working directory; if both are
	 * missing, nothing is logged.
	 */
	private static void printBuildInfo()
	{
		InputStream input = SparkGateway.class.getClassLoader()
				.getResourceAsStream( "build.txt" );
		if ( input == null )
		{
			try
			{
				input = new FileInputStream( "build.txt" );
			}
			catch ( FileNotFoundException e )
			{
			}
		}
		if ( input != null )
		{
			try
			{
				String str = FileTool.toString( input, "utf-8" );
				SparkGateway.logger.info( "Build info:\r\n" + str );
			}
			catch ( IOException e )
			{
				logger.log( Level.SEVERE, e.getMessage(), e );
			}
		}
		
	}

	/**
	 * Settings come from Config.getInstance(), not from the cfg field. Keystore, backlog,
	 * protocols, client auth and cipher suites are applied only for SSL; a plain server gets only
	 * the redirect flag.
	 */
	private static void configServer( WebServer svr, boolean ssl )
	{
		Config cfg = Config.getInstance();
		svr.setSSL( ssl );
		
		if ( ssl )
		{
			svr.setKeyStore( cfg.getKeyStore(), cfg.getKeyStorePassword() );
			svr.setBacklog( cfg.getBacklog() );
			svr.setSSLProtocols( cfg.getSSLProtocols() );
			svr.setNeedClientAuth( cfg.needClientAuth() );
			svr.setEnabledCipherSuites( cfg.getCipherSuites() );
		}
		else
			// Add redirect to SSL support.
			svr.setRedirectToHttps( cfg.isRedirectToHttps() );

		svr.setBasicAuth( cfg.isBasicAuthorization() );
		svr.setLogHeader( cfg.isLogHttpHeader() );
		svr.setDNSLookup( cfg.enableLookups() );
		svr.setRootDir( cfg.getWWWRoot() );
		svr.setConnectingTimeout( cfg.getConnectingTimeout() );
		// A disposable directory is set only when keep-printing is off.
		if ( !cfg.isKeepPrinting() )
			svr.setDisposableDir( cfg.getWWWDisposable() );
		svr.setUseMemoryMap( cfg.useMemoryMap() );
		// Refuse attack connection
		svr.setListener( gatewayListener );

		// Set default pages
		String pages = cfg.getDefaultPage();
		// Pages are separated by semicolons: "index.html;home.html" gives two default pages.
		if ( pages != null )
			svr.setDefaultPages( pages.split( ";" ) );

		// Add more Mime types
		String mimes = cfg.getMime();
		svr.addMimeTypes( mimes );

		// Set HTTP headers
		pages = cfg.getHeaders();
		// The pages variable is reused here to hold the header setting.
		if ( pages != null )
			svr.setHeaders( pages );

	}

	/**
	 * Names go to three registries: HttpHandlerManager for HTTP routes, HandlerManager for
	 * WebSocket session types, and one channel type, SCARDSTB. JoinManager is set as the handler
	 * loader.
	 */
	private static void configHandlers()
	{
		HttpHandlerManager.register( CLIP, ClipHandler.class );
		HttpHandlerManager.register( OPENID, OpenIdHandler.class );
		HttpHandlerManager.register( SAML, SamlHandler.class );
		HttpHandlerManager.register( SAMLCALLBACK, SamlCallbackHandler.class );
		HttpHandlerManager.register( CACHE, CacheHandler.class );
		HttpHandlerManager.register( SYMLINK, SymlinkHandler.class );
		HttpHandlerManager.register( SERVER, ServerHandler.class );
		HttpHandlerManager.register( OAUTH2, OAuth2CallbackHandler.class );
		HttpHandlerManager.register( CURSOR, CursorHandler.class );
		HttpHandlerManager.register( DOWNLOAD, DownloadHandler.class );
		HttpHandlerManager.register( SESSION, SessionHandler.class );
		HttpHandlerManager.register( CONTROL, ControlHandler.class );
		HandlerManager.register( "RDP", RdpSessionHandler.class );
		HandlerManager.register( "LIST", ServerListHandler.class );
		HandlerManager.register( "LOGIN", LoginHandler.class );
		HandlerManager.register( "GATEWAY", ReportHandler.class );
		HandlerManager.register( "PLAY", PlayHandler.class );
		HandlerManager.register( "CONF", ConfigHandler.class );
		HandlerManager.register( "VNC", VncSessionHandler.class );
		HandlerManager.register( "SSH", SshSessionHandler.class );
		HandlerManager.register( "TELNET", TelnetSessionHandler.class );
		HandlerManager.register( "SERVERASSIGNMENT_RANDOM",
				RandomServerAssignmentHandler.class );
		HandlerManager.register( "SERVERASSIGNMENT_WEIGHT",
				WeightServerAssignmentHandler.class );
		HandlerManager.register( "SERVERASSIGNMENT_REUSE",
				ReuseServerAssignmentHandler.class );
		
		HandlerManager.registerChannel( "SCARDSTB", SmartCardChannel.class );

		HandlerManager.handlerLoader = new JoinManager();
	}
	
	/**
	 * Expects svr to be set; verifyStop checks this before calling.
	 */
	public static void stop()
	{
		svr.stop();
		if(secondSvr != null)
			secondSvr.stop();
	}
	
	public static void destroy()
	{
		System.exit( 0 );
	}
	
	/**
	 * Reloads the license on every call and returns a clone. Returns null when loading throws,
	 * yields null, or cloning is unsupported.
	 */
	public static final License getLicense()
	{
		License lic = null;
		try
		{
			lic = LicenseManager.loadLicense();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
		if (lic != null)
		{
			try 
			{
				lic = (License)lic.clone();
			} 
			catch (CloneNotSupportedException e) 
			{
				e.printStackTrace();
				return null;
			}
			
			return lic;
		}
		
		return null;
	}
	
	/**
	 * Connection hooks shared by all servers; only AbstractSessionHandler instances are counted or
	 * tracked, and other handlers pass straight through.
	 */
	private static ProtocolListener gatewayListener = new ProtocolListener() 
	{
		public final void beforeHandshake( ProtocolHandlerInterface handler )
				throws Exception
		{
			if ( handler instanceof AbstractSessionHandler )
			{
				ClientManager clntMgr = ClientManager.getInstance();
	            
	            // Result codes: 0 allows the session, 1 means the client maximum is reached, 2 the
	            // emergency license count, 3 the emergency license days.
	            int result = clntMgr.checkLicenseNumber( ((AbstractSessionHandler)handler).getAccount() );
	            if ( 0 == result )
	            {
	            	return;
	            }
	            else if ( 1 == result )
	            {
	            	throw new MaxNumberReachedException( clntMgr.getTotalClients() );
	            }
	            else if ( 2 == result )
	            {
	            	throw new MaxEmergencyLicenseNumberReachedException( clntMgr.getTotalClients() );
	            }
	            else if ( 3 == result )
	            {
	            	throw new MaxEmergencyLicenseDaysReachedException();
	            }
				
				// Any other code also raises an exception, so unexpected values never let a
				// session through.
				throw new Exception( "Unknown license check result." );
			}
		};

		// Registers the session under its session id; onClose removes it by the same id, so both
		// hooks must use the same key.
		public final void afterHandshake( ProtocolHandlerInterface handler )
				throws Exception
		{
			if ( handler instanceof AbstractSessionHandler )
			{
				ClientManager.getInstance().addClient(
						((AbstractSessionHandler) handler).getSessionId(), (AbstractSessionHandler) handler );
			}
		};
		
		public final void onClose( ProtocolHandlerInterface handler )
		{		
			if ( handler instanceof AbstractSessionHandler )
			{
				ClientManager.getInstance().removeClient(((AbstractSessionHandler)handler).getSessionId());
			}
		};
		
		// Only marks the status; the client stays registered until onClose.
		public final void onClientDisconnected(ProtocolHandlerInterface handler)
		{					
			if ( handler instanceof AbstractSessionHandler )
			{
				((AbstractSessionHandler)handler).setSessionStatus(AbstractSessionHandler.SESSION_STATUS_CLIENT_DISCONNECTED);
			}
		};

		// Logs the error and emails its message as a warning through Config.
		@Override
		public final void onAttack( Throwable t )
		{
			SparkGateway.logger.log( Level.SEVERE, t.getMessage(), t );
			Config.getInstance().sendEmail( "Attack warning (Spark View)",
					t.getMessage() );
		};

		// Returns the inverse of UserDataManager.allowTcpConnection for protocol "TCP", so a
		// refused address and port pair is denied.
		public final boolean denyTCP( String hostAddress, int hostPort )
		{
			// Check connection by address
			if ( !UserDataManager.allowTcpConnection( "TCP", hostAddress, hostPort, false ) )
			{
				return true;
			}
			return false;
		};

		// No HTTP request is ever denied by this listener.
		public final boolean denyHTTP( RequestHeader reqHeader )
		{
			return false;
		};
	};
}
