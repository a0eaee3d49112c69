/*
 * Lets a second websocket client join a running VNC session as a shadow. processHandShake checks
 * the edition level and the gateway shadowing switch, stores the parameters and passes them to any
 * shadowing plugin. It then finds the target session by id and takes its VncConfig and VncRunner.
 * Next it asks the target's main session for confirmation or starts at once. startVncShadowing
 * applies the join mode, sends session info and feature flags, and registers a range broadcast
 * data processor with the runner; client text and binary input then reach that runner.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.DataProcessListener;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.AccessException;
import com.privitra.websocket.vnc.VncConfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

public final class VncShadowHandler extends VncSessionHandler implements DataProcessListener {

	private VncRunner runner;
	private Map<String, String> params;
	/**
	 * Once-only guard for exit(), read and set under the method's lock.
	 */
	private boolean exited;

	@Override
	public final SessionInformation getParent() {
		return runner == null ? null : runner.getDataProcessor().sessionInfo;
	}

	@Override
	public final void processHandShake(String path, Map<String, String> params) throws Exception {
		int lic_lev = LicenseManager.getEditionLevel();
		// shadowing is allowed for edition level 0 or when flag 0x100 is set
		boolean enterprise = lic_lev == 0 || (lic_lev & 0x100) != 0;
		if (!enterprise || !Config.getInstance().isShadowing()) {
			throw new AccessException("Shadowing is disabled.");
		}
		this.params = params;
		ManagerInterface mgr = Config.getInstance().getPluginManager();
		if (mgr != null) {
			ShadowingInterface sh = mgr.getShadowingPlugin();
			if (sh != null) {
				params.put("_PARAM_SESSION_ID", this.getSessionId());
				params.put("_PARAM_NUMERIC_ID", String.valueOf(this.numericId));
				sh.onHandshake(params);
			}
		}
		String id;
		// Read after the plugin call; a missing id closes the output with code 1 and returns with
		// no message.
		if ((id = params.get("id")) == null) {
			out.close(1, null);
			return;
		}
		ClientManager manager = ClientManager.getInstance();
		AbstractSessionHandler parent;
		// nine-character ids are looked up as numeric session ids
		if (id.length() == 9) {
			// For example "123456789" is looked up as an int and "abc" as a string; a miss in
			// either falls back to the join-id lookup.
			parent = (AbstractSessionHandler) manager.getSessionInfo(NumberUtil.parseInt(id));
		} else {
			parent = (AbstractSessionHandler) manager.getSessionInfo(id);
		}
		if (parent == null) {
			parent = (AbstractSessionHandler) manager.getJoinedSessionByJoinId(id);
		}
		if (parent == null || parent.getRunner() == null) {
			out.sendMessage(new Message(2, Information.ERROR_SESSION_NOT_FOUND, null));
			out.close(1, null);
			return;
		}
		// The cast needs the target to carry a VncConfig; a session of another protocol makes it
		// throw ClassCastException.
		vncConfig = (VncConfig) parent.getConfig();
		// A target that refuses shadowing fails the handshake with an AccessException.
		if (!parent.isJoinable() || !vncConfig.shadowing) {
			throw new AccessException("Shadowing is disabled on this session.");
		}
		vncConfig.autoReconnect = true;
		runner = (VncRunner) parent.getRunner();
		initGatewayChannel(params.get("gwChannelName"));
		// With confirmation on, startVncShadowing waits for allowJoin(true).
		if (Config.getInstance().isConfirmJoin()) {
			runner.getMainSession().requestJoin(this);
		} else {
			startVncShadowing();
		}

	}

	/**
	 * The join mode is applied only when shadowing starts: mode 0 keeps the inherited flags, other
	 * modes make the shadow read-only without control, and mode 1 also sets noMouseMove.
	 */
	private final void startVncShadowing() throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException, SignatureException, URISyntaxException, LicenseException,
			ClientException {
		int joinMode = runner.getJoinMode();
		if (joinMode != 0) {
			control = false;
			readOnly = true;
			noMouseMove = (joinMode == 1);
		}

		sendSessionInfo(false);
		com.privitra.license.License msg = LicenseManager.loadLicense();
		this.sendFeatureFlags(msg);
		// Text mode unless binary is true; binary=true passes false to the processor.
		boolean bin = isTrue(params.get("binary"));
		dataProcessor = new RangeBroadcastDataProcessor(out, !bin);
		dataProcessor.setListener(this);
		dataProcessor.type = 1;
		dataProcessor.sessionInfo = this;
		// Registered last, once its listener, type and sessionInfo are set.
		runner.addShadowProcessor(dataProcessor);
	}

	@Override
	public final synchronized void exit() {
		if (exited) {
			return;
		}
		exited = true;
		super.exit();
	}

	@Override
	public final void onText(String text) throws Exception {
		// Client text goes through the superclass handler to the shared runner; binary input below
		// goes to the same runner.
		super.handleTextCommand(runner, text);
	}

	@Override
	public final void onBinaryReceived(byte[] msg) throws Exception {
		this.handleBinaryInput(runner, msg);
	}

	@Override
	public final void onClose() {
	}

	@Override
	public final Map<String, String> getProperties() {
		return params;
	}

	@Override
	public final void beforeConnect() {
		try {
			// Sends the target's size, colour depth, server and cursor settings as a "3D"-prefixed
			// JSON object; it needs vncConfig from processHandShake, and an IOException is only
			// printed.
			out.send(new StringBuilder(300).append("3D{\"type\":").append(0).append(",\"width\":")
					.append(vncConfig.width).append(",\"height\":").append(vncConfig.height).append(",\"color\":")
					.append(vncConfig.server_bpp).append(",\"server\":\"").append(vncConfig.server)
					.append("\",\"trackCursorLocally\":").append(vncConfig.trackCursorLocally).append(",\"ignoreCursor\":")
					.append(vncConfig.ignoreCursor).append(",\"isPlayer\": ").append(false).append("}").toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final int getJoinMode() {
		// Reports the joined runner's mode, not a value held by this handler.
		return runner.getJoinMode();
	}

	@Override
	public final void requestControl() throws IOException {
		// Asks the session in control to pass it to this shadow; does nothing if no session holds
		// control.
		SessionInformation sh = runner.getSessionInControl();
		if (sh != null) {
			sh.requestControl(this);
		}
	}

	@Override
	public final Runner getRunner() {
		return runner;
	}

	@Override
	protected final String getExtraJson() {
		if (runner != null) {
			SessionInformation sh = runner.getSessionInControl();
			if (sh != null) {
				return "\"jointo\": \"" + sh.getSessionId() + "\"";
			}
		}
		return null;
	}

	@Override
	public final void allowJoin(boolean join) throws Exception {
		if (join) {
			startVncShadowing();
		} else {
			this.showMessage(new Message(0, Information.INFO_JOIN_REFUSED, null));
			super.exit();
		}
	}
}
