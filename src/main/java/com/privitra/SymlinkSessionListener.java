/*
 * Session listener that removes one symlink name from a join manager when the session it watches
 * closes. It ignores every other session event, such as logins, control changes and join mode
 * changes. It holds the join manager and symlink name given to its constructor.
 */
package com.privitra;

import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionListenerExt;
import com.privitra.websocket.handler.JoinManager;

public final class SymlinkSessionListener implements SessionListenerExt {
	/**
	 * Must be non-null when the session closes, since onClose calls it.
	 */
	private JoinManager joinManager;
	private String symlinkName;
	public SymlinkSessionListener(JoinManager joinManager, String symlinkName) {
		this.joinManager = joinManager;
		this.symlinkName = symlinkName;
	}
	
	@Override
	public final void onClientDisconnected(SessionInformation session) {
	}

	@Override
	public final void onLoggedin(SessionInformation session) {
	}

	@Override
	public final void onCreate(SessionInformation session) {
	}

	@Override
	public final void onClose(SessionInformation session) {
		// Called when the session closes, so the symlink name is freed in the join manager.
		this.joinManager.removeSymlink(symlinkName);
	}

	@Override
	public final void onGiveControl(SessionInformation session) {
	}

	@Override
	public final void onJoinModeChange(int mode) {
	}

	@Override
	public final void onTakeBackControl(SessionInformation session) {
	}

	@Override
	public final void onRequestControl(SessionInformation requester, SessionInformation target) {
	}

	@Override
	public final void onRequestJoin(SessionInformation requester, SessionInformation target) {
	}

	@Override
	public final void onJoinCloseModeChange(int mode) {
	}

	@Override
	public final void onRefuseControl(SessionInformation session) {
	}

	@Override
	public final void onSessionPaused(SessionInformation info) {
	}

}
