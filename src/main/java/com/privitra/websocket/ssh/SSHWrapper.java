package com.privitra.websocket.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.privitra.tools.SimpleBuffer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One SSH connection through JSch: password, keyboard-interactive or private-key sign-in, a PTY
 * shell, and SFTP channels on the same session.
 */
class SSHWrapper {
	private static final int TIMEOUT = 30000;
	private Session session;
	private ChannelShell shell;
	private BufferedInputStream in;
	private OutputStream out;
	private SSHConfig cfg;
	private SimpleBuffer buffer;
	/** Input typed while the sign-in runs, written to the shell once it is open. */
	private final ByteArrayOutputStream early = new ByteArrayOutputStream();

	/**
	 * @return false if the server refused the sign-in
	 */
	public boolean connect(SSHConfig cfg) throws IOException, JSchException {
		this.cfg = cfg;
		JSch jsch = new JSch();
		if (cfg.keyfile != null && cfg.keyfile.length() > 0) {
			byte[] pass = cfg.keyfilePwd == null ? null : cfg.keyfilePwd.getBytes(StandardCharsets.UTF_8);
			if (cfg.keyfile.startsWith("-----BEGIN")) {
				jsch.addIdentity("key", cfg.keyfile.getBytes(StandardCharsets.UTF_8), null, pass);
			} else {
				jsch.addIdentity(cfg.keyfile, pass);
			}
		}
		session = jsch.getSession(cfg.username, cfg.server, cfg.port);
		session.setConfig("StrictHostKeyChecking", "no");
		session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
		if (cfg.pwd != null && cfg.pwd.length() > 0) {
			session.setPassword(cfg.pwd);
		}
		session.setUserInfo(new Prompts());
		try {
			session.connect(TIMEOUT);
		} catch (JSchException e) {
			if (e.getCause() instanceof UnknownHostException) {
				throw (UnknownHostException) e.getCause();
			}
			String msg = e.getMessage();
			if (msg != null && msg.startsWith("Auth")) {
				return false;
			}
			throw e;
		}
		String version = session.getServerVersion();
		if (version != null) {
			String[] parts = version.split("-");
			try {
				cfg.serverVersion = Float.parseFloat(parts[1]);
			} catch (RuntimeException e) {
			}
		}
		return true;
	}

	/**
	 * Opens the shell on a PTY of the configured type and size.
	 */
	public void requestShell() throws IOException, JSchException {
		shell = (ChannelShell) session.openChannel("shell");
		shell.setPtyType(cfg.terminalType, cfg.cols, cfg.rows, cfg.width, cfg.height);
		in = new BufferedInputStream(shell.getInputStream());
		OutputStream o = shell.getOutputStream();
		shell.connect(TIMEOUT);
		synchronized (early) {
			early.writeTo(o);
			o.flush();
			out = o;
		}
		buffer = new SimpleBuffer(16384, in);
	}

	/**
	 * Waits for shell output; null at its end.
	 */
	public SimpleBuffer receive() throws IOException {
		int n = in.read(buffer.data, 0, buffer.data.length);
		if (n < 0) return null;
		buffer.position = 0;
		buffer.length = n;
		return buffer;
	}

	public void send(byte[] data, int offset, int length) throws IOException {
		synchronized (early) {
			if (out == null) {
				early.write(data, offset, length);
				return;
			}
			out.write(data, offset, length);
			out.flush();
		}
	}

	public void sendSize() {
		shell.setPtySize(cfg.cols, cfg.rows, cfg.width, cfg.height);
	}

	public ChannelSftp getSFTPClientInstance() {
		try {
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(TIMEOUT);
			return sftp;
		} catch (JSchException e) {
			return null;
		}
	}

	public synchronized void disconnect() {
		if (shell != null) {
			shell.disconnect();
			shell = null;
		}
		if (session != null) {
			session.disconnect();
			session = null;
		}
	}

	/**
	 * Answers the first password or keyboard-interactive request with the configured password and
	 * any later one with a cancel, so a wrong password ends the sign-in instead of looping.
	 */
	private class Prompts implements UserInfo, UIKeyboardInteractive {
		private boolean answered;

		@Override
		public String[] promptKeyboardInteractive(String destination, String name, String instruction,
				String[] prompt, boolean[] echo) {
			if (answered || cfg.pwd == null || cfg.pwd.length() == 0) return null;
			answered = true;
			String[] answers = new String[prompt.length];
			Arrays.fill(answers, cfg.pwd);
			return answers;
		}

		@Override
		public String getPassphrase() {
			return cfg.keyfilePwd;
		}

		@Override
		public String getPassword() {
			return null;
		}

		@Override
		public boolean promptPassword(String message) {
			return false;
		}

		@Override
		public boolean promptPassphrase(String message) {
			return cfg.keyfilePwd != null;
		}

		@Override
		public boolean promptYesNo(String message) {
			return true;
		}

		@Override
		public void showMessage(String message) {
		}
	}
}
