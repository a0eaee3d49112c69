/*
 * Bridges a browser websocket session to a VNC (RFB) server. processHandShake runs once per
 * session: it checks the gateway config and license, lets a handshake plugin rewrite the
 * parameters, builds vncConfig, resolves symlinks and the server list, sends feature flags and
 * session info, then creates the shared RangeBroadcastDataProcessor and starts a VncRunner. Later
 * text and binary frames are routed by handleTextCommand and handleBinaryInput to the runner, the
 * data processor or the join, control and notify helpers. vncConfig, dataProcessor and vncRunner
 * stay null until the handshake reaches them, so most other methods assume it has finished.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.VncOption;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StringUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.AccessException;
import com.privitra.websocket.vnc.VncConfig;
import com.privitra.websocket.vnc.VncParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VncSessionHandler extends AbstractSessionHandler {
	private static final Logger logger = Logger.getLogger(VncSessionHandler.class.getName());

	/**
	 * Assigned only at the end of processHandShake; handleTextCommand returns early while it is
	 * still null.
	 */
	private VncRunner vncRunner;

	/**
	 * Shared with vncRunner and holds a back reference to this handler through its sessionInfo
	 * field.
	 */
	protected RangeBroadcastDataProcessor dataProcessor;

	/**
	 * Guarded by the synchronized exit so that super.exit runs at most once, even when a
	 * disconnect command and an agent mismatch both call exit.
	 */
	private boolean exited = false;

	/**
	 * Reads vncConfig, so it must run after processHandShake has built it. Clearing a license bit
	 * also switches the matching config feature off, whatever the client asked for. If flags end
	 * without 0x8000 it throws after those config edits but before anything is sent.
	 */
	protected final void sendFeatureFlags(License lc) throws IOException, ClientException {
		int flags = lc.arg2;

		if (flags == 0) {
			// A license value of zero falls back to this fixed default word.
			flags = 16646015;
		}
		
		if ((flags & 2) == 0) {
			vncConfig.mapClipboard = false;
		}

		Config conf = Config.getInstance();
		if ((flags & 0x40) == 0) {
			vncConfig.sessionRecord = 0;
		}
		
		if ((flags & 0x100) == 0) {
			vncConfig.shadowing = false;
		}

		// XOR inside a bit test acts as a clear: for example flags 0x8040, sessionRecord 1 and
		// getRecWarning false give 0x8000 on the wire.
		if ((flags & 0x40) != 0 && (vncConfig.sessionRecord == 0 || !conf.getRecWarning())) {
			flags ^= 0x40;
		}

		if (Config.getInstance().getSavedSessionTimeout() <= 0 && (flags & 0x400) != 0) {
			// stored session is disabled
			flags ^= 0x400;
		}

		if ((flags & 0x8000) == 0) {
			logger.severe("VNC feature is not supported by the license");
			throw new ClientException("VNC is not supported.");
		}

		// Sent as "3B" plus the Base64 of four little-endian bytes; 0x8000 becomes the bytes 00 80
		// 00 00.
		byte[] buffer = new byte[4];
		DataUtil.setLittleEndian32(buffer, 0, flags);
		out.send(new StringBuilder().append("3B").append(Base64.encode(buffer, 0, buffer.length)).toString());
	}

	protected VncConfig vncConfig;

	@Override
	public void processHandShake(String path, Map<String, String> parameters) throws Exception {
		Config conf = Config.getInstance();

		if (!conf.isVNC()) {
			logger.warning("VNC is disabled");

			throw new ClientException("VNC is disabled by Administrator");
		}

		// check license
		License lc = checkLicense();
		// A null license ends the handshake quietly, with no runner started and the fields still
		// null.
		if (lc == null) return;

		// Drops a client-supplied sessionRecord before VncParameter reads it, unless the config
		// allows that parameter.
		if (parameters.get("sessionRecord") != null && !conf.hasSessionRecordParam()) {
			parameters.remove("sessionRecord");
		}

		// Added before the plugin call so the handshake plugin can see the session identifiers.
		parameters.put("_PARAM_SESSION_ID", getSessionId());
		parameters.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));

		ManagerInterface manager = conf.getPluginManager();
		// Captured before the plugin can rewrite the map; compared at the end to decide whether
		// the runner uses config credentials.
		String oldPassword = parameters.get("pwd");
		boolean oldShare = isTrue(parameters.get("share"));

		if (manager != null) {
			HandshakeInterface handshakeManager = manager.getHandshakePlugin();
			if (handshakeManager != null) {
				// The plugin may return a different map, and every later read uses that map.
				parameters = handshakeManager.onHandshake(parameters);
			}
		}

		vncConfig = new VncConfig();
		VncParameter.toConfig(parameters, vncConfig, conf);

		String symlink = parameters.get("symlink");
		if (symlink == null && conf.isSymlinkOnly()) {
			throw new ClientException("Symlink connectin only");
		}

		if (symlink != null) {
			SymLink link = UserDataManager.getSymLinkList().getSymLink(symlink);
			int err = 0;
			// err stays 0 when the link exists, is valid, and either has no password or its
			// password matches pwd.
			if (link == null || !link.isValid()) {
				err = Information.ERROR_INVALID_SYMLINK;
			} else if (link.getPassword() != null && !link.getPassword().equals(parameters.get("pwd"))) {
				err = Information.ERROR_WRONG_SYMLINK_PWD;
			}

			if (err > 0) {
				showMessage(new Message(2, err, null));
				throw new Exception("code:" + err);
			}
			// The link's resource id replaces the requested server, so the server list check below
			// tests the resolved target.
			vncConfig.server = link.getResourceId();
		}

		// check if remote server is blocked
		Connection connection = null;
		ServerListInterface serverList = UserDataManager.getServerList();
		if (serverList != null) {
			// A denied server gets an error message, the output is closed, and the handshake
			// aborts.
			if (!serverList.isAllowed(vncConfig.server)) {
				logger.warning("Access to " + vncConfig.server + " is not blocked. @" + getSessionId());
				showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
				out.close(1, null);
				throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
			}
			// A matching connection may replace the server address, and its VNC options are
			// written into vncConfig.
			connection = serverList.getConnectionByIdOrServer(vncConfig.server);
			if (connection != null) {
				if (connection.server != null) {
					vncConfig.server = connection.server;
				}
				VncOption vnc = connection.vnc;
				if (vnc != null) {
					StringUtil.equals(vnc.password, vncConfig.pwd, true);
					vnc.assignConfig(vncConfig);
				}
			}
		}
		this.connectTo = connection;

		// Flags go out before session info; a license without VNC support aborts here, after the
		// server checks.
		sendFeatureFlags(lc);

		sendSessionInfo(false);

		// Throws only when the client did not send a true binary parameter and the output cannot
		// carry binary frames.
		boolean b = !isTrue(parameters.get("binary"));
		if (b && out.supportBinary()) {
			b = false;
		}

		if (b) {
			throw new ClientException("WebSocekt doesn't support binary data, please update your browser or use another one.");
		}

		dataProcessor = new RangeBroadcastDataProcessor(out, b);
		dataProcessor.sessionInfo = this;

		// True when the plugin or connection options changed the password or the share flag;
		// handleBinaryInput then restarts the runner on type 32 instead of broadcasting.
		boolean passwordChanged = !StringUtil.equals(oldPassword, vncConfig.pwd, true);
		boolean restart = passwordChanged || oldShare != vncConfig.share;

		vncRunner = new VncRunner(dataProcessor, out, vncConfig);
		vncRunner.useConfigCredentials = restart;
		vncRunner.start();
	}

	@Override
	public void onText(String data) throws Exception {
		// cmd encoded to hex string
		handleTextCommand(vncRunner, data);
	}

	@Override
	public void onBinaryReceived(byte[] data) throws Exception {
		// Passes vncRunner straight on, so frames that arrive before the handshake finishes reach
		// handleBinaryInput with a null runner.
		handleBinaryInput(vncRunner, data);
	}

	/**
	 * The first byte selects the message type, and the payload starts at offset 1.
	 */
	protected final void handleBinaryInput(VncRunner vncRunner, byte[] data) throws IOException {
		int type = data[0] & 0xff;

		switch (type) {
			case 32: {
				if (vncRunner.socketLayer != null) {
					// With config credentials the runner restarts; otherwise every byte after the
					// type byte is broadcast through the data processor.
					if (vncRunner.useConfigCredentials) {
						vncRunner.restart();
					} else {
						((RangeBroadcastDataProcessor) vncRunner.getDataProcessor()).broadcast(data, 1, data.length - 1);
					}
				}
				break;
			}
			case 33: {
				vncRunner.handleMsLogon(data);
				break;
			}
			case CLIENT_FORWARD: {
				// Sub-type 5 is a pointer event: byte 2 is the button mask, bytes 3–6 hold
				// big-endian x and y.
				if (data[1] == 5) {
					// data[2] == 0 means a plain mouse move
					boolean mouseMove = data[2] == 0;
					// Plain moves are dropped when noMouseMove is set, and button events are
					// dropped in read-only mode.
					if (mouseMove) {
						if (noMouseMove) {
							break;
						}
					} else if (readOnly) {
						break;
					}

					vncRunner.onData(data, 1);
					int mouseX = DataUtil.getBigEndian16(data, 3);
					int mouseY = DataUtil.getBigEndian16(data, 5);
					// A move gives 2048; a button mask of 1 gives (1<<12)|0x8000, which is 36864.
					int mask = mouseMove ? 2048 : ((data[2] << 12) | 0x8000);
					dataProcessor.processMouseInput(mask, mouseX, mouseY);
					break;
				} else if (!readOnly) {
					vncRunner.onData(data, 1);
				}
				break;
			}
			case CLIENT_CONTROL: {
				processClientControl(data, 1);
				break;
			}
			default: {
				logger.warning("Invalid binary type:" + type);
			}
		}
	}

	/**
	 * The first two characters are a hex command code and the rest is its argument; "85" parses to
	 * 133 with an empty argument and closes the session.
	 */
	protected final void handleTextCommand(VncRunner vncRunner, String data) throws IOException, AccessException {
		if (vncRunner == null) {
			logger.warning("VncRunner is null");
			return;
		}

		if (data == null || data.length() < 2) {
			logger.warning("invalid cmd:" + data);
			return;
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Client input:" + data);
		}

		int cmdCode = NumberUtil.parseHexInt(data.substring(0, 2));

		// Read-only sessions may still send CLIENT_COMMAND, so join and control requests keep
		// working.
		if (vncRunner == null || (readOnly && cmdCode != CLIENT_COMMAND)) {
			return;
		}

		String cmd = data.substring(2);

		switch (cmdCode) {
			case CLIENT_CLIPBOARD: {
				if (vncRunner.connected && vncRunner.socketLayer != null) {
					char firstChar = cmd.charAt(0);
					switch (firstChar) {
						// '3' drops the cached clipboard data, and only while the runner is
						// connected with a socket layer.
						case '3': {
							vncRunner.socketLayer.clipboard.data = null;
							break;
						}
					}
				}
				break;
			}
			case CLIENT_SESSION: {
				onLoggedin();
				break;
			}
			case CLIENT_COMMAND: {
				char firstChar = cmd.charAt(0);
				// The first character of the argument picks the sub-command, and the remaining
				// text is its parameter.
				switch (firstChar) {
					case '1': { // setJoinMode
						setJoinMode(NumberUtil.parseInt(cmd.substring(1)));
						break;
					}
					case '2': { // requestControl
						requestControl();
						break;
					}
					case '3': { // refuseControl
						refuseControl(NumberUtil.parseInt(cmd.substring(1)));
						break;
					}
					case '4': { // give control
						if (this.vncRunner != null) {
							this.vncRunner.giveControl(NumberUtil.parseInt(cmd.substring(1)), true);
						}
						break;
					}
					case '6': { // send notify
						processNotify(cmd.substring(1));
						break;
					}
					case '7': { // thumbnail
						processThumbnail(cmd.substring(1));
						break;
					}
					case '8': { // rfb cmd
						vncRunner.broadcastToShadows(cmd.substring(1));
						break;
					}
					case 'A': { // allow join
						processAllowJoin(cmd.substring(1));
						break;
					}
				}
				break;
			}
			case 133: {
				onClientDisconnected();

				// close the session
				exit();
				break;
			}
			case CLIENT_AGENT: {
				// The first agent string is stored; any later different one ends the session.
				if (userAgent == null) {
					userAgent = cmd;
					logger.info("Session agent:" + getSessionId() + " user agent:" + cmd);
				} else if (!userAgent.equals(cmd)) {
					logger.severe("Session terminated:" + getSessionId() + ", unmatched user agents, expected:" + userAgent + " actual:" + cmd + ", client connection is terminated");

					// close the session:
					exit();
				}
				break;
			}
		}
	}

	@Override
	public void processNotify(final String cmd) throws IOException {
		int pos = cmd.indexOf("\t");
		if (pos == -1) {
			// no targets: send to all other joined sessions
			List<SessionInformation> sessions = getJoinedSessionsWithParent();
			sessions.remove(this);

			for (int i = 0, size = sessions.size(); i < size; ++i) {
				SessionInformation p = sessions.get(i);
				p.showMessage(cmd);
			}

			return;
		} else if (pos == 0) {
			return;
		}

		String targets = cmd.substring(pos + 1);
		String[] peerList = targets.split(";");
		String msg = cmd.substring(0, pos);
		sendNotify(msg, peerList);
	}

	@Override
	public void sendNotify(final String msg, String[] targets) throws IOException {
		if (targets.length == 0) {
			return;
		}

		ClientManager clients = ClientManager.getInstance();
		SessionInformation peer;

		for (int i = 0, size = targets.length; i < size; ++i) {
			String sessionId = targets[i];
			if (sessionId.length() == 0) {
				continue;
			}
			peer = null;
			try {
				int sessionNumId = NumberUtil.parseInt(sessionId);
				peer = clients.getSessionInfo(sessionNumId);
			} catch (NumberFormatException ex) {
				peer = clients.getSessionInfo(sessionId);
			}
			if (peer != null) {
				peer.showMessage(msg);
			}
		}
	}

	@Override
	public synchronized void exit() {
		if (exited) {
			return;
		}
		exited = true;
		super.exit();
	}

	@Override
	public User getUser() {
		User user = new User();
		user.ip = userIp;
		user.agent = userAgent;
		user.password = null;
		user.cookie = null;
		return user;
	}

	@Override
	public String getRecordingFile() {
		if (vncConfig.sessionRecord == 0) {
			return null;
		}

		if (dataProcessor == null) {
			logger.warning("Can not get recording file: DataProcessor is not initiated");
			return null;
		}

		String f = dataProcessor.getRecordingFile();
		if (f == null) {
			f = Recorder.createFile(vncConfig.server, ".vncv").getAbsolutePath();
		}

		return f;
	}

	@Override
	public Runner getRunner() {
		return vncRunner;
	}

	@Override
	public int getSessioinType() {
		return 1;
	}

	@Override
	public String toJson() {
		StringBuilder b = new StringBuilder();
		b.append("{\"id\":\"");
		b.append(getSessionId());
		String server = (vncConfig == null || vncConfig.server == null) ? "" : vncConfig.server;
		b.append('\"');
		b.append(",\"server\":\"");
		b.append(JSON.escape(server));
		b.append('\"');
		b.append(",\"clientIp\":\"");
		b.append(userIp);
		b.append('\"');
		b.append(",\"clientAgent\":\"");
		b.append(JSON.escape(userAgent));
		b.append('\"');
		b.append(",\"startTime\":\"");
		b.append(new Date(startTime).toString());
		b.append('\"');
		b.append(",\"numericId\":");
		b.append(getNumericId());

		String user = "";
		String domain = "";
		int hostId = 0;

		b.append(",\"user\":\"");
		b.append(user);
		b.append('\"');
		b.append(",\"domain\":\"");
		b.append(domain);
		b.append('\"');
		b.append(",\"hostId\":");
		b.append(hostId);
		b.append(",\"startTime2\":");
		b.append(startTime);
		b.append(",\"port\":");
		b.append(vncConfig == null ? 0 : vncConfig.port);

		String s = getExtraJson();
		if (s != null && s.length() > 0) {
			b.append(',');
			b.append(s);
		}
		b.append('}');

		return b.toString();
	}

	@Override
	public String toJsonTableRow() {
		StringBuilder b = new StringBuilder();
		b.append("[\"");
		b.append(getSessionId());
		String server = (vncConfig == null || vncConfig.server == null) ? "" : vncConfig.server;
		b.append("\",");
		b.append('\"');
		b.append(JSON.escape(server));
		b.append('\"');
		b.append(",\"");
		b.append(userIp);
		b.append('\"');
		b.append(",\"");
		b.append(JSON.escape(userAgent));
		b.append('\"');
		b.append(",\"");
		b.append(new Date(startTime).toString());
		b.append('\"');
		b.append(",");
		b.append(getNumericId());

		String user = "";
		String domain = "";

		b.append(",\"");
		b.append(user);
		b.append('\"');
		b.append(",\"");
		b.append(domain);

		SessionInformation parent = getParent();
		String parentId = (parent == null) ? "" : parent.getSessionId();
		b.append("\",\"");
		b.append(parentId);
		b.append('\"');
		b.append(",\"");
		b.append("RFB");
		String symlink = properties.get("symlink");
		if (symlink == null) {
			symlink = "";
		}
		b.append("\",\"");
		b.append(symlink);
		String thumbnail = getThumbnail();

		b.append("\",\"");
		b.append(JSON.escape(thumbnail));
		b.append("\",");
		b.append(vncConfig == null ? 0 : vncConfig.port);
		b.append(']');

		return b.toString();
	}

	/**
	 * A hook for subclasses. A non-empty result is appended after a comma inside the object, so it
	 * must be bare fields such as "\"k\":1".
	 */
	protected String getExtraJson() {
		return null;
	}

	@Override
	public ClipboardData getCopyToText(String action, int uid) {
		return vncRunner.socketLayer.clipboard;
	}

	@Override
	public String getProtocol() {
		return "RFB";
	}

	@Override
	public DataProcessor getDataProcessor() {
		return dataProcessor;
	}

	@Override
	public void startRecording(String filename, int level, long sizeLimit) {
		if (dataProcessor != null) {
			Map<String, String> conf = new HashMap<String, String>();
			conf.put("name", filename);
			conf.put("width", String.valueOf(vncConfig.width));
			conf.put("height", String.valueOf(vncConfig.height));
			conf.put("color", String.valueOf(vncConfig.server_bpp));
			conf.put("namesuffix", ".vncv");
			conf.put("filetag", "VNCV");
			dataProcessor.startSessionRecording(conf, level);
		}
	}

	@Override
	public File getFile(String actualFileName) {
		return null;
	}

	@Override
	public boolean getFileStream(OutputStream out, String logicalFileName) {
		return false;
	}

	@Override
	public long getFileSize(String logicalFileName) {
		return -1L;
	}

	@Override
	public void disableClipboard() {
	}

	@Override
	public SessionConfig getConfig() {
		return vncConfig;
	}

}
