/*
 * Runs one SSH session over a websocket. The handshake checks that SSH is enabled and licensed,
 * builds an SSHConfig from the request properties, resolves a symlink and the server list entry,
 * and sends the license flags and session info. It then either starts the SSH runner or, without a
 * username or key file, prompts for a login. Text messages are a two-hex-digit command followed by
 * a payload; binary messages are forwarded to the runner. The config, data processor and runner
 * are shared by these paths, and the runner stays null until startRunner runs, which is why
 * several handlers check it first.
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
import com.privitra.gateway.connection.SshOption;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.AccessException;
import com.privitra.websocket.ssh.SSHConfig;
import com.privitra.websocket.ssh.SSHDataProcessor;
import com.privitra.websocket.ssh.SSHParameter;
import com.privitra.websocket.ssh.SSHRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SshSessionHandler extends AbstractSessionHandler {

	private final static Logger log = Logger.getLogger(SshSessionHandler.class
			.getName());

	/**
	 * Set only by startRunner: either during the handshake when credentials are present, or after
	 * the password message.
	 */
	private SSHRunner runner;

	/**
	 * Created together with the runner, so it is null before login completes.
	 */
	protected SSHDataProcessor dataProcessor;
	/**
	 * Read after the handshake plugin runs, so a plugin can supply or replace "__ip".
	 */
	private String clientIp;
	/**
	 * Pinned to the first agent reported; a later different agent ends the session.
	 */
	private String clientAgent;
	/**
	 * Guarded by the synchronized exit, so the parent exit runs once even when several paths end
	 * the session.
	 */
	private boolean exited = false;

	/**
	 * Built in processHandShake; null before then, which is why the JSON methods check it.
	 */
	protected SSHConfig config;

	/**
	 * Builds the 32-bit flag word from the license and turns off config features the flags don't
	 * grant. It needs the config to be built first, because it reads and writes sessionRecord and
	 * shadowing. It sends "3B" followed by the Base64 of the flags in little-endian order, and
	 * throws if SSH isn't licensed.
	 */
	protected final void sendLicenseFlags(License license) throws IOException {

		int flags = 0;
		int value;
		if (0 == (value = license.arg2)) {
			flags = 16629075;
		} else {
			flags = 16629075;
			flags |= value;
		}

		// 0x40: session recording
		if ((flags & 0x40) == 0) {
			config.sessionRecord = 0;
		}

		// 0x100: shadowing
		if ((flags & 0x100) == 0 && config.shadowing) {
			config.shadowing = false;
		}

		Config conf = Config.getInstance();
		// The 0x40 bit stays set in the word sent to the client only when recording is on and the
		// recording warning is enabled; XOR clears it because the bit is known to be set here.
		if ((flags & 0x40) != 0) {
			if (config.sessionRecord == 0 || conf.getRecWarning() == false) {
				flags ^= 0x40;
			}
		}

		// 0x400: persistent tab session
		if (Config.getInstance().getSavedSessionTimeout() <= 0
				&& (flags & 0x400) != 0) {
			flags ^= 0x400;
		}

		/**
		 * 0x1000: SSH must be licensed
		 */
		if ((flags & 0x1000) == 0) {
			showMessage("License doesn't support SSH");
			throw new RuntimeException("License doesn't support SSH");
		}
		byte[] buf = new byte[4];
		// Little-endian order puts the lowest byte first, so 0x1000 becomes the bytes 00 10 00 00.
		DataUtil.setLittleEndian32(buf, 0, flags);
		out.send("3B" + Base64.encode(buf, 0, 4));
	}

	@Override
	public void processHandShake(String path, Map<String, String> props)
			throws Exception {
		Config conf = Config.getInstance();
		if(conf.isSSH() == false) {
			log.warning("SSH is disabled");
			throw new ClientException("SSH is disabled by Administrator");
		}
		// A null license ends the handshake without sending anything further.
		License license = checkLicense();
		if (license == null) {
			return;
		}

		// Removing the property keeps SSHParameter.toConfig from applying a recording setting the
		// configuration doesn't permit.
		if (props.get("sessionRecord") != null) {
			if (!conf.hasSessionRecordParam()) {
				props.remove("sessionRecord");
			}
		}

		// These are added before the plugin runs so it can see the session IDs.
		props.put("_PARAM_SESSION_ID", getSessionId());
		props.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));

		ManagerInterface pm = conf.getPluginManager();
		if (pm != null) {
			HandshakeInterface hs = pm.getHandshakePlugin();
			if (hs != null) {
				// The plugin may return a different map, and every later read uses the returned
				// one.
				props = hs.onHandshake(props);
			}
		}
		clientIp = props.get("__ip");

		config = new SSHConfig();
		SSHParameter.toConfig(props, config, conf);

		String symlink = props.get("symlink");

		if (symlink == null && conf.isSymlinkOnly()) {
			throw new ClientException("Symlink connectin only");
		}

		// A missing or invalid link, or a wrong password on a protected link, shows the error and
		// throws "code:" plus the error number. A valid link replaces the server with its resource
		// ID before the access check.
		if (symlink != null) {
			int error = 0;
			SymLink link = UserDataManager.getSymLinkList().getSymLink(symlink);
			if (link == null || !link.isValid()) {
				error = Information.ERROR_INVALID_SYMLINK;
			} else if (link.getPassword() != null
					&& !link.getPassword().equals(props.get("pwd"))) {
				error = Information.ERROR_WRONG_SYMLINK_PWD;
			}
			if (error > 0) {
				showMessage(new Message(2, error, null));
				throw new Exception("code:" + error);
			}
			config.server = link.getResourceId();
		}
		
		connectTo = getConnection(config);
		// License flags go out before session info, and a license without SSH stops here.
		sendLicenseFlags(license);
		sendSessionInfo(false);
		
		// The session fails only when the client didn't ask for binary and the transport reports
		// no binary support.
		boolean sendhex = !isTrue(props.get("binary"));

		sendhex = sendhex && out.supportBinary() == false;

		if (sendhex) {
			throw new ClientException("WebSocekt doesn't support binary data, please update your browser or use another one.");
		}

		// Without a username or key file the runner is not started; the 0x5b and 0x5d messages
		// collect the credentials and start it later.
		if ((config.username == null || config.username.length() <= 0)
				&& (config.keyfile == null || config.keyfile.length() <= 0)) {
			out.send("5Blogin as: ");
			return;
		}
		startRunner();

	}

	// checks access to the server and applies the server list's SSH options
	private Connection getConnection(SSHConfig config) throws Exception {
		ServerListInterface serverList = UserDataManager.getServerList();
		// With no server list, the access check is skipped and no connection is used.
		if (serverList == null) {
			return null;
		}
		// A refused server shows the error, closes the output with code 1, and throws, which
		// aborts the handshake.
		if (!serverList.isAllowed(config.server)) {
			log.warning("Access to " + config.server + " is not blocked. @" + getSessionId());
			showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
			out.close(1, null);
			throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
		}
		Connection connection = serverList.getConnectionByIdOrServer(config.server);
		if (connection == null) {
			return null;
		}
		// The server list entry's server name and SSH options override what the request supplied.
		if (connection.server != null) {
			config.server = connection.server;
		}
		SshOption ssh = connection.ssh;
		if (ssh != null) {
			ssh.assignConfig(config);
		}
		return connection;
	}

	/**
	 * The data processor must exist before the runner that takes it, and recording is started
	 * before the runner starts.
	 */
	private void startRunner() {
		dataProcessor = new SSHDataProcessor(out, false);
		dataProcessor.sessionInfo = this;
		if (config.sessionRecord > 0) {
			startRecording();
		}
		runner = new SSHRunner(dataProcessor, out, config);
		runner.start();
	}

	@Override
	public void onText(String text) throws Exception {
		handleMessage(runner, text);
	}

	@Override
	public void onBinaryReceived(final byte[] buf) throws Exception {
		// The first byte, read as unsigned, selects the action. Forwarded input drops that byte
		// and is ignored in read-only mode; the 0x3a case hands the whole buffer to addFile; other
		// values are ignored.
		switch (buf[0] & 0xff) {
		case CLIENT_FORWARD:
			if (!readOnly) {
				((SSHRunner) getRunner()).sendResponse(buf, 1, buf.length - 1);
			}
			break;
		case 0x3a:
			((SSHRunner) getRunner()).addFile(buf);
			break;
		}
	}

	// for websocket protocol
	protected final void handleMessage(SSHRunner runner, final String message)
			throws IOException, AccessException {
		// The first two characters are the hex command and the rest is the payload, so "5Broot"
		// gives command 0x5b and payload "root".
		int cmd = NumberUtil.parseHexInt(message.substring(0, 2));

		// Read-only sessions may only send session commands.
		if (readOnly && cmd != CLIENT_COMMAND) {
			return;
		}

		String payload = message.substring(2);

		if (log.isLoggable(Level.FINER)) {
			// The password message logs only its two-character prefix, keeping the password out of
			// the log.
			log.finer(cmd == 0x5d ? message.substring(0, 2) : message);
		}

		switch (cmd) {
		// Stores the trimmed username and asks for the password; the 0x5d reply then starts the
		// runner.
		case 0x5b:
			config.username = payload.trim();
			out.send("5DPassword: ");
			return;

		case 0x5d:
			config.pwd = payload.trim();
			startRunner();
			return;

		// The first agent is recorded; a later message with a different agent logs and ends the
		// session, while a matching one does nothing.
		case CLIENT_AGENT:
			if (clientAgent == null) {
				clientAgent = payload;
				log.info("Session agent:" + getSessionId()+" user agent:"+payload);
				return;
			}else if(clientAgent.equals(payload) == false) {
				log.severe("Session terminated:" + getSessionId()+", unmatched user agents"
						+ ", expected:"+clientAgent+" actual:"+payload
						+ ", client connection is terminated");
				exit();
				return;
			}
			break;

		case CLIENT_SESSION:
			onLoggedin();
			break;

		case 0x85:
			onClientDisconnected();
			exit();
			break;

		case 0xed:
			// Resize needs exactly four tab-separated fields and a started runner; otherwise it is
			// ignored.
			String[] r = payload.trim().split("\t");

			if (r == null || r.length != 4) {
				break;
			}

			if (runner != null) {
				runner.sendReSize(r);
			}
			break;

		case CLIENT_COMMAND:
			if (runner != null) {
				processSessionCommand(payload);
			}
			break;
		}
	}

	// join, control, notify and thumbnail commands, selected by the first character
	private void processSessionCommand(String command)
			throws IOException, AccessException {
		// The first character picks the action and the rest is its argument, so "41234" gives
		// control to 1234. Unknown characters are ignored.
		switch (command.charAt(0)) {
		case '1':
			setJoinMode(NumberUtil.parseInt(command.substring(1)));
			break;
		case '2':
			requestControl();
			break;
		case '3':
			refuseControl(NumberUtil.parseInt(command.substring(1)));
			break;
		case '4':
			if (runner != null) {
				runner.giveControl(NumberUtil.parseInt(command.substring(1)), true);
			}
			break;
		case '6':
			processNotify(command.substring(1));
			break;
		case '7':
			processThumbnail(command.substring(1));
			break;
		case 'A':
			processAllowJoin(command.substring(1));
			break;
		}
	}

	@Override
	public void processNotify(String message)
			throws IOException {
		int i;
		// Without a tab, the whole message goes to every joined session except this one. A tab at
		// index 0 is ignored. Otherwise "hi\t12;ab" sends "hi" to sessions 12 and ab.
		if (-1 == (i = message.indexOf("\t"))) {
			List<SessionInformation> joined = getJoinedSessionsWithParent();
			joined.remove(this);
			for (int j = 0, k = joined.size(); j < k; j++) {
				SessionInformation sessionInfo = joined.get(j);
				sessionInfo.showMessage(message);
			}
			return;
		}
		if (i == 0) {
			return;
		}
		String[] targets = message.substring(i + 1).split(";");
		sendNotify(message.substring(0, i), targets);
	}

	@Override
	public void sendNotify(final String message, final String[] targets)
			throws IOException {
		if (targets.length == 0) {
			return;
		}
		SessionInformation sessionInfo;
		ClientManager clientManager = ClientManager.getInstance();
		for (int i = 0, j = targets.length; i < j; i++) {
			String sessionId = targets[i];
			if (sessionId.length() == 0) {
				continue;
			}
			// Each target is looked up as a numeric ID first, then by string session ID if parsing
			// throws NumberFormatException. Empty or unknown targets are skipped.
			try {
				sessionInfo = clientManager.getSessionInfo(NumberUtil
						.parseInt(sessionId));
			} catch (NumberFormatException e) {
				sessionInfo = clientManager.getSessionInfo(sessionId);
			}

			if (sessionInfo != null) {
				sessionInfo.showMessage(message);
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
		// A fresh User built on each call, carrying only the client IP and agent, with no
		// credentials.
		User u = new User();
		u.ip = clientIp;
		u.agent = clientAgent;
		u.password = null;
		u.cookie = null;
		return u;
	}

	@Override
	public String getRecordingFile() {
		if (dataProcessor == null) {
			log.warning("Can not get recording file: DataProcessor is not initiated");
			return null;
		}
		return dataProcessor.getRecordingFile();
	}

	@Override
	public Runner getRunner() {
		return runner;
	}

	@Override
	public int getSessioinType() {
		return 2;
	}

	@Override
	public String toJson() {
		// Produces one JSON object. A missing config gives an empty server and port 0; user and
		// domain are always empty and hostId is 0. The start time appears both as a date string
		// and as raw milliseconds in startTime2.
		StringBuilder b = new StringBuilder();
		b.append("{\"id\":\"");
		b.append(this.getSessionId());

		String server;

		if ((this.config != null) && (this.config.server != null)) {
			server = this.config.server;
		} else {
			server = "";
		}
	
		b.append("\",\"server\":\"");
		b.append(JSON.escape(server));
		b.append("\",\"clientIp\":\"");
		b.append(clientIp);
		b.append("\",\"clientAgent\":\"");
		b.append(JSON.escape(clientAgent));
		b.append("\",\"startTime\":\"");
		b.append(new Date(startTime).toString());
		b.append("\",\"numericId\":");
		b.append(getNumericId());
		String userId = "";
		String domain = "";

		b.append(",\"user\":\"");
		b.append(userId);
		b.append("\",\"domain\":\"");
		b.append(domain);
		b.append("\",\"hostId\":");
		b.append(0);
		b.append(",\"startTime2\":");
		b.append(startTime);
		b.append(",\"port\":");
		b.append(config == null ? 0 : config.port);

		// Subclasses return extra members without braces, such as "\"k\":1", which are appended
		// after a comma.
		String extra = this.getExtraJson();
		if (extra != null && extra.length() > 0) {
			b.append(',');
			b.append(extra);
		}

		b.append("}");
		return b.toString();
	}

	protected String getExtraJson() {
		return null;
	}

	@Override
	public ClipboardData getCopyToText(String action, int uid) {
		return null;
	}

	@Override
	public String toJsonTableRow() {
		// Produces a JSON array with fixed column positions: ID, server, IP, agent, start date,
		// numeric ID, user, domain, parent ID or empty, "SSH", symlink or empty, thumbnail and
		// port.
		StringBuilder b = new StringBuilder();
		b.append("[\"");
		b.append(this.getSessionId());

		String server;

		if ((this.config != null) && (this.config.server != null)) {
			server = this.config.server;
		} else {
			server = "";
		}
		
		b.append("\",\"");
		b.append(JSON.escape(server));
		b.append("\",\"");
		b.append(clientIp);
		b.append("\",\"");
		b.append(JSON.escape(clientAgent));
		b.append("\",\"");
		b.append(new Date(startTime).toString());
		b.append("\",");
		b.append(getNumericId());
		String userId = "";
		String domain = "";

		b.append(",\"").append(userId);
		b.append("\",\"").append(domain);

		SessionInformation parent = getParent();
		String pid = parent == null ? "" : parent.getSessionId();
		b.append("\",\"").append(pid);
		b.append("\",\"").append("SSH");

		String symlink = this.properties.get("symlink");
		if (symlink == null)
			symlink = "";
		b.append("\",\"").append(symlink);
		String thumbnail = getThumbnail();
		b.append("\",\"").append(JSON.escape(thumbnail));
		b.append("\",").append(config == null ? 0 : config.port);
		b.append("]");
		return b.toString();
	}

	@Override
	public String getProtocol() {
		return "SSH";
	}

	@Override
	public DataProcessor getDataProcessor() {
		return dataProcessor;
	}

	@Override
	public void startRecording(String fileName, int level, long sizeLimit) {
		// Recording does nothing until startRunner has created the data processor.
		if (dataProcessor != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", fileName);
			params.put("width", String.valueOf(config.width));
			params.put("height", String.valueOf(config.height));
			params.put("color", String.valueOf(config.fontSize));
			params.put("namesuffix", ".sshv");
			params.put("filetag", "SSHV");
			dataProcessor.startSessionRecording(params, level);
		}
	}

	@Override
	public File getFile(String path) {
		return null;
	}

	@Override
	public boolean getFileStream(OutputStream out, String path) {
		// Requires a started runner, because it calls the runner directly; it returns true
		// whatever the runner does.
		runner.getSFTPFileStream(out, path);
		return true;
	}

	@Override
	public long getFileSize(String path) {
		return runner.getSFTPFileSize(path);
	}
	@Override
	public SessionConfig getConfig() {
		return config;
	}
}
