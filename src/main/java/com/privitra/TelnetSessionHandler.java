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
import com.privitra.websocket.telnet.TelnetConfig;
import com.privitra.websocket.telnet.TelnetParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class TelnetSessionHandler extends AbstractSessionHandler
{
	private static final Logger log=Logger.getLogger(TelnetSessionHandler.class.getName());

	private TelnetRunner telnetRunner;
	protected BroadcastDataProcessor dataProcessor;
	private String clientIp,  clientAgent;
	private boolean exited=false;
	protected TelnetConfig telnetConfig;

	protected final void sendLicense(License license) throws IOException
	{
		int arg2 = license.arg2;
		if(arg2 == 0)
		{
			arg2 = 0xfdbd53;
		}
		else
		{
		    arg2 |= 0xfdbd53;
		}
		
		//check record
		if((arg2 & 0x40) == 0)
		{
		    telnetConfig.sessionRecord = 0;
		}
		
		// shadowing
		if((arg2 & 0x100) == 0)
		{
		    telnetConfig.shadowing = false;
		}

		Config config = Config.getInstance();

		if((arg2 & 0x40) != 0
						&& (telnetConfig.sessionRecord == 0 || !config
										.getRecWarning()))
		{
			arg2 ^= 0x40;
		}

		// saved session timeout
		if(Config.getInstance().getSavedSessionTimeout() <= 0
						&& (arg2 & 0x400) != 0)
		{
			arg2 ^= 0x400;
		}

		// TELNET
		if((arg2 & 0x2000) == 0)
		{
			throw new RuntimeException("License doesn't support TELNET");
		}

		byte[] data = new byte[4];
		DataUtil.setLittleEndian32(data, 0, arg2);
		out.send("3B" + Base64.encode(data, 0, 4));
	}

	protected final void sendInitialInfo() throws IOException
	{
		sendSessionInfo(false);
	}

	@Override
    public void processHandShake(String path, Map<String, String> vars) throws Exception
	{
		Config config = Config.getInstance();

		if(!config.isTELNET())
		{
			log.warning("TELNET is disabled");

			throw new ClientException("TELNET is disabled by Administrator");
		}

		License license = checkLicense();

		if(license == null)
			return;

		if(vars.get("sessionRecord") != null
						&& !config.hasSessionRecordParam())
		{
			vars.remove("sessionRecord");
		}

		vars.put("_PARAM_SESSION_ID", getSessionId());
		vars.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));

		/*
		 * transfer to plugin
		 */
		ManagerInterface manager = config.getPluginManager();

		if(manager != null)
		{
			HandshakeInterface handshake = manager.getHandshakePlugin();

			if(handshake != null)
			{
				vars = handshake.onHandshake(vars);
			}
		}

		clientIp = vars.get("__ip");

		telnetConfig = new TelnetConfig();
		TelnetParameter.toConfig(vars, telnetConfig, config);

		String symLinkParam = vars.get("symlink");
		Connection connection = null;

		if(symLinkParam == null)
		{
			if(config.isSymlinkOnly())
			{
				throw new ClientException(
								"Symlink connectin only");
			}
		}

		if(symLinkParam != null)
		{
			SymLink link = UserDataManager.getSymLinkList().getSymLink(
							symLinkParam);
			int code = 0;

			if(link == null || !link.isValid())
			{
				code = Information.ERROR_INVALID_SYMLINK;
			}
			else if(link.getPassword() != null
							&& !link.getPassword().equals(vars.get("pwd")))
			{
				code = Information.ERROR_WRONG_SYMLINK_PWD;
			}

			if(code > 0)
			{
				showMessage(new Message(2, code, null));

				throw new Exception("code:" + code);
			}

			telnetConfig.server = link.getResourceId();
		}

		ServerListInterface serverList = UserDataManager.getServerList();

		if(serverList != null)
		{
			if(!serverList.isAllowed(telnetConfig.server))
			{
				log
								.warning("Access to "
												+ telnetConfig.server
												+ " is not blocked. @"
												+ getSessionId());

				showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
				out.close(1, null);

				throw new Exception("code:"
								+ Information.ERROR_ACCESS_RIGHT);
			}

			connection = serverList.getConnectionByIdOrServer(telnetConfig.server);

			if(connection != null)
			{
				if(connection.server != null)
				{
					telnetConfig.server = connection.server;
				}

				if(connection.telnet != null)
				{
					connection.telnet.assignConfig(telnetConfig);
				}
			}
		}

		connectTo=connection;

		sendLicense(license);
		sendInitialInfo();

		boolean needConvert = isTrue(vars.get("binary"));

		if(needConvert)
		{
			needConvert=false;
		}
		else
		{
			needConvert=!out.supportBinary();
		}

		if(needConvert)
		{
			throw new ClientException(
							"WebSocekt doesn't support binary data, please update your browser or use another one.");
		}

		dataProcessor = new BroadcastDataProcessor(out, needConvert);
		dataProcessor.sessionInfo=this;

		if(telnetConfig.sessionRecord > 0)
		{
			startRecording();
		}

		telnetRunner = new TelnetRunner(dataProcessor, out, telnetConfig);
		telnetRunner.start();

		loggedin=true;
	}

	@Override
    public void onText(String payload) throws Exception
	{
		dispatchCommand(telnetRunner, payload);
	}

	@Override
    public void onBinaryReceived(byte[] data) throws Exception
	{
		switch(data[0] & 0xff)
		{
			case CLIENT_FORWARD: // input
				TelnetRunner runner = (TelnetRunner) this.getRunner();
				
				if(runner.connection != null && !readOnly)
				{
				    runner.connection.writeBytes(data, 1, data.length - 1);
				}
				
			break;
		}
	}

	protected final void dispatchCommand(TelnetRunner runner, String cmd)
					throws IOException, AccessException
	{
		int action = Integer.parseInt(cmd.substring(0, 2), 16);

		if(runner == null
						|| readOnly && action != CLIENT_COMMAND)
		{
			return;
		}

		String payload = cmd.substring(2);

		switch(action)
		{
			case CLIENT_AGENT: // user agent
			{
				if(clientAgent == null)
				{
					this.clientAgent = payload;
					log.info("Session agent:" + this.getSessionId()
									+ " user agent:" + payload);
				}
				else if(!clientAgent.equals(payload))
				{
					log
									.severe("Session terminated:"
													+ this.getSessionId()
													+ ", unmatched user agents, expected:"
													+ clientAgent
													+ " actual:"
													+ payload
													+ ", client connection is terminated");
					this.exit();

					return;
				}
			}
			break;

			case 0x85: // disconnect
			{
				this.onClientDisconnected();
				this.exit();
				return;
			}

			case 0xd5: // send control
			{
				if(runner.connection != null)
				{
					String[] tmp = payload.split("\t");

					if(tmp != null && tmp.length == 3)
					{
						int key = NumberUtil.parseInt(tmp[0]); // action key as
																// decimal
						int sub = NumberUtil.parseInt(tmp[1]); // sub command
																// as decimal
						boolean value = tmp[2].equals("1"); // true if 1
						runner.connection.negotiate(key, sub, value);
					}
				}

				return;
			}

			case 0xd7: // send form feed
			{
				if(runner.connection != null)
				{
					runner.connection.sendFormFeed();
				}

				return;
			}

			case 0xd9: // resize
			{
				runner.resize(payload);
			}
			break;

			case 0xda: // send terminal type
			{
				if(runner.connection != null)
				{
					runner.connection.sendTerminalType();
				}

				return;
			}

			case 0xdc: // send speed
			{
				if(runner.connection != null)
				{
					runner.connection.sendTerminalSpeed();
				}

				return;
			}

			case 0xd0: // set negotiation
			{
				if(runner.connection != null)
				{
					TelnetConnection connection = runner.connection;

					// 251 = WILL, 253 = DO
					connection.negotiate(TelnetParameter.CMD_WILL, TelnetParameter.OPT_TSPEED, false); // terminal
																	// speed
					connection.negotiate(TelnetParameter.CMD_WILL, TelnetParameter.OPT_TTYPE, false); // terminal
																	// type
					connection.negotiate(TelnetParameter.CMD_WILL, TelnetParameter.OPT_NAWS, false); // terminal
																	// window
																	// size
					connection.negotiate(TelnetParameter.CMD_WILL, TelnetParameter.OPT_NAOHTD, false);
					connection.negotiate(TelnetParameter.CMD_DO, TelnetParameter.OPT_ECHO,
									false);
					connection.negotiate(TelnetParameter.CMD_DO, TelnetParameter.OPT_SGA,
									false);
				}

				return;
			}

			case CLIENT_COMMAND:
			{
				// control
				switch(payload.charAt(0))
				{
					case '2': // request control
						requestControl();
					break;

					case '3': // refuse control
						refuseControl(NumberUtil.parseInt(payload.substring(1)));
					break;

					case '4': // give control
					{
						if(telnetRunner != null)
						{
							telnetRunner.giveControl(NumberUtil.parseInt(payload.substring(1)), true);
						}
					}
					break;

					case '7': // shadow thumbnail
					{
						processThumbnail(payload.substring(1));
					}
					break;

					case '1': // join mode
					{
						setJoinMode(NumberUtil.parseInt(payload.substring(1)));
					}
					break;

					case '6': // notify
					{
						processNotify(payload.substring(1));
					}
					break;

					case 'A': // allow join
						processAllowJoin(payload.substring(1));
					break;
				}
			}
			break;
		}
	}

	@Override
	public void processNotify(String message) throws IOException
	{
		int index = message.indexOf("\t");

		if(index == -1)
		{
			// broadcast
			List<SessionInformation> sessions = this.getJoinedSessionsWithParent();
			sessions.remove(this);

			for(int i = 0, size = sessions.size(); i < size; i++)
			{
				SessionInformation session = sessions.get(i);

				session.showMessage(message);
			}
		}
		else if(index != 0)// message<TAB>target1;target2
		{
			String msg = message.substring(0, index);
			String[] sids = message.substring(index + 1).split(";");

			sendNotify(msg, sids);
		}
	}

	@Override
	public void sendNotify(String notify, String[] receivers)
					throws IOException
	{
		if(receivers.length == 0)
		{
			return;
		}

		ClientManager manager = ClientManager.getInstance();

		for(int i = 0, len = receivers.length; i < len; i++)
		{
			if(receivers[i].length() == 0)
			{
				continue;
			}

			SessionInformation session = null;

			try
			{
				session = manager.getSessionInfo(NumberUtil.parseInt(receivers[i]));
			}
			catch(NumberFormatException nfe)
			{
				session = manager.getSessionInfo(receivers[i]);
			}

			if(session != null)
			{
				session.showMessage(notify);
			}
		}
	}

	@Override
	public synchronized void exit()
	{
		if(exited)
		{
			return;
		}

		exited = true;

		super.exit();
	}

	@Override
	public User getUser()
	{
		User ui = new User();

		ui.ip = this.clientIp;
		ui.agent = this.clientAgent;
		ui.password = null;
		ui.cookie = null;

		return ui;
	}

	@Override
    public String getRecordingFile()
	{
		if(this.dataProcessor == null)
		{
			log.warning("Can not get recording file: DataProcessor is not initiated");
		}

		return dataProcessor == null ? null : dataProcessor.getRecordingFile();
	}

	@Override
    public Runner getRunner()
	{
		return telnetRunner;
	}

	@Override
    public int getSessioinType()
	{
		return 3;
	}

	@Override
    public String toJson()
	{
		StringBuilder json = new StringBuilder();

		json.append("{\"id\":\"");
		json.append(getSessionId());

		String server = telnetConfig != null && telnetConfig.server != null ? telnetConfig.server
						: "";

		json.append("\",\"server\":\"");
		json.append(JSON.escape(server));
		json.append("\",\"clientIp\":\"");
		json.append(clientIp);
		json.append("\",\"clientAgent\":\"");
		json.append(JSON.escape(clientAgent));
		json.append("\",\"startTime\":\"");
		json.append(new Date(startTime).toString());
		json.append("\",\"numericId\":");
		json.append(this.getNumericId());

		int hostId = 0;
		String user = "";
		String domain = "";

		json.append(",\"user\":\"");
		json.append(user);
		json.append("\",\"domain\":\"");
		json.append(domain);
		json.append("\",\"hostId\":");
		json.append(hostId);
		json.append(",\"startTime2\":");
		json.append(startTime);
		json.append(",\"port\":");
		json.append(telnetConfig == null ? 0 : telnetConfig.port);

		String extra = extraJsonFields();

		if(extra != null && extra.length()>0)
		{
			json.append(',');
			json.append(extra);
		}

		json.append("}");

		return json.toString();
	}

	protected String extraJsonFields()
	{
		return null;
	}

	@Override
    public ClipboardData getCopyToText(String action, int uid)
	{
		return null;
	}
	
	@Override
    public String toJsonTableRow()
	{
		StringBuilder json = new StringBuilder();

		json.append("[\"");
		json.append(getSessionId());

		String server = telnetConfig != null && telnetConfig.server != null ? telnetConfig.server
						: "";

		json.append("\",\"");
		json.append(JSON.escape(server));
		json.append("\",\"");
		json.append(clientIp);
		json.append("\",\"");
		json.append(JSON.escape(clientAgent));
		json.append("\",\"");
		json.append(new Date(startTime).toString());
		json.append("\",");
		json.append(this.getNumericId());

		{
			String user = "", domain = "";

			json.append(",\"");
			json.append(user);
			json.append("\",\"");
			json.append(domain);
		}

		{
			SessionInformation parent=getParent();
			String parentId = parent==null?"":parent.getSessionId();
			json.append("\",\"");
			json.append(parentId);
		}
		// protocol
		json.append("\",\"");
		json.append("TELNET");

		{// symlink
			String symlink = properties.get("symlink");

			if(symlink == null)
			{
				symlink = "";
			}

			json.append("\",\"");
			json.append(JSON.escape(symlink));
		}

		json.append("\",\"");
		json.append(JSON.escape(getThumbnail()));

		json.append("\",");
		json.append(telnetConfig == null ? 0 : telnetConfig.port);
		json.append("]");

		return json.toString();
	}

	@Override
    public String getProtocol()
	{
		return "TELNET";
	}

	@Override
	public DataProcessor getDataProcessor()
	{
		return dataProcessor;
	}

	@Override
    public void startRecording(String filename, int level, long sizeLimit)
	{
		if(dataProcessor == null)
		{
			return;
		}

		Map<String, String> params = new HashMap<String, String>();

		params.put("name", filename);
		params.put("width", String.valueOf(telnetConfig.width));
		params.put("height", String.valueOf(telnetConfig.height));
		params.put("color", String.valueOf(telnetConfig.fontSize));
		params.put("namesuffix", ".telnetv");
		params.put("filetag", "TELV");
		dataProcessor.startSessionRecording(params, level);
	}

	@Override
    public File getFile(String filename)
	{
		return null;
	}

	@Override
    public boolean getFileStream(OutputStream os, String filename)
	{
		return false;
	}

	@Override
    public long getFileSize(String filename)
	{
		return -1;
	}

	@Override
	public SessionConfig getConfig()
	{
		return telnetConfig;
	}
}
