/*
 * Picks the session handler for a join request given as a query string. An id or symlink parameter
 * finds an existing session, which gets a shadow handler for its session type. A symlink with no
 * live session can start a new protocol session, but only when connectif is set both in the
 * request and in the config. The symlinks list marks symlinks whose first session is being
 * started, so concurrent requests for the same symlink wait instead of starting another. Requests
 * that find nothing get a VNC or RDP shadow handler.
 */
package com.privitra.websocket.handler;

import com.privitra.HandlerFactory;
import com.privitra.RdpShadowHandler;
import com.privitra.SshShadowHandler;
import com.privitra.TelnetShadowHandler;
import com.privitra.VncShadowHandler;
import com.privitra.RdpSessionHandler;
import com.privitra.SshSessionHandler;
import com.privitra.SymlinkSessionListener;
import com.privitra.TelnetSessionHandler;
import com.privitra.VncSessionHandler;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.http.HttpTool;
import com.privitra.tools.NumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JoinManager implements HandlerFactory {
	private static final Logger logger = Logger.getLogger(JoinManager.class.getName());

	/**
	 * Guarded by synchronizing on the list itself, which is also the monitor waiting requests
	 * sleep on.
	 */
	private List<String> symlinks = new ArrayList<String>();
	
	@Override
	public AbstractSessionHandler getHandler(String searchString) {
		Map<String, String> map = HttpTool.queryToMap(searchString);
		AbstractSessionHandler ret = null;
		String id = map.get(ParameterInterface.id);
		String proto = map.get(ParameterInterface.PROTOCOL);
		String symlink = null;
		boolean join = false;

		symlink = map.get(ParameterInterface.symlink);

		if (logger.isLoggable(Level.FINE))
			logger.fine("Join, id:" + id + " symlink:" + symlink);

		// With neither id nor symlink, the code goes straight to the fallback shadow handler at
		// the end.
		if (id != null || symlink != null) {
			ClientManager cm = ClientManager.getInstance();
			SessionInformation sess = null;

			if (id != null) {
				// A 9-character id, such as "123456789", is parsed and looked up as a number. Any
				// other length is looked up as a string.
				if (id.length() == 9) {
					sess = cm.getSessionInfo(NumberUtil.parseInt(id));
				} else {
					sess = cm.getSessionInfo(id);
				}

			} else if (symlink != null) {
				String user = null, domain = null;
				String par = null;
				Map<String, String> parmap = null;

				// User and domain come from a nested query string under "parameters", so a symlink
				// lookup is narrowed by user and domain when those are given.
				if ((par = map.get("parameters")) != null) {
					parmap = HttpTool.queryToMap(par);
					user = parmap.get(ParameterInterface.user);
					domain = parmap.get(ParameterInterface.domain);
				}

				sess = cm.getSessionInfoBySymlink(symlink, user, domain);
				boolean sync = false;

				boolean connectif = AbstractParameter.isTrue(map.get(ParameterInterface.connectif));

				if (sess == null) {
					if (logger.isLoggable(Level.FINER))
						logger.finer("No sessin for joining");

					// The first request for a symlink adds the mark and sets sync. Later requests
					// wait up to 10 times 500 ms, about 5 seconds, re-querying after each wait and
					// stopping early once a session appears. wait releases the lock, so other
					// requests can proceed meanwhile.
					synchronized (symlinks) {
						if (symlinks.contains(symlink)) {
							for (int i = 0; i < 10; i++) {

								if (logger.isLoggable(Level.FINER)) {
									logger.finer("** wait for ...." + ((i + 1) * 500) + " to join symlink:" + symlink);
								}

								try {
									symlinks.wait(500);
								} catch (InterruptedException e) {

								}
								sess = cm.getSessionInfoBySymlink(symlink, user, domain);

								if (sess != null) {
									break;
								}
							}
						} else {
							symlinks.add(symlink);
							sync = true;

							if (logger.isLoggable(Level.FINER))
								logger.finer("Add symlink tag:" + symlink);
						}
					}
				} else {
					if (logger.isLoggable(Level.FINER))
						logger.finer("Found sessin for joining:" + sess.getSessionId() + " connectif:" + connectif);
				}

				if (sess != null && connectif) {
					boolean bad = false;

					String jid = null;
					int closeMode = 0;

					// preSymJoin equal to the found session id means this client already joined
					// that session. That session is then treated as dead if its close mode is 0,
					// or if it is 1 with no joined sessions left.
					if ((jid = map.get(ParameterInterface.preSymJoin)) != null
							&& sess.getSessionId().equals(jid)) {
						closeMode = sess.getJoinCloseMode();

						if (closeMode == 1 && sess.getJoinedSessions().size() == 0 || closeMode == 0) {
							bad = true;
						}

					}

					if (bad == false) {
						// Status 0 counts as dead. Status 2 needs a ping of client and server, and
						// a failed ping turns it into 0. Any other status counts as alive.
						int status = sess.getAliveStatus();

						if (logger.isLoggable(Level.FINER))
							logger.finer("Session:" + sess.getSessionId() + " status:" + status);

						if (status == 2) {
							if (sess.pingClientAndServer() == false) {
								status = 0;
							}
						}
						bad = (status == 0);
					}

					if (bad) {
						logger.warning("Session is dead:" + sess.getSessionId());
						((AbstractSessionHandler) sess).exit();
						try {
							Thread.sleep(333);
						} catch (InterruptedException e) {

						}
						sess = null;
					} else {
						if (logger.isLoggable(Level.FINER))
							logger.finer("Session is alive:" + sess.getSessionId());
					}
				}

				if (sess == null) {
					if (logger.isLoggable(Level.FINER))
						logger.finer("create a new session for joining symlink:" + symlink);

					// The mark is removed so later requests for this symlink do not wait for a
					// session that will not be started.
					if (!connectif || !Config.getInstance().isConnectIf()) {
						removeSymlink(symlink);
						logger.severe(
								"Must set connectif = true in gateway.conf");
						return null;
					}
					/* start a new session */
					switch (AbstractSessionHandler.getProtocolTypeByName(proto)) {
					case 0:
						ret = new RdpSessionHandler();
						break;
					case 1:
						ret = new VncSessionHandler();
						break;
					case 2:
						ret = new SshSessionHandler();
						break;
					case 3:
						ret = new TelnetSessionHandler();
						break;
					}

					// Only the request that added the mark attaches the listener, which is given
					// this manager and the symlink.
					if (sync && ret != null) {
						ret.setListener(new SymlinkSessionListener(this, symlink));
					}

				} else {
					if (logger.isLoggable(Level.FINER))
						logger.finer("Joining existing symlink:" + symlink);
					synchronized (symlinks) {
						symlinks.remove(symlink);
					}
					if (logger.isLoggable(Level.FINER))
						logger.finer("Remove symlink tag:" + symlink);

					// A child session is swapped for its parent, so the shadow handler attaches to
					// the top session.
					if (sess.getParent() != null) {
						sess = sess.getParent();
					}

					join = true;
				}
			}

			if (sess != null) {
				// Same numbering as the protocol types above, mapped to shadow handlers. An
				// unknown type leaves ret null for the fallback.
				switch (sess.getSessioinType()) {
				case 0:
					ret = new RdpShadowHandler();
					break;
				case 1:
					ret = new VncShadowHandler();
					break;
				case 2:
					ret = new SshShadowHandler();
					break;
				case 3:
					ret = new TelnetShadowHandler();
					break;
				}
			}

			if (join) {
				// Only the symlink join path sets join, so the chosen session id reaches the
				// handler as "id=<sessionId>".
				ret.setExtraProperties(ParameterInterface.id + "=" + sess.getSessionId());
			}
		}

		if (ret == null) {
			// Exact, case-sensitive match, so only "VNC" gives a VNC shadow handler. Null or any
			// other value gives RDP.
			if ("VNC".equals(proto)) {
				ret = new VncShadowHandler();
			} else {
				ret = new RdpShadowHandler();
			}
		}

		return ret;

	}

	/**
	 * Also used when connectif is off. Removing an absent symlink has no effect.
	 */
	public void removeSymlink(String symlink) {
		synchronized (symlinks) {
			symlinks.remove(symlink);
		}
		if (logger.isLoggable(Level.FINER))
			logger.finer("Remove symlink tag:" + symlink);
	}
}
