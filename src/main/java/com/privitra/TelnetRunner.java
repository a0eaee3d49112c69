package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.tool.PortCheker;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.telnet.TelnetConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Connects to the Telnet server and relays its data, with the option negotiation taken out, to the
 * processor; keeps the latest output for viewers who join later.
 */
public class TelnetRunner extends Runner {
	public TelnetConnection connection;
	private TelnetConfig cfg;
	private Socket socket;
	private volatile boolean keepRunning;
	private boolean connected;
	private List<byte[]> history;

	public TelnetRunner(DataProcessor processor, OutputInterface oi, TelnetConfig configuration) {
		super(processor, oi);
		setName("TELNET");
		this.cfg = configuration;
	}

	@Override
	public void run() {
		if (cfg.portCheckTimes > 0) {
			PortCheker portCheck = new PortCheker(cfg.server, cfg.port, cfg.portCheckTimes, cfg.portCheckInterval);
			portCheck.run();
			if (portCheck.isUnknownHost || !portCheck.connected) {
				logger.severe("Checker: " + cfg.server + ":" + cfg.port + " is not reachable");
				try {
					processor.showMessge(portCheck.isUnknownHost ? Information.ERROR_UNKNOW_HOST : Information.ERROR_CONNECTION_REFUSED, null);
				} catch (IOException e) {
				}
				return;
			}
		}
		keepRunning = true;
		try {
			logger.info("Connecting to Telnet server, server:" + cfg.server + " port:" + cfg.port);
			socket = new Socket();
			socket.connect(new InetSocketAddress(cfg.server, cfg.port), 30000);
			socket.setTcpNoDelay(true);
			connection = new TelnetConnection(socket.getInputStream(), socket.getOutputStream(), cfg);
			connected = true;
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				if (e instanceof UnknownHostException) processor.showMessge(Information.ERROR_UNKNOW_HOST, cfg.server);
				else processor.showMessge(Information.ERROR_GENERAL, getErrMsg(e));
			} catch (IOException ioe) {
			}
			outInterface.close(0, null);
			exit();
			return;
		}
		if (Config.getInstance().isShadowing()) {
			history = new ArrayList<byte[]>();
		}
		try {
			outInterface.send("0F{\"thumbnail\":{\"width\":" + Config.getInstance().getThumbnailWidth()
					+ ",\"interval\":" + Config.getInstance().getThumbnailInterval() + "}}");
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		BroadcastDataProcessor bp = (BroadcastDataProcessor) processor;
		byte[] buf = new byte[8192];
		int count;
		while (keepRunning) {
			try {
				if ((count = connection.read(buf)) < 0) break;
				if (count > 0) {
					bp.broadcast(buf, 0, count);
					if (history != null) {
						byte[] b = new byte[count];
						System.arraycopy(buf, 0, b, 0, count);
						synchronized (this) {
							if (history.size() > 77) history.remove(0);
							history.add(b);
						}
					}
				}
			} catch (IOException e) {
				break;
			}
		}
		keepRunning = false;
		connected = false;
		close();
		outInterface.close(0, null);
	}

	private void close() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * payload: cols, rows, width and height, tab-separated. Viewers get the new geometry and the
	 * server the new window size.
	 */
	public void resize(String payload) throws IOException {
		String[] p = payload.trim().split("\t");
		if (p.length != 4) return;
		cfg.cols = NumberUtil.parseInt(p[0]);
		cfg.rows = NumberUtil.parseInt(p[1]);
		cfg.width = NumberUtil.parseInt(p[2]);
		cfg.height = NumberUtil.parseInt(p[3]);
		processor.send("3E7" + cfg.toJson(), true);
		if (connection != null) connection.sendWindowSize();
	}

	@Override
	public void exit() {
		connected = false;
		keepRunning = false;
		close();
		super.exit();
	}

	@Override
	public synchronized void addShadowProcessor(DataProcessor p) {
		super.addShadowProcessor(p);
		if (history != null) {
			try {
				for (byte[] b : history) {
					((BroadcastDataProcessor) p).broadcast(b, 0, b.length);
				}
			} catch (IOException e) {
			}
		}
	}

	@Override
	public SessionConfig getConfig() {
		return cfg;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean ping() {
		return false;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public void refresh(int x, int y, int width, int height) {
	}

	@Override
	public void reconnect(int width, int height) {
	}

	@Override
	public int getReconnectDelay() {
		return 0;
	}

	@Override
	public void sendMouse(int flags, int x, int y) {
	}

	@Override
	public void sendScancode(int flags, int scancode, int id) {
	}

	@Override
	public void sendUnicode(int code) {
	}

	@Override
	public void sendKeyboardSynchronize(boolean scrollLock, boolean numLock, boolean capsLock, int id) {
	}

	@Override
	public void suppressOutput(boolean suppress, int left, int top, int right, int bottom) {
	}

	@Override
	public void syncKeyboard(int flag, int id) {
	}

	@Override
	public void keepAlive() {
	}

	@Override
	public void disableClipboard() {
	}
}
