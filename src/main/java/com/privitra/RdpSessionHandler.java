/*
 * Runs one browser-side RDP gateway session from handshake to exit. processHandShake checks the
 * license, user, symlink and server access, builds an RdpConfig from the request properties, and
 * then either starts a new RdpRunner or reuses one popped from RunnerPool. After that, text
 * messages (a two-hex-digit code followed by a payload) and binary messages (a leading type byte)
 * are routed to the runner, the data processor and the channels. Print output is merged into a PDF
 * and its link sent to the client. exit either parks the runner in the pool for a saved session or
 * tears the session down. The handshake must finish first, because the input handlers read config,
 * client and dataProcessor.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.InputInterface;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionSaveInfo;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.SessionInterface;
import com.privitra.http.HttpTool;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.SimpleTokenizer;
import com.privitra.tools.file.FileTool;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.general.RunnerPool;
import com.privitra.websocket.handler.AbstractParameter;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.RdpParameter;
import com.privitra.websocket.rdp.CacheProcessor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.interfaces.SessionInfo;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Its print, PDF-merge and recording callbacks below share the pdfMerger and dataProcessor fields
 * with the input handlers.
 */
public class RdpSessionHandler extends AbstractSessionHandler implements PdfMergeCallback, DataRecorder, SessionTask
, PrintJobListener
{
	private static final Logger LOG = Logger.getLogger(RdpSessionHandler.class.getName());
	
	/**
	 * Runner that owns the RDP connection. It stays null until the handshake creates it or takes
	 * it from the pool, and reconnectClient may create it later.
	 */
	protected RdpRunner client;

	/**
	 * Created on the first print job and reset to null after each merge success or failure, so the
	 * next job starts a new merger thread.
	 */
	private PdfMergeThread pdfMerger;

	/**
	 * Built in the handshake. On a pool hit it is replaced by the pooled runner's config, so
	 * afterwards it is the same object the runner uses.
	 */
	protected RdpConfig config;
	/**
	 * Makes exit run its body once; exit is synchronized, so concurrent calls see the flag set.
	 */
	private boolean exited = false;
	/**
	 * Set only when the request carries a non-empty channelName; binary type 0x8f is ignored while
	 * it is null.
	 */
	private ChannelMap channelMap;
	protected RdpDataProcessor dataProcessor;
	private ChatChannel chatChannel;
	/**
	 * Created at most once per handler, from the comma-separated dvcChannels property;
	 * handleDynamicChannelData logs and drops data while it is null.
	 */
	private DynamicChannelManager dvcChannel;
	/**
	 * Read from the mouseMoveEmu property, but only outside assistance mode. When true, each mouse
	 * move holds the input thread for 20 ms after it is forwarded.
	 */
	private boolean mouseMoveEmu;

	/**
	 * Clears loggedin so that the next session-info message (0x8d) runs the login callbacks again.
	 * An existing runner reconnects with the new size; otherwise a runner is built from the
	 * current config, wired to this handler and started. Both the handshake (for a pooled runner)
	 * and client control '0' use this.
	 */
	private InputInterface reconnectClient(int width, int height)
	{
		loggedin = false;

		if (client != null)
		{
			client.reconnect(width, height);
		}
		else
		{
			client = new RdpRunner(config, out);
			client.connectListener = this;
			client.setSessionId(getSessionId());
			client.start();

		}
		return client;
	}
	
	/**
	 * Steps run in a fixed order. First the properties are filtered and the plugin is applied.
	 * Then the mode is chosen (assistance, user list, group, symlink), server access is checked,
	 * parameters are validated, credentials are filled, the license is applied, and the runner is
	 * created or reused and started. Each failure shows a coded message and throws, so no runner
	 * is started.
	 */
	@Override
	public void processHandShake(String message, Map<String, String> props) throws Exception
	{
		if(LOG.isLoggable(Level.FINER))
		{
			LOG.finer("Rdp handshake start, session:" + getSessionId());
		}
		properties = props;

		// A null license ends the handshake quietly; no runner, data processor or config is
		// created.
		final License license = checkLicense();
		if(license==null)
		{
			return;
		}

		final Config config = Config.getInstance();
		// A sessionRecord request is dropped unless the gateway config permits the parameter, so
		// the later sessionRecord lookup finds nothing.
		if (properties.get("sessionRecord") != null && !config.hasSessionRecordParam())
		{
			properties.remove("sessionRecord");
		}
		// do not permit disk mapping
		properties.remove("disks");
		// Outputs that cannot carry binary frames lose the binary property, which keeps the data
		// processor in text mode further down.
		if (!out.supportBinary())
		{
			properties.remove("binary");
		}

		// The internal session ids are added before the handshake plugin runs, so the plugin can
		// read them.
		properties.put("_PARAM_SESSION_ID", getSessionId());
		properties.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
		HandshakeInterface handshakePlugin = null;
		ManagerInterface manager = config.getPluginManager();
		if (manager != null)
		{
			handshakePlugin = manager.getHandshakePlugin();
			
			if (handshakePlugin != null)
			{
				if (LOG.isLoggable(Level.FINER))
					LOG.finer("credSSP before plugin:" + props.get("credSSP"));
				// Lookups from here on use the map the plugin returns, while the properties field
				// still refers to the map this method received.
				props = handshakePlugin.onHandshake(props);
				if (LOG.isLoggable(Level.FINER))
					LOG.finer("credSSP after plugin:" + props.get("credSSP"));
				
			}
		}

		String invitation = props.get("invitation");
		String symlink = props.get("symlink");
		// When the gateway accepts only symlink connections, a request without a symlink id is
		// rejected here.
		if (symlink == null && config.isSymlinkOnly())
			throw new ClientException("Symlink connectin only");

		boolean assistanceMode = invitation != null && invitation.length() > 0;
		boolean groupMode = AbstractParameter.isTrue(props.get("connectToGroup"));

		// Inside this method the local config is the gateway Config and this.config is the RDP
		// settings being built; the two names are easy to confuse.
		this.config = new RdpConfig();

		// Group connections turn off randomIP because the server list is built from the group
		// selection.
		if (groupMode)
			this.config.randomIP = false;
		else
			this.config.randomIP = config.isRandomIp();

		RdpParameter.toConfig(props, this.config, config);

		String pwd;
		// Remote assistance takes its target from the invitation ticket rather than a server id.
		// It turns off control, uses an empty password when pwd is absent, and registers a chat
		// channel with the gateway channel registry.
		if (assistanceMode)
		{
			if (!config.isRemoteAssistance())
			{
				throw new ClientException("Remote Assistance is disable.");
			}
			control = false;
			if (gatewayChannel == null)
				gatewayChannel = new ChannelRegistry();
			
			this.config.assistance = new AssistanceInfo();

			if ((pwd = props.get("pwd")) == null)
				pwd = "";
			
			this.config.assistance.password = pwd;

			this.config.assistance.parseTicket(invitation);
			// The first host parsed from the ticket supplies the server and port, so the ticket
			// must contain at least one host entry.
			this.config.server = this.config.assistance.hosts[0].host;
			this.config.port = this.config.assistance.hosts[0].port;

			this.config.assistance.controlListener = new AssistanceControlCallback();
			chatChannel = new ChatChannel();
			chatChannel.setOutput(out);
			chatChannel.open();
			gatewayChannel.addChannel(chatChannel);
		}
		else
		{
			String serverId = props.get("server");
			UserListInterface userlist;
			// Account checks apply only when a user list exists, holds users and the request has
			// no symlink. Each failure shows a specific info code and then throws "code:<n>".
			if ((userlist = UserDataManager.getUserList()) != null && userlist.hasUsers() && symlink == null)
			{
				String username;
				if ((username = props.get("account")) == null || username.length() <= 0)
				{
					LOG.warning("User need to log in first @" + getSessionId());
					showMessage(new Message(2, Information.INFO_LOGIN, null));
					throw new Exception("code:" + Information.INFO_LOGIN);
				}

				usr = userlist.getUserByName(username);
				if (usr == null)
				{
					LOG.warning("User not found: " + username + " @" + getSessionId());
					showMessage(new Message(2, Information.ERROR_INVALID_USER, null));
					throw new Exception("code:" + Information.ERROR_INVALID_USER);
				}

				if (!usr.verifyUser(props.get("session"), serverId, userIp))
				{
					LOG.warning("User is not allowed to access: " + serverId + " @" + getSessionId());
					showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
					throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
				}
				if (usr.isSessionTimeout())
				{
					LOG.warning("User session time out:" + usr.name + " @" + getSessionId());
					showMessage(new Message(2, Information.ERROR_SESSIONTIMEOUT, null));
					throw new Exception("code:" + Information.ERROR_SESSIONTIMEOUT);
				}
				// The agent stored for the user becomes the expected agent; a later 0x87 message
				// with a different agent ends the session.
				userAgent = usr.agent;
			}
			

			String mouseMoveEmuStr;
			if((mouseMoveEmuStr=props.get("mouseMoveEmu"))!=null)
			{
				mouseMoveEmu = AbstractParameter.isTrue(mouseMoveEmuStr);
			}
			
			// In group mode the server field becomes the comma-separated server ids chosen from
			// the group, which checkServerAccess then resolves to hosts.
			if (groupMode)
			{
				serverId = getSelectedServerIDsFromGroup(this.config);
				this.config.server = serverId;
			}
		}
		SymLink sl = null;
		// A symlink must exist and be valid, and if it has a password the pwd property must match
		// it exactly. Otherwise errCode is set above zero, which is shown to the client and
		// thrown.
		if (symlink != null)
		{
			sl = UserDataManager.getSymLinkList().getSymLink(symlink);
			int errCode = 0;
			if (sl == null || !sl.isValid())
			{
				errCode = Information.ERROR_INVALID_SYMLINK;
			}
			else if (sl.getPassword() != null)
			{
				if (!sl.getPassword().equals(props.get("pwd")))
				{
					errCode = Information.ERROR_WRONG_SYMLINK_PWD;
				}
			}
			if (errCode > 0)
			{
				showMessage(new Message(2, errCode, null));
				throw new Exception("code:" + errCode);
			}
			// The symlink's resource id replaces any server set earlier, including one from the
			// request or the group.
			this.config.server = sl.getResourceId();
		}
		// Stored credentials may be passed on only for a logged-in user whose record allows it;
		// anonymous and symlink-only sessions get false.
		boolean credAllowed = usr != null ? usr.isTransferCredential() : false;

		// Runs after the server is settled. It may rewrite the server to a host name, apply
		// per-server RDP options, or throw after closing the output.
		checkServerAccess(this.config, credAllowed, groupMode);

		// Symlink parameters come first and request parameters are appended, for example "a=1"
		// plus "b=2" gives "a=1&b=2". server and port are removed so the query cannot change the
		// target.
		if (sl != null)
		{
			String parameters = sl.getParameters();

			if (props.get("parameters") != null)
			{
				parameters = (parameters == null) ? (props.get("parameters")) : (parameters + "&" + props.get("parameters"));
			}

			if (parameters != null)
			{
				Map<String, String> map = HttpTool.queryToMap(parameters);
				map.remove("server");// do not allow connect to other server
				map.remove("port");
				RdpParameter.toConfig(map, this.config, config, true);
			}
		}

		// Rejects a screen smaller than 200x200 or a colour depth under 8 bits. For example,
		// 1024x768 at 16 bits passes, while a width of 150 throws.
		if (!(this.config.width >= 200 && this.config.height >= 200 && this.config.server_bpp >= 8))
		{
			String msg = "invalid parameters, width:" + this.config.width + " height: color:" + this.config.server_bpp;
			LOG.severe(msg);
			throw new Exception(msg);
		}

		// When credentials may be passed on, an empty username is taken from the user record and
		// its domain parsed. An empty password, or the placeholder "***", is replaced with the
		// stored password.
		if (credAllowed)
		{
			if ((this.config.username == null || this.config.username.length() <= 0))
			{
				this.config.username = usr.name;
				this.config.parseDomain();
			}
			if ((this.config.password == null || this.config.password.length() <= 0) || "***".equals(this.config.password))
			{
				this.config.password = usr.getPassword();
			}
		}

		String val;
		// Reads the map returned by the plugin, so a sessionRecord removed from the original
		// properties earlier can still be present here.
		if ((val = props.get("sessionRecord")) != null)
		{
			this.config.sessionRecord = NumberUtil.parseInt(val);
		}

		// Must run after all request and server options are applied, because it clears features
		// the license does not grant and reports the final flags to the client.
		applyLicense(license, this.config);

		sendSessionInfo(false);
		if (this.config.isRail && LOG.isLoggable(Level.FINE))
		{
			LOG.fine("Starting remoteApp, program=" + this.config.remoteProgram + " args=" + this.config.remoteArgs + " @" + getSessionId());
		}

		boolean sessionReconnect;
		SessionInfo session;
		String logId = props.get("logId");
		String random = props.get("random");

		// An auto-reconnect cookie is used only when both logId and a non-empty random are
		// supplied and autoReconnect is set. config.session is assigned last, so a parse or decode
		// failure leaves it unset.
		sessionReconnect = logId != null && random != null && random.length() > 0;
		if (sessionReconnect && this.config.autoReconnect)
		{
			session = new SessionInfo();
			try
			{
				session.logId = NumberUtil.parseInt(logId);
				session.random = Base64.decode(random);
				session.time = System.currentTimeMillis();
				this.config.session = session;
			}
			catch (Throwable e)
			{
				LOG.log(Level.WARNING, e.getMessage() + " @" + getSessionId(), e);
			}
		}

		// Text mode is used only when binary was not requested and the output cannot carry binary;
		// an output that supports binary always switches it off.
		boolean textOnly = !isTrue(props.get("binary"));
		if (textOnly && out.supportBinary()){
			textOnly = false;
		}
		dataProcessor = new RdpDataProcessor(out, textOnly);
		dataProcessor.sessionInfo = this;
		
		// The recording name is __record_name if given. Otherwise it is server_username with
		// backslashes turned into dots, for example "srv1" and "DOM\bob" give "srv1_DOM.bob"; an
		// empty username gives just the server.
		if (this.config.sessionRecord > 0)// session recording enabled
		{
			String username = this.config.username.replace('\\', '.');
			String name = (props.get("__record_name")!=null)?props.get("__record_name"):(this.config.username.length() > 0 ? (this.config.server + "_" + username) : this.config.server);
			startRecording(name, this.config.sessionRecord, 0);
		}

		this.config.fileCallback = this;
		this.config.dataProcessor = dataProcessor;
		
		boolean newRunner = false;

		/*
		 * Get cache
		 */
		String cacheId = props.get("CACHEID");
		if(cacheId == null)
		{
			String key = String.valueOf(this.config.getHashCode());
			if (RunnerPool.getInstance().contains(key))
			{
				cacheId = key;
			}
		}
		
		if (cacheId == null || cacheId.length() == 0)
		{
			newRunner = true;
			client = new RdpRunner(this.config, out);
		}
		else
		{
			// A cache id with no matching pooled runner is fatal: the client is told, the output
			// is closed and the handshake returns without a runner.
			client = (RdpRunner) RunnerPool.getInstance().pop(cacheId, this.config);
			if (client == null)
			{
				showMessage(new Message(2, Information.ERROR_GENERAL, "Can not find conenction in pool"));
				out.close(1, null);
				LOG.severe("Can not find conenction in pool key:" + cacheId + " @" + getSessionId());
				return;
			}

			// The pooled runner keeps its connection, but display size, colour depth, keyboard,
			// time zone and per-user fields are copied from the new request before its config
			// becomes this handler's config.
			client.config.width = this.config.width;
			client.config.height = this.config.height;
			client.config.waWidth = this.config.waWidth;
			client.config.waHeight = this.config.waHeight;
			client.config.server_bpp = this.config.server_bpp;
			client.config.keylayout = this.config.keylayout;
			client.config.timeZoneName = this.config.timeZoneName;
			client.config.timZone = this.config.timZone;
			client.config.touchRemoting = this.config.touchRemoting;
			client.config.time = this.config.time;
			client.config.userEmailAddress = this.config.userEmailAddress;
			client.config.releaseDelay = this.config.releaseDelay;
			client.config.randomIP = this.config.randomIP;
			
			this.config = client.config;
			client.setDataProcessor(dataProcessor);
			client.setClientInterface(out);
		}

		/*
		 * Get cache end
		 */
		client.setSessionId(getSessionId());

		client.setTag(props.get("__tag"));
		client.connectListener = this;

		if ((val = props.get("channelName")) != null && val.length() > 0)
		{
			channelMap = ChannelMap.createChannels(val, props.get("channelFlags"), dataProcessor);
			client.channelMap = channelMap;
		}
		
		val = props.get("gwChannelName");
		initGatewayChannel(val);

		// Touch remoting on the dynamic channels needs both the request setting and the gateway
		// setting.
		if ((val = props.get("dvcChannels")) != null && val.length() > 0)
		{
			if (dvcChannel == null)
			{
				String[] array = val.split(",");
				if (LOG.isLoggable(Level.FINE))
				{
					LOG.fine("DVC:" + val);
				}
				boolean touchRemoting = this.config.touchRemoting && config.isTouchRemoting();
				dvcChannel = new DynamicChannelManager(array, dataProcessor, touchRemoting);
				client.dvcChannel = dvcChannel;
			}
		}

		final AbstractGatewayChannel gwChannel;
		// A gateway channel named SCARDSTB is handed to the runner as its smart-card channel.
		if (gatewayChannel != null && (gwChannel = gatewayChannel.findChannel("SCARDSTB")) != null)
		{
			client.smartCardChannel = (SmartCardChannel) gwChannel;
		}

		// A fresh runner is started with the full config; a pooled one reconnects at the new size,
		// which also clears loggedin.
		if (newRunner)
		{
			client.start();
		}
		else
		{
			reconnectClient(this.config.width, this.config.height);
		}
	}

	/**
	 * Begins from license.arg2, with zero replaced by a built-in default mask. Each clear bit
	 * turns off a feature in rdpConfig, and some bits are adjusted to describe the actual state.
	 * The final value is sent to the client as four little-endian bytes in Base64 after "3B".
	 */
	protected final void applyLicense(final License license, final RdpConfig rdpConfig) throws IOException
	{
		// license feature flags
		int licFlag = license.arg2;
		if (licFlag == 0)
		{
			licFlag = 16646015;
		}

		// turn off credSSP mode
		if (licFlag == 1)
		{
			rdpConfig.useCredSSP = 0;
			LOG.fine("License doens't support credSSP");
		}
		
		if ((licFlag & 0x2) == 0)
		{
			rdpConfig.mapClipboard = false;
		}

		if ((licFlag & 0x4) == 0)
		{
			// When bit 0x4 is clear, playSound 0 is changed to 1; other playSound values are kept.
			if (rdpConfig.playSound == 0)
			{
				rdpConfig.playSound = 1;
			}
		}

		if ((licFlag & 0x8) == 0)
		{
			rdpConfig.mapPrinter = false;
		}

		Config config = Config.getInstance();
		if ((licFlag & 0x10) == 0)
		{
			rdpConfig.mapDisk = false;
		}

		// Disk actions come from the first device when devices are given, otherwise from
		// diskAction. Without a temp directory (and no devices), or with a first device that is
		// not downloadable, disk mapping is turned off and bit 0x10, known to be set at this
		// point, is cleared.
		if (rdpConfig.mapDisk)
		{
			boolean noDevice = rdpConfig.devices == null || rdpConfig.devices.length == 0;

			// Check actions
			final int diskActions = noDevice ? rdpConfig.diskAction : ((DeviceInfo) rdpConfig.devices[0]).getActions();

			// File store is not available, disable disk mapping
			if ((noDevice && config.getTmpDir() == null) || (!noDevice && !((DeviceInfo) rdpConfig.devices[0]).downloadable()))
			{
				licFlag = licFlag ^ 0x10;
				rdpConfig.mapDisk = false;
			}
			else
			{
				// Bits 0x80 and 0x20000 report which disk actions are missing. For example,
				// diskActions 0x2 lacks 0x4, so 0x80 is set; it has 0x2, so 0x20000 is cleared if
				// set.
				if ((diskActions & 0x4) == 0)
				{
					licFlag |= 0x80;
				}
				else if ((licFlag & 0x80) != 0)
				{
					licFlag = licFlag ^ 0x80;
				}

				if ((diskActions & 0x2) == 0)
				{
					licFlag |= 0x20000;
				}
				else if ((licFlag & 0x20000) != 0)
				{
					licFlag = licFlag ^ 0x20000;
				}
			}
			
			if (config.canCopyFile())
			{
				licFlag |= 0x10000;
			}
			else
			{
				licFlag = licFlag ^ 0x10000;
			}
		}
		else
		{
			licFlag = licFlag ^ 0x10;
		}

		if ((licFlag & 0x20) == 0)
		{
			rdpConfig.isRail = false;
		}

		if ((licFlag & 0x40) == 0)
		{
			rdpConfig.sessionRecord = 0;
		}

		if ((licFlag & 0x100) == 0)
		{
			rdpConfig.shadowing = false;
		}

		// Bit 0x40 is reported only while recording is on and the gateway asks for a recording
		// warning; otherwise it is cleared from the reported flags.
		if ((licFlag & 0x40) != 0)
		{
			if (rdpConfig.sessionRecord == 0 || !config.getRecWarning())
			{
				licFlag = licFlag ^ 0x40;
			}
		}
		 
		if ((licFlag & 0x200) == 0)
		{
			rdpConfig.bitmapCodecs = 0;
		}
		// When saved sessions are disabled (timeout of zero or less), bit 0x400 is cleared so the
		// client is not told that sessions can be saved.
		if (Config.getInstance().getSavedSessionTimeout() <= 0 && (licFlag & 0x400) != 0)
		{
			licFlag = licFlag ^ 0x400;
		}

		if ((licFlag & 0x800) == 0)
		{
			rdpConfig.assistance = null;
		}
		
		if ((licFlag & 0x4000) == 0)
		{
			rdpConfig.audioRecord = false;
		}

		final byte[] data = new byte[4];
		DataUtil.setLittleEndian32(data, 0, licFlag);
		out.send("3B" + Base64.encode(data, 0, data.length));
	}
	
	/**
	 * Without a server list nothing is checked or changed. Otherwise a group or a single server is
	 * checked, the host and the server's RDP options are applied, and failures show a message,
	 * close the output and throw "code:<n>".
	 */
	private void checkServerAccess(RdpConfig rdpConfig, boolean transferCredential, boolean groupSelected) throws Exception
	{
	  ServerListInterface serverlist;
    if ((serverlist = UserDataManager.getServerList()) == null)
    	return;
		
    String serverId;
		if (groupSelected)
		{
			String groupServer = rdpConfig.server;
			if (groupServer == null || groupServer.trim().isEmpty())
			{
				LOG.warning("Could not find servers in the group " + rdpConfig.server + ". @" + getSessionId());
				showMessage(new Message(2, Information.ERROR_UNKNOW_HOST, null));
				out.close(1, null);
				throw new Exception("code:" + Information.ERROR_UNKNOW_HOST);
			}
			// The first group id selects the connection whose RDP options apply; the rest only add
			// hosts to the list.
			serverId = groupServer.split(",")[0];

			String servers = null;
			String[] serverIDs = groupServer.split(",");
			// Ids that do not resolve are skipped. For example, "a,b,x" with x unknown becomes
			// "hostA,hostB". If none resolve, the server becomes null.
			for (int i = 0; i < serverIDs.length; i++)
			{
				Connection conn;
				if ((conn = serverlist.getConnectionByIdOrServer(serverIDs[i])) != null)
				{
					if (servers == null)
					{
						servers = conn.server;
					}
					else
					{
						servers = servers + "," + conn.server;
					}
				}
			}
			rdpConfig.server = servers;
		}
		else
		{
			// A single server must pass the list's isAllowed check before any options are applied.
			if (!serverlist.isAllowed(rdpConfig.server))
			{
				LOG.warning("Access to " + rdpConfig.server + " is not blocked. @" + getSessionId());
				showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
				out.close(1, null);
				throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
			}
			serverId = rdpConfig.server;
		}

		Connection conn = serverlist.getConnectionByIdOrServer(serverId);
		if (conn == null)
			return;
		
		if(!groupSelected)
		{
			// For a single server, the connection's host replaces the requested id; a group keeps
			// the host list built above.
			if (conn.server != null)
				rdpConfig.server = conn.server;
		}
		RdpOption rdp;
		if ((rdp = conn.rdp) == null)
			return;
		
		// must preserve keylayout
		long keylayout = rdpConfig.keylayout;
		rdp.assignConfig(rdpConfig, transferCredential);
		rdpConfig.keylayout = keylayout;
	}
	
	@Override
	public void onText(String message) throws Exception
	{
		handleTextCommand(client, message);
	}
	
	/**
	 * The first two characters are the hex command code and the rest is the payload. The runner is
	 * passed in as a parameter, and every Throwable is logged as invalid input, so a bad message
	 * never ends the session. Most input commands return early when readOnly is set.
	 */
	protected final void handleTextCommand(RdpRunner runner, String message)
	{

		try
		{

			String payload;

			int code;

			// The code is parsed before the null-runner check, so a malformed prefix is logged as
			// invalid input even when no runner exists.
			code = NumberUtil.parseHexInt(message.substring(0, 2));
			// runner has been closed
			if (runner == null)
				return;

			String[] ids;

			int k, x, y, button;
			
			payload = message.substring(2);

			switch (code)
			{
			// These codes are refused and only logged as needing a newer client.
			case 0x1c:
			case 0x3a:
			case 0x40:
			case 0x8f:
				LOG.severe("Please update client");
				return;
			// Payload is "x\ty\tbutton". Button "0" maps to 0x1000, "1" to 0x4000 and anything
			// else to 0x2000, and a press adds 0x8000. For example, "100\t200\t0" sends flags
			// 0x9000 at (100,200).
			case 0x80:// mouse button down

				if (readOnly)
					return;

				ids = payload.split("\t");
				if (ids[2].equals("0"))
					button = 0x1000;
				else if ("1".equals(ids[2]))
					button = 0x4000;
				else
					button = 0x2000;

				button |= 0x8000;

				try
				{
					x = NumberUtil.parseInt(ids[0]);
					y = NumberUtil.parseInt(ids[1]);
				}
				catch (NumberFormatException e)
				{
					LOG.log(Level.WARNING, e.getMessage() + " input:" + message, e);
					return;
				}
				runner.sendPointer(button, x, y);
				// Each forwarded pointer event is also passed to the data processor alongside the
				// runner.
				dataProcessor.processMouseInput(button, x, y);
				break;
			// Same mapping as a press, but without 0x8000, which marks a button as released.
			case 0x81:// mouse button up
				if (readOnly)
					return;
				ids = payload.split("\t");
				if (ids[2].equals("0"))
					button = 0x1000;
				else if ("1".equals(ids[2]))
					button = 0x4000;
				else
					button = 0x2000;
				try
				{
					x = NumberUtil.parseInt(ids[0]);
					y = NumberUtil.parseInt(ids[1]);
				}
				catch (NumberFormatException e)
				{
					LOG.log(Level.WARNING, e.getMessage() + " input:" + message, e);
					return;
				}
				runner.sendPointer(button, x, y);
				dataProcessor.processMouseInput(button, x, y);
				break;
			// Moves are forwarded with flag 0x800 and are dropped only when noMouseMove is set.
			case 0x82: // mouse move

				if (noMouseMove)
				{
					return;
				}
				ids = payload.split("\t");
				
				try
				{
					x = NumberUtil.parseInt(ids[0]);
					y = NumberUtil.parseInt(ids[1]);
				}
				catch (NumberFormatException e)
				{
					LOG.log(Level.WARNING, e.getMessage() + " input:" + message, e);
					return;
				}
				runner.sendPointer(0x800, x, y);
				dataProcessor.processMouseInput(0x800, x, y);

				if(mouseMoveEmu)
				{
					Thread.sleep(20L);
				}
				break;
				
			// Payload is "x\ty\tdirection". Direction "0" selects one fixed wheel flag value and
			// any other value selects the other.
			case 0x83:// mouse wheel
				if (readOnly)
					return;
				ids = payload.split("\t");
				try
				{
					x = NumberUtil.parseInt(ids[0]);
					y = NumberUtil.parseInt(ids[1]);
				}
				catch (NumberFormatException e)
				{
					LOG.log(Level.WARNING, e.getMessage() + " input:" + message, e);
					return;
				}
				if (ids[2].equals("0"))
				{
					button = 632;
					runner.sendPointer(button, x, y);
				}
				else
				{
					button = 904;
					runner.sendPointer(button, x, y);
				}
				dataProcessor.processMouseInput(button, x, y);

				break;
			// Payload is "action\tkeycode"; keycodes listed as disabled are dropped before they
			// reach the runner.
			case 0x84:
				if (readOnly)
					return;
				ids = payload.split("\t");
				k = NumberUtil.parseInt(ids[1]); // keycode

				if(isDisabledKey(k))
				{
					return;
				}

				final int action = NumberUtil.parseInt(ids[0]);// down
				runner.sendScancode(action, k, numericId);
				break;
			// An empty payload counts as -1, which sets status 2, reports the disconnect and
			// exits. 0 sets status 4; 1, 2, 5, 11 and 12 set status 3; any other number sets
			// status 0.
			case 0x85:
				if (payload.length() > 0)
				{
					k = NumberUtil.parseInt(payload);
				}
				else
				{
					k = -1;
				}
				switch (k)
				{
				case -1:
					setSessionStatus(2);
					onClientDisconnected();
					exit();
					break;
				case 0:
					setSessionStatus(4);
					break;
				case 1:
				case 2:
				case 5:
				case 11:
				case 12:
					setSessionStatus(3);
					break;
				default:
					setSessionStatus(0);
				}
				break;
			// Types text as Unicode. An optional "\t1" suffix, or legacy mode, makes characters go
			// out as key strokes of the current layout when a mapping exists. Characters below 19
			// are skipped. A surrogate pair is sent as one code point, and the index skips its
			// second half.
			case 0x86:// Keyboard input, multi-byte (other language)
			{
				if (readOnly)
					return;
				int lp = payload.indexOf('\t');
				boolean forceScanCode = false;
				if (lp != -1)// configure for forceScanCode
				{
					forceScanCode = payload.substring(lp + 1).equals("1");
					payload = payload.substring(0, lp);
				}
				if(config.legacyMode)
				{
					forceScanCode = true;
				}
				int stringlen = payload.length();
				final int pause = Config.getInstance().getPauseTime();
				for (int i = 0; i < stringlen; i++)
				{
					final int cp = payload.codePointAt(i);
					if (Character.charCount(cp) == 2)
					{
						i++;
						runner.sendUnicode(cp);
					}
					else if (cp >= 19)
					{
						// A repeated character, for example the second 'a' in "aa", waits the
						// configured pause before it is sent. The test also compares the two
						// preceding characters.
						boolean samechar = (i > 0 && cp == payload.charAt(i - 1)) || (i > 1 && payload.charAt(i - 2) == payload.charAt(i - 1));

						if (forceScanCode)
						{
							// send the character as key strokes of the current keyboard layout
							final char tempchar = (char) cp;
							KeyMapping key;
							// The session layout is tried first, then the fallback layout.
							// Characters with no mapping in either fall through and are sent as
							// Unicode.
							if ((key = KeyboardLayouts.getKeyMapping(tempchar, config.keylayout)) == null)
							{
								key = KeyboardLayouts.getKeyMapping(tempchar, config.fallbackKeylayout);
							}
							if (key != null)
							{
								// Modifiers are pressed first, the key is sent with action 0 and
								// then 49152, and the modifiers are sent with 49152 in reverse.
								// continue skips the Unicode send.
								if (key.withShift)
								{
									runner.sendScancode(0, 42, numericId);
								}
								if (key.withAltGr)
								{
									runner.sendScancode(0, 184, numericId);
								}
								if (key.extended)
								{
									runner.sendScancode(0, 41, numericId);
									runner.sendScancode(49152, 41, numericId);
								}
								runner.sendScancode(0, key.scanCode, numericId);
								runner.sendScancode(49152, key.scanCode, numericId);
								if (key.withShift)
								{
									runner.sendScancode(49152, 42, numericId);
								}
								if (key.withAltGr)
								{
									runner.sendScancode(49152, 184, numericId);
								}
								continue;
							}
						}

						if (samechar)
						{
							try
							{
								Thread.sleep(pause);
							}
							catch (final InterruptedException e)
							{
							}
						}
						runner.sendUnicode(cp);
					}
				}
				break;
			}
			// The first agent seen is stored, unless the user record already set it; any later
			// different agent ends the session.
			case 0x87: // user agent
				if (userAgent == null)
				{
					userAgent = payload;
					if (LOG.isLoggable(Level.FINE))
						LOG.fine("Session:" + getSessionId() + " user agent:" + payload);
				}
				else if (!userAgent.equals(payload))
				{
					LOG.severe("Session terminated:" + getSessionId() + ", unmatched user agents, expected:" + userAgent + " actual:" + payload + ", client connection is terminated");
					exit();
				}
				break;
			case 0x88:
				if (readOnly)
					return;
				// Copy && Paste
				runner.processClipData(payload, getNumericId());
				break;
			// Acts only while the runner is connected. '1' sends the shared format list when
			// available and the channel is ready; with a second '1' (force) and no format list
			// sent yet, it sends every registered format. '2' resets the clipboard channel.
			// Clipboard errors here are ignored.
			case 0x89:// clipboard signal
			{
				final int id = getNumericId();
				if (runner.connected)
				{
					switch (payload.charAt(0))
					{
					case '1':
						if (runner.clipboardHandler != null)
						{
							final boolean force = payload.length() > 1 && payload.charAt(1) == '1';
							final ClipboardChannel clipChannel = runner.clipboardHandler;
							try
							{
								List formats;
								if ((formats = clipChannel.getSharedFormats()) != null && clipChannel.ready)
								{
									clipChannel.sendFormatList(formats, false, id);
								}
								else if (force && clipChannel.lastFormatList == null)
								{
									clipChannel.sendFormatList(clipChannel.formatRegistry.formats, true, id);
								}
							}
							catch (Exception e)
							{
							}
						}
						break;
					case '2':
						if (runner.clipboardHandler != null)
						{
							ClipboardChannel.reset();
						}
						break;
					default:
						break;
					}
				}
				break;
			}
			// Only the first session may set the volume. Payload is "left,right", and the values
			// are packed into an 8-byte little-endian PDU with the right value as a 16-bit field
			// and the left as one byte. Send failures are ignored.
			case 0x8A: // audio volume
			{
				if (!isFirstSession())
					return;

				ids = payload.split(",");
				final RdpRunner client = getClient();
				final int rchannel = NumberUtil.parseInt(ids[1]);
				final int lchannel = NumberUtil.parseInt(ids[0]);
				if (client.connected && client.rdpClient != null && client.audioChannel != null)
				{
					try
					{
						DataView data = new DataView(8);
						data.setByte(5);
						data.skipPosition(1);
						data.setLittleEndian16(4);
						data.setLittleEndian16(rchannel);
						data.setByte(lchannel);
						data.skipPosition(1);
						data.markEnd();
						client.audioChannel.sendData(data);
					}
					catch (Throwable e)
					{
					}
				}
				break;
			}
			// Payload is "action\tkeycode[\tscancode]". A missing or unparsable scancode is looked
			// up from the keycode in the session layout, or in subKeylayout when the layout is 0.
			// A zero result for a non-zero keycode is dropped with a warning.
			case 0x8B:// Cursor Split
				if (readOnly)
					return;
				ids = payload.split("\t");
				k = NumberUtil.parseInt(ids[1]); // keycode
				int scan = 0;
				if (ids.length > 2)
				{
					try
					{
						scan = NumberUtil.parseInt(ids[2]);
					}
					catch (NumberFormatException e)
					{
					}
				}
				if (scan == 0)
					scan = ScanCodeTables.getScanCode(k, config.keylayout == 0 ? config.subKeylayout : config.keylayout);
				if (scan == 0 && !ids[1].equals("0"))
				{
					LOG.warning("No scancode for " + ids[1]);
					return;
				}

				runner.sendScancode(NumberUtil.parseInt(ids[0]), scan, numericId);
				break;
			case 0x8c: // Process remoteApp command
				runner.handleRailCommand(payload);
				break;
			// Payload is "logId\trandom[\tuser[\tdomain]]". A random field of one character or
			// less is not decoded, so the stored cookie is kept. An empty payload is only logged.
			// The login callbacks run only while loggedin is false, which reconnectClient clears.
			case 0x8d:// session info
			{
				if (LOG.isLoggable(Level.FINER))
				{
					LOG.finer("Session info:" + payload);
				}
				if (payload != null && payload.length() > 0)
				{
					ids = payload.split("\t");
					final int count = ids.length;
					if (count > 1)
					{
						byte[] random = ids[1].length() > 1 ? Base64.decode(ids[1]) : null;
						String logId = ids[0];
						if (config.session == null)
						{
							config.session = new SessionInfo();
						}
						try
						{
							config.session.logId = NumberUtil.parseInt(logId);
							if (random != null)
							{
								config.session.random = random;
							}
							config.session.time = System.currentTimeMillis();
							if (count > 2 && ids[2].length() > 0)
							{
								config.session.userName = ids[2];
							}
							if (count > 3 && ids[3].length() > 0)
							{
								config.session.domain = ids[3];
							}
							LOG.info("User: " + config.session.userName + " domain: " + config.session.domain + " in session: " + getSessionId() + " logged into RDP session: " + config.session.logId);
						}
						catch (Throwable e)
						{
							LOG.log(Level.WARNING, e.getMessage(), e);
						}
					}
				}
				else
				{
					LOG.info("User login plain notify");
				}
				if (!loggedin)
				{
					onLoggedin();
					if (client != null)
					{
						client.onLoggedIn();
					}
					ManagerInterface manager;
					SessionInterface sessionPlugin;
					if ((manager = Config.getInstance().getPluginManager()) != null && (sessionPlugin = manager.getSessionPlugin()) != null)
					{
						sessionPlugin.onSessionLogin(getSessionId(), this);
					}
				}
				break;
			}
			// The first payload character picks the action and the rest is its argument. Most
			// cases return directly; '4', '5' and 'B' break out instead, and an unknown character
			// is ignored.
			case 0x8e:// client control
			{
				switch (payload.charAt(0))
				{
				case '0':
				{
					int tab;
					if ((tab = payload.indexOf("\t", 1)) <= 0)
					{
						LOG.warning("Invalid client command:" + payload);
						return;
					}
					try
					{
						// Payload after '0' is "width\theight", for example "01280\t720"
						// reconnects at 1280x720. Unparsable numbers are silently ignored.
						reconnectClient(NumberUtil.parseInt(payload.substring(1, tab)), NumberUtil.parseInt(payload.substring(tab + 1)));
					}
					catch (NumberFormatException e)
					{
					}
					return;
				}
				case '1':
					setJoinMode(NumberUtil.parseInt(payload.substring(1)));
					return;
				case '2':
					requestControl();
					return;
				case '3':
					refuseControl(NumberUtil.parseInt(payload.substring(1)));
					return;
				case '4':
					if (getClient() != null)
					{
						getClient().giveControl(NumberUtil.parseInt(payload.substring(1)), true);
					}
					break;
				case '5':
					if (getClient() != null)
					{
						getClient().syncKeyboard(NumberUtil.parseInt(payload.substring(1)), numericId);
					}
					break;
				case '6':
					processNotify(payload.substring(1));
					return;
				case '7':
					processThumbnail(payload.substring(1));
					return;
				case '8':
				{
					// Blocks are keyed by the Java hash of their Base64 text and decoded only
					// once; a later block with the same hash is not stored again.
					final String data = payload.substring(1);
					final int hash = data.hashCode();
					if (!DataCache.contains(hash))
					{
						DataCache.put(Integer.valueOf(hash), Base64.decode(data));
					}
					return;
				}
				case '9':
				{
					// Payload after '9' is "save\ttimeout\tid". Saving is refused when the gateway
					// timeout is zero or less. The timeout is clamped, so with a maximum of 600 a
					// request of 0 or 900 becomes 600. An id under two characters becomes the
					// config hash that the handshake's pool lookup uses.
					ids = payload.substring(1).split("\t");
					SessionSaveInfo info = new SessionSaveInfo();
					info.save = "1".equals(ids[0]);
					info.timeout = NumberUtil.parseInt(ids[1]);
					info.id = ids[2];
					final int savedSessionTimeout = Config.getInstance().getSavedSessionTimeout();
					if (info.save)
					{
						if (savedSessionTimeout <= 0)
						{
							info.save = false;
						}
						if (info.timeout <= 0 || info.timeout > savedSessionTimeout)
						{
							info.timeout = savedSessionTimeout;
						}
						if (info.id.length() < 2)
						{
							info.id = String.valueOf(config.getHashCode());
						}
					}
					setSaveSession(info);
					return;
				}
				case 'A':
					processAllowJoin(payload.substring(1));
					return;
				case 'B':
					processSessionCtrl(payload.substring(1));
					break;
				default:
					break;
				}
				break;
			}
			case 0x90:
				if (readOnly)
					return;
				sendTouchContacts(payload, runner);
				break;
			// Frame acknowledgements come only from the first session and need a connected runner
			// with an RDP client.
			case 0x91:
				if (!isFirstSession())
					return;
				final int frameId = NumberUtil.parseInt(payload);
				if (!runner.connected || runner.rdpClient == null)
					return;

				try
				{
					runner.rdpClient.sendFrameAcknowledge(frameId);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;

			default:

				LOG.warning("Unknown command:" + message);
				break;

			}
		}
		catch (Throwable e)
		{
			LOG.log(Level.SEVERE, "Invalid input:" + message, e);
		}
	}

	/**
	 * Payload is "count\tid;flags;x;y\t…", for example "1\t5;0;100;200" sends one contact. The
	 * count must be positive and no larger than the payload length, which bounds the array size.
	 * If fewer contact fields than the count arrive, nothing is sent.
	 */
	private static void sendTouchContacts(String payload, RdpRunner client)
	{
		SimpleTokenizer st = new SimpleTokenizer(payload, '\t');
		String mc = st.next();
		int count;
		try
		{
			count = NumberUtil.parseInt(mc);
		}
		catch (NumberFormatException e)
		{
			LOG.log(Level.SEVERE, e.getMessage() + " input:" + payload, e);
			return;
		}
		// every contact takes its own field of the payload
		if (count <= 0 || count > payload.length())
			return;

		TouchContact[] contacts = new TouchContact[count];
		TouchContact contact;

		String rcstr;

		SimpleTokenizer stc = new SimpleTokenizer();
		for (int i = 0; i < count; i++)
		{
			rcstr = st.next();
			if (rcstr == null)
				return;
			stc.reset(rcstr, ';');
			contact = new TouchContact();
			contact.id = NumberUtil.parseInt(stc.next());
			contact.flags = NumberUtil.parseInt(stc.next());
			contact.x = NumberUtil.parseInt(stc.next());
			contact.y = NumberUtil.parseInt(stc.next());
			contacts[i] = contact;
		}

		client.sendTouchEvent(contacts);
	}
	
	@Override
	public void onBinaryReceived(byte[] data) throws Exception
	{
		handleBinaryCommand(client, data);
	}

	/**
	 * Byte 0 is the type, bytes 1 to 4 are the little-endian channel id and the rest is the
	 * payload. A message with no payload is ignored, and crypto failures surface as IOException.
	 */
	private void handleDynamicChannelData(byte[] data) throws IOException
	{
		if (dvcChannel != null)
		{
			final int channel = DataUtil.getLittleEndian32(data, 1);
			final int offset = data.length - 5;
			if (offset > 0)
			{
				final byte[] buffer = new byte[offset];
				System.arraycopy(data, 5, buffer, 0, buffer.length);
				DataView pdu = new DataView(buffer);
				pdu.markEnd(buffer.length);
				try
				{
					dvcChannel.sendFragmented(pdu, channel);
				}
				catch (CryptoException e)
				{
					throw new IOException(e);
				}

			}
		}
		else
		{
			LOG.severe("Dynamic Channel not inited");
		}
	}
	
	/**
	 * The first byte selects the handler. For gateway and static-channel frames, bytes 1 to 8 hold
	 * a CP1252 channel name padded with spaces and the payload starts at byte 9.
	 */
	protected final void handleBinaryCommand(RdpRunner runner, byte[] data) throws IOException
	{

		final AbstractGatewayChannel channel;

		final int type = data[0] & 0xff;
		byte[] channelBinName;
		switch (type)
		{

		case 0x1d:// Process History
			runner.processHistory(data);
			break;
		// Frames are dropped when no gateway channel registry exists; an unknown name is logged
		// and ignored.
		case 0x1c: // gateway channel
			if (gatewayChannel != null)
			{
				String name = new String(data, 1, 8, "CP1252").trim();
				channel = gatewayChannel.findChannel(name);
				if (channel == null)
				{
					LOG.severe("Gateway channel with name " + name + " not found");
					return;
				}
				channelBinName = new byte[data.length - 9];
				System.arraycopy(data, 9, channelBinName, 0, channelBinName.length);
				DataView pdu = new DataView(channelBinName);
				pdu.markEnd(channelBinName.length);
				channel.process(pdu);
			}
			break;
		case 0x3a:
			runner.processChannelData(data, getNumericId());
			break;
		case 0x8f:

			final String channelName;
			if (channelMap != null)
			{
				channelName = new String(data, 1, 8, "CP1252").trim();
				channelBinName = new byte[data.length - 9];
				System.arraycopy(data, 9, channelBinName, 0, channelBinName.length);
				final DataView pdu = new DataView(channelBinName);
				pdu.markEnd(channelBinName.length);
				try
				{
					boolean sent = false;
					AbstractChannel ch = null;
					if (channelName == null)
					{
						if (channelMap.channelsByName.size() == 1)
						{
							ch = channelMap.channelsByName.values().iterator().next();
						}
					}
					else
					{
						// The name is looked up exactly after trimming; a message for an unknown
						// channel is logged as not sent.
						ch = channelMap.channelsByName.get(channelName);
					}
					if (ch != null)
					{
						ch.sendData(pdu);
						sent = true;

					}

					if (!sent)
						LOG.severe("Can not send message to channel:" + channelName);
				}
				catch (CryptoException e)
				{
					LOG.log(Level.SEVERE, e.getMessage());
				}
			}
			break;
		case 0x40:// DVC
			handleDynamicChannelData(data);
			break;
		case 0x41:
			RdpRunner.doNothing();
			break;
		case 0x92:
			processClientControl(data, 1);
			break;
		case 0x8e:
			// Sub-command 0x38 carries a 4-byte little-endian id at offset 2 and the data from
			// offset 6. It is stored only if the id is not cached yet.
			switch (data[1] & 0xff)
			{
			case 0x38:
				final int id = DataUtil.getLittleEndian32(data, 2);
				if (!DataCache.contains(id))
				{
					final byte[] buffer = new byte[data.length - 6];
					System.arraycopy(data, 6, buffer, 0, buffer.length);
					DataCache.put(id, buffer);
				}

				break;
			default:
				LOG.warning("invalid binary command:" + (data[1] & 0xff));
				break;
			}
			break;
		default:
			LOG.warning("invalid binary type:" + type);
			break;
		}
	}
	
	/**
	 * Returns null when no runner exists; otherwise the runner performs the cut or copy.
	 */
	@Override
	public ClipboardData getCopyToText(String action, int uid)
	{
		final RdpRunner client = getClient();
		if (client == null)
			return null;

		return client.sendCutCopy(action, uid);
	}

	protected RdpRunner getClient()
	{
		return client;
	}
	
	/**
	 * The PDF name replaces the extension, so "job1.ps" becomes "job1.pdf"; fileName must contain
	 * a dot for the substring to work. A new merger thread, writing to a random file in the
	 * disposable directory, starts when none exists or the last one has ended.
	 */
	@Override
	public final void filePrintStart(String fileName, int format)
	{
		final int lastDotPos = fileName.lastIndexOf('.');
		String pdfFile = fileName.substring(0, lastDotPos) + ".pdf";
		if (LOG.isLoggable(Level.FINE))
		{
			LOG.fine("fileOpened, fileName:" + fileName + " format:" + format);
		}
		if (pdfMerger == null || !pdfMerger.isAlive())
		{
			File targetFile = new File(Config.getInstance().getWWWDisposable(), UUID.randomUUID().toString() + ".pdf");
			pdfMerger = new PdfMergeThread(targetFile.getAbsolutePath(),this);
			pdfMerger.start();
			if (LOG.isLoggable(Level.FINE))
			{
				LOG.fine("Start PDF Merger");
			}

		}
		pdfMerger.addJob(new PdfJob(pdfFile));
	}

	/**
	 * Matches the job registered by filePrintStart. Format 1 marks the job ready at once and wakes
	 * the merger. Any other format starts a PrintJobThread with this handler as listener, and that
	 * thread reports back through record or recordFailure. pdfMerger must already exist from
	 * filePrintStart.
	 */
	@Override
	public final void fileCreated(String fileName, String pName, String pDriver, int format)
	{
		final int lastDotPos = fileName.lastIndexOf('.');
		String pdfFile = fileName.substring(0, lastDotPos) + ".pdf";

		final PdfJob job = pdfMerger.findJob(pdfFile);

		if (LOG.isLoggable(Level.FINE))
		{
			LOG.fine("fileClosed, fileName:" + fileName + " format:" + format);
		}

		if (job == null)
		{
			LOG.warning("Closing a file which is never opened:" + fileName);
			return;
		}

		// printer
		pdfMerger.driver = pDriver;
		pdfMerger.printer = pName;
		if (format == 1)
		{
			job.ready = true;

			if (pdfMerger != null)
			{
				pdfMerger.signal();
			}

			if (LOG.isLoggable(Level.FINE))
			{
				LOG.fine("job is ready:" + fileName);
			}

		}
		else
		{
			PrintJobThread printJob = new PrintJobThread(fileName, pName, pDriver, format, this);
			printJob.start();
		}
	}
	
	/**
	 * Marks the converted job ready and wakes the merger; an unknown PDF name is only logged.
	 */
	@Override
	public final void record(String filePath, String pName, String pDriver, String pdfFile)
	{
		if (LOG.isLoggable(Level.FINE))
		{
			LOG.fine("printSucceeded() link=" + filePath + ", pName=" + pName + ", pDriver=" + pDriver + ", pdfFile=" + pdfFile);
		}
		final PdfJob job;
		if ((job = pdfMerger.findJob(pdfFile)) != null)
		{
			job.ready = true;
			if (LOG.isLoggable(Level.FINE))
			{
				LOG.fine("job is ready:" + pdfFile);
			}
			pdfMerger.signal();
		}
		else
		{
			LOG.severe("Failed to get printing job:" + pdfFile);
		}
	}

	/**
	 * A failed conversion tells the client, cancels the whole merge and clears pdfMerger, so any
	 * other pending jobs in it are dropped.
	 */
	@Override
	public final void recordFailure(String pName, String pDriver, String pdfFile, String errMsg)
	{
		if (LOG.isLoggable(Level.FINE))
		{
			LOG.fine("printFailed() pName=" + pName + ", pDriver=" + pDriver + ", pdfFile=" + pdfFile + ", reason=" + errMsg);
		}

		LOG.severe("Failed to generate pdf: " + pdfFile + ". Reason: " + errMsg);
		try
		{
			showMessage(new Message(2, Information.ERROR_PDF_GENERATE, null));
		}
		catch (IOException e)
		{
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		pdfMerger.cancel();
		pdfMerger = null;
	}

	@Override
	public final void onError(String filePath)
	{
		try
		{
			showMessage(new Message(2, Information.ERROR_PDF_GENERATE, null));
		}
		catch (IOException e)
		{
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		LOG.severe("Merge PDF failed, " + filePath);

		pdfMerger.cancel();
		pdfMerger = null;
	}
	
	/**
	 * The client receives "36<link>\t<printer>\t<driver>", for example
	 * "36/.disposable/abc.pdf\tP1\tD1". A missing file, or one shorter than 9 bytes, is logged and
	 * no message is sent. A failure to attach the print action is logged, but the link is still
	 * sent. The merger is cancelled on every path.
	 */
	@Override
	public final void onSuccess(String pdfFile)
	{
		if (LOG.isLoggable(Level.FINE))
		{
			LOG.fine("mergeFinished, pdfFile:" + pdfFile);
		}
		try
		{
			final String pName = pdfMerger.printer;
			final String pDriver = pdfMerger.driver;
			StringBuilder sb = new StringBuilder();
			sb.append("/.disposable/").append((new File(pdfFile).getName()));
			String link = sb.toString();
			File file = new File(pdfFile);
			long fileLength = file.length();
			if (LOG.isLoggable(Level.FINE))
			{
				LOG.fine("Add PrintAction to PDF:" + pdfFile + " exists:" + file.exists() + " length:" + fileLength);
			}
			if (!file.exists() || fileLength < 9)
			{
				throw new IOException("Corrupted PDF file:" + pdfFile);
			}
			else
			{
				try
				{
					PdfPrintAction.attach(file);
				}
				catch (Throwable e)
				{
					LOG.log(Level.SEVERE, "Failed to add Print Action to PDF", e);
				}
			}

			sb = new StringBuilder();
			sb.append("36").append(link).append("\t");
			sb.append(pName).append("\t").append(pDriver);

			dataProcessor.send(sb.toString());

		}
		catch (IOException e)
		{
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		pdfMerger.cancel();
		pdfMerger = null;
	}
	
	/**
	 * For a saved session, the runner keeps its connection: it is detached from the output, given
	 * a CacheProcessor and pushed to the pool under the save id and timeout before the local
	 * processor and output close. Otherwise the superclass ends the session. Both paths then clear
	 * the channel map and record the final usage.
	 */
	@Override
	public synchronized void exit()
	{
		if(exited)
			return;
		exited = true;
		if(pdfMerger!=null)
		{
			pdfMerger.cancel();
		}
		final SessionSaveInfo saveSession;
		if ((saveSession = getSaveSession()) != null && saveSession.save)
		{
			client.setClientInterface(null);
			CacheProcessor cacheProcessor = new CacheProcessor(null, false, config);
			client.setDataProcessor(cacheProcessor);
			RunnerPool.getInstance().push(saveSession.id, client, saveSession.timeout, 0);
			if (dataProcessor != null)
			{
				dataProcessor.close();
				dataProcessor = null;
			}
			out.close(null, null);
		}
		else
		{
			super.exit();
			
		}
		if(channelMap!=null)
		{
			channelMap.channelsByName.clear();
		}
		// This closes the usage entry that execute opened with true.
		if(connectTo!=null && config!=null)
			updateUsageInfo(config.userEmailAddress, connectTo.id, config.releaseDelay,false);
	}

	/**
	 * Resolves the name under the runner's drive directory. It returns null when there is no drive
	 * directory or when the path falls outside that directory.
	 */
	@Override
	public File getFile(String name)
	{
		File parent;
		if ((parent = getClient().driveDirectory) == null)
			return null;
		File file = new File(parent, name);
		if (!FileTool.isSubDirectory(parent, file))
			return null;
		return file;
	}

	/**
	 * Builds the session as a JSON object. String fields go through JSON.escape, missing config or
	 * session values become empty strings or 0, and startTime appears both as readable text and as
	 * milliseconds.
	 */
	@Override
	public String toJson()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("{\"id\":\"");
		builder.append(getSessionId());

		final String server;
		if (config != null && config.server != null)
		{
			server = config.server;
		}
		else
		{
			server = "";
		}

		builder.append("\",\"server\":\"");
		builder.append(JSON.escape(server));

		
		builder.append("\",\"vmid\":\"");
		builder.append(config==null||config.vmid==null?"":JSON.escape(config.vmid));
		
		builder.append("\",\"clientIp\":\"");
		builder.append(userIp);

		builder.append("\",\"clientAgent\":\"");
		builder.append(JSON.escape(userAgent));

		builder.append("\",\"thumbnail\":\"");
		builder.append(JSON.escape(getThumbnail()));

		builder.append("\",\"startTime\":\"");
		builder.append((new Date(startTime)).toString());

		builder.append("\",\"numericId\":");
		builder.append(getNumericId());
		final String user;
		final String domain;
		final int logId;

		final SessionInfo session = (config == null) ? null : config.session;
		user = (session == null) ? "" : JSON.escape(session.userName);
		domain = (session == null) ? "" : JSON.escape(session.domain);
		logId = (session == null) ? 0 : session.logId;

		builder.append(",\"user\":\"");
		builder.append(user);
		builder.append("\",\"domain\":\"");
		builder.append(domain);
		builder.append("\",\"rdpId\":");
		builder.append(logId);
		
		// Additional information
		builder.append(",\"startTime2\":");
		builder.append(startTime);
		builder.append(",\"port\":");
		builder.append(config == null ? 0 : config.port);

		String extra;
		// A subclass adds fields by returning them from getExtraJson. They are appended after a
		// comma, so the text must be complete "key":value pairs.
		if ((extra = getExtraJson()) != null && extra.length() > 0)
		{
			builder.append(',').append(extra);
		}
		builder.append("}");
		return builder.toString();
	}
	
	/**
	 * Produces a fixed-order JSON array: id, server, ip, agent, start time, numeric id, user,
	 * domain, parent id, "RDP", symlink id, thumbnail, port. Table consumers rely on this column
	 * order.
	 */
	@Override
	public String toJsonTableRow()
	{
		StringBuilder builder = new StringBuilder();

		builder.append("[\"");
		builder.append(getSessionId());

		final String server;
		if (config != null && config.server != null)
		{
			server = config.server;
		}
		else
		{
			server = "";
		}

		builder.append("\",\"");
		builder.append(JSON.escape(server));
		builder.append("\",\"");
		builder.append(userIp);
		builder.append("\",\"");
		builder.append(JSON.escape(userAgent));
		builder.append("\",\"");
		builder.append((new Date(startTime)).toString());
		builder.append("\",");
		builder.append(getNumericId());
		final String user;
		final String domain;

		final SessionInfo session = (config == null) ? null : config.session;
		user = (session == null) ? "" : JSON.escape(session.userName);
		domain = (session == null) ? "" : JSON.escape(session.domain);

		builder.append(",\"").append(user).append("\",\"");
		builder.append(domain).append("\",\"");
		final SessionInformation parent = getParent();
		String parentId = (parent == null) ? "" : parent.getSessionId();
		builder.append(parentId).append("\",\"");
		builder.append("RDP").append("\",\"");
		String symlinkId;
		if ((symlinkId = properties.get("symlink")) == null)
			symlinkId = "";
		builder.append(JSON.escape(symlinkId)).append("\",\"");
		builder.append(JSON.escape(getThumbnail()));
		builder.append("\",").append(config == null ? 0 : config.port);
		builder.append("]");
		return builder.toString();
	}

	
	/**
	 * Hook for subclasses; null or an empty string adds nothing to toJson.
	 */
	protected String getExtraJson()
	{
		return null;
	}

	/**
	 * Returns a clone of the logged-in user, or a new User holding only ip and agent. The password
	 * and cookie are cleared on the returned copy.
	 */
	@Override
	public User getUser()
	{
		User copy = null;
		if (usr != null)
		{
			try
			{
				copy = (User) usr.clone();
			}
			catch (CloneNotSupportedException e)
			{
				LOG.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		if (copy == null)
		{
			copy = new User();
			copy.ip = userIp;
			copy.agent = userAgent;
		}
		copy.password = null;
		copy.cookie = null;
		return copy;
	}

	public final RdpConfig getRdpConfig()
	{
		return config;
	}
	
	@Override
	public String getRecordingFile()
	{
		if (dataProcessor == null)
		{
			LOG.warning("Can not get recording file: DataProcessor is not initiated");
			return null;
		}
		return dataProcessor.getRecordingFile();
	}

	@Override
	public int getSessioinType()
	{
		return 0;
	}

	@Override
	public String getProtocol()
	{
		return "RDP";
	}
	
	/**
	 * Connects the assistance channel to this handler. Control start and stop become giveControl
	 * and takeBackControl, and assistance data goes to the chat channel. The chat channel is read
	 * when each call happens, not when this object is built.
	 */
	final class AssistanceControlCallback implements SessionListener
	{
		private RdpSessionHandler session;

		AssistanceControlCallback()
		{
			this.session = RdpSessionHandler.this;
		}

		@Override
		public final void start()
		{
			try
			{
				session.giveControl();
			}
			catch (IOException e)
			{
				LOG.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		@Override
		public final void stop()
		{
			try
			{
				session.takeBackControl();
			}
			catch (IOException e)
			{
				LOG.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		@Override
		public final void onData(DataView data)
		{
			try
			{
				session.chatChannel.sendData(data);
			}
			catch (IOException e)
			{
				LOG.log(Level.SEVERE, e.getMessage(), e);
			}
		}

	}

	/**
	 * In assistance mode, an initialized encomsp channel gets a 10-byte PDU that names the current
	 * control owner, and crypto errors there are ignored. Otherwise a REMOTECTRLSTART command goes
	 * to the command channel, with crypto errors wrapped in IOException. Other sessions use the
	 * superclass.
	 */
	@Override
	public void requestControl() throws IOException
	{
		if (config.assistance != null)
		{
			final AssistanceChannel channel = client.assistanceChannel;
			if (channel.encomspChannel.initialized)
			{
				try
				{
					int id = channel.encomspChannel.controlOwnerId;
					DataView data = new DataView(10);
					data.setLittleEndian16(9);
					data.setLittleEndian16(10);
					data.setLittleEndian16(3);
					data.setLittleEndian32(id);
					data.markEnd();
					channel.encomspChannel.sendData(data);
				}
				catch (CryptoException e)
				{
					// consume exception
				}
			}
			else
			{
				try
				{
					channel.rcCommandChannel.sendCommand(new ControlCommand("REMOTECTRLSTART"));
				}
				catch (CryptoException e)
				{
					throw new IOException(e);
				}
			}
			return;
		}
		super.requestControl();
	}

	@Override
	public DataProcessor getDataProcessor()
	{
		return dataProcessor;
	}

	/**
	 * Does nothing until the handshake creates the data processor. A size below 1 takes the
	 * gateway's maximum recording file size.
	 */
	@Override
	public void startRecording(String recordName, int recordFlag, long locaSize)
	{
		if (dataProcessor != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put("name", recordName);
			props.put("width", String.valueOf(config.width));
			props.put("height", String.valueOf(config.height));
			props.put("color", String.valueOf(config.server_bpp));
			props.put("host", config.hostname);
			props.put("namesuffix", ".rdpv");
			props.put("filetag", "RDPV");
			props.put("session", sessionInfo2Json(this, false));
			long maxFileSize;
			if (locaSize < 1)
			{
				maxFileSize = Config.getInstance().getRecFileSize();
			}
			else
			{
				maxFileSize = locaSize;
			}

			dataProcessor.startSessionRecording(props, recordFlag, maxFileSize, this);
		}
	}

	/**
	 * Resolves the target connection, logs the session start and opens usage tracking for it.
	 * Without a server list or a matching connection, connectTo stays null and exit records no
	 * usage.
	 */
	@Override
	public final void execute()
	{
		final ServerListInterface serverList = UserDataManager.getServerList();
		connectTo = serverList == null ? null : serverList.getConnectionByIdOrServer(config.server);
		
		if (connectTo != null)
		{
			if (LOG.isLoggable(Level.INFO))
			{
				LOG.info("Session:" + getSessionId() + " id:"+numericId+" server:" + connectTo.server + " port:" + config.port + " user:" + config.username + " domain:" + config.domain + " vmid:"+config.vmid+" from:" + userIp);
			}
			updateUsageInfo(config.userEmailAddress, connectTo.id, config.releaseDelay,true);
		}
	}

	@Override
	public boolean getFileStream(OutputStream out, String name)
	{
		return false;
	}

	@Override
	public long getFileSize(String fileName)
	{
		return getFile(fileName).length();
	}

	@Override
	public Runner getRunner()
	{
		return getClient();
	}

	@Override
	public SessionConfig getConfig()
	{
		return config;
	}

	/**
	 * A gateway channel named C_H_A_T. It passes browser chat data to the remote-assistance data
	 * channel and drops it when no runner or assistance channel exists. Errors are logged or
	 * ignored, never thrown.
	 */
	final class ChatChannel extends AbstractGatewayChannel
	{
		private RdpSessionHandler session;

		public ChatChannel()
		{
			this.session = RdpSessionHandler.this;
		}

		@Override
		public final void open()
		{
		}

		@Override
		public final void close()
		{
		}

		@Override
		public final String getName()
		{
			return "C_H_A_T";
		}

		@Override
		public final int getFlags()
		{
			return 0;
		}

		@Override
		public final void process(DataView data)
		{
			if (session.client == null || session.client.assistanceChannel == null)
				return;
			try
			{
				AssistanceChannel channel = session.client.assistanceChannel;
				final DataView view = data;
				try
				{
					channel.rcDataChannel.sendReply(view);
				}
				catch (CryptoException e)
				{
					AssistanceChannel.log.log(Level.SEVERE, e.getMessage(), e);
				}
			}
			catch (IOException e)
			{

			}
		}
	}
}
