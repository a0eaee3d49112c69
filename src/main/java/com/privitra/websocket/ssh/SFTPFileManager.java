package com.privitra.websocket.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.privitra.DriveRedirector;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileReaderInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The browser's file manager over the SFTP channel of an SSH session. The channel serves one
 * request at a time, so uploads (WebSocket thread) and downloads (HTTP thread) take turns on it.
 */
public class SFTPFileManager extends DriveRedirector {
	private ChannelSftp sftp;

	public SFTPFileManager(String root, FileReaderInterface processor, boolean usingTempDir, SessionInformation sessionInfo, ChannelSftp sftp) {
		super(root, processor, usingTempDir, sessionInfo);
		this.sftp = sftp;
		if (sftp != null) {
			try {
				String home = sftp.getHome();
				if (home.startsWith(root)) folder = resolve("/" + home.substring(root.length()));
			} catch (SftpException e) {
			}
		}
	}

	public boolean isConnected() {
		return sftp != null && sftp.isConnected();
	}

	private String path(String rel) {
		return root.endsWith("/") ? root + rel : root + "/" + rel;
	}

	@Override
	protected List<Entry> list(String rel) throws IOException {
		List<Entry> result = new ArrayList<Entry>();
		try {
			synchronized (sftp) {
				for (ChannelSftp.LsEntry e : sftp.ls(path(rel))) {
					String name = e.getFilename();
					if (name.equals(".") || name.equals("..")) continue;
					SftpATTRS a = e.getAttrs();
					result.add(new Entry(name, a.getSize(), a.getMTime() * 1000L, a.isDir()));
				}
			}
		} catch (SftpException e) {
			throw new IOException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Each write is appended to the file on the server at once.
	 */
	@Override
	protected OutputStream create(String rel) throws IOException {
		final String path = path(rel);
		try {
			synchronized (sftp) {
				sftp.put(new ByteArrayInputStream(new byte[0]), path, ChannelSftp.OVERWRITE);
			}
		} catch (SftpException e) {
			throw new IOException(e.getMessage(), e);
		}
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				try {
					synchronized (sftp) {
						sftp.put(new ByteArrayInputStream(b, off, len), path, ChannelSftp.APPEND);
					}
				} catch (SftpException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	@Override
	protected long length(String rel) {
		try {
			synchronized (sftp) {
				SftpATTRS a = sftp.stat(path(rel));
				return a.isDir() ? -1 : a.getSize();
			}
		} catch (SftpException e) {
			return -1;
		}
	}

	public long getFileSize(String path) {
		String rel = resolve(path);
		return rel == null ? -1 : length(rel);
	}

	public void getFileStream(OutputStream out, String path) {
		String rel = resolve(path);
		if (rel == null) return;
		try {
			synchronized (sftp) {
				sftp.get(path(rel), out);
			}
		} catch (SftpException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public void exit() {
		super.exit();
		if (sftp != null) sftp.disconnect();
	}
}
