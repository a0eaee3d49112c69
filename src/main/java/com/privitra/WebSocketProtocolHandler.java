package com.privitra;

import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.http.HttpTool;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.AccessException;
import com.privitra.websocket.handler.HandlerInterface;
import com.privitra.websocket.handler.HandlerManager;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * The WebSocket side of a connection (RFC 6455): answers the upgrade, hands the request to the
 * handler registered for its path, then reads the client's frames into the handler and is the
 * handler's output.
 */
public class WebSocketProtocolHandler extends ProtocolWorker implements OutputInterface {
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private static final int OP_CONT = 0, OP_TEXT = 1, OP_BINARY = 2, OP_CLOSE = 8, OP_PING = 9, OP_PONG = 10;
	private static final int CLOSE_NORMAL = 1000, CLOSE_PROTOCOL = 1002, CLOSE_BAD_DATA = 1007, CLOSE_TOO_BIG = 1009;
	/** Largest message accepted from a client. */
	private static final int MAX_MESSAGE = 32 * 1024 * 1024;
	/** How long a close we started may wait for the client's answer before the socket is closed. */
	private static final long CLOSE_WAIT = 3000;
	private static final Timer closeTimer = new Timer("WebSocketClose", true);

	private final Object sendLock = new Object();
	private volatile boolean closeSent;
	private volatile long lastReceived = System.currentTimeMillis(), lastSent = System.currentTimeMillis();
	private HandlerInterface handler;

	public WebSocketProtocolHandler(InputStream input, OutputStream output) {
		super(input, output);
	}

	@Override
	public void handleRequest() {
		running = true;
		String key = requestHeader.getHeader("Sec-WebSocket-Key");
		if (!"GET".equals(requestHeader.getMethod()) || key == null) {
			refuse("400 Bad Request", null);
			return;
		}
		if (!"13".equals(requestHeader.getHeader("Sec-WebSocket-Version"))) {
			refuse("426 Upgrade Required", "Sec-WebSocket-Version: 13\r\n");
			return;
		}
		String path = requestHeader.getPath();
		try {
			handler = HandlerManager.getHandler(path);
		} catch (Exception e) {
			logger.warning(e.getMessage());
			refuse("404 Not Found", null);
			return;
		}
		Map<String, String> params = HttpTool.queryToMap(path);
		String ip = requestHeader.getRealIP();
		params.put("__ip", ip != null ? ip : requestHeader.getSourceIp());
		params.put("__host", sessionId);
		handler.init(this, requestHeader, params);

		try {
			writeAccept(key);
			if (listener != null)
				listener.beforeHandshake(handler);
			handler.startHandshake(path);
			if (!closeSent && listener != null)
				listener.afterHandshake(handler);
		} catch (Throwable e) {
			fail(e);
		}
		try {
			readFrames();
		} catch (IOException e) {
			logger.fine("Connection lost: " + e);
		} finally {
			if (listener != null)
				listener.onClientDisconnected(handler);
			handler.onClientDisconnected();
			handler.exit();
			if (listener != null)
				listener.onClose(handler);
		}
	}

	private void refuse(String status, String extra) {
		try {
			send(("HTTP/1.1 " + status + "\r\n" + (extra != null ? extra : "") + "Content-Length: 0\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			flush();
		} catch (IOException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	private void writeAccept(String key) throws IOException, NoSuchAlgorithmException {
		byte[] sha = MessageDigest.getInstance("SHA-1").digest((key.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1));
		StringBuilder b = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n");
		b.append("Sec-WebSocket-Accept: ").append(Base64.getEncoder().encodeToString(sha)).append("\r\n");
		String proto = requestHeader.getHeader("Sec-WebSocket-Protocol");
		if (proto != null && proto.length() > 0)
			b.append("Sec-WebSocket-Protocol: ").append(proto.split(",")[0].trim()).append("\r\n");
		b.append("\r\n");
		synchronized (sendLock) {
			send(b.toString().getBytes(StandardCharsets.ISO_8859_1));
			flush();
		}
	}

	/**
	 * Shows what went wrong to the client, unless the connection is already closing, then closes.
	 */
	private void fail(Throwable e) {
		if (e instanceof ClientException || e instanceof AccessException)
			logger.info(e.getMessage());
		else
			logger.log(Level.WARNING, e.getMessage(), e);
		if (closeSent)
			return;
		try {
			String msg = e.getMessage();
			sendMessage(new Message(2, Information.ERROR_GENERAL, msg != null ? msg : e.toString()));
		} catch (IOException ignored) {
		}
		close(1, null);
	}

	private void readFrames() throws IOException {
		ByteArrayOutputStream message = null;
		int messageType = 0;
		while (true) {
			int b0 = input.read();
			if (b0 < 0)
				return;
			int b1 = readByte();
			int opcode = b0 & 0x0F;
			boolean fin = (b0 & 0x80) != 0;
			long len = b1 & 0x7F;
			if (len == 126)
				len = (readByte() << 8) | readByte();
			else if (len == 127) {
				len = 0;
				for (int i = 0; i < 8; i++)
					len = (len << 8) | readByte();
			}
			if ((b0 & 0x70) != 0 || (b1 & 0x80) == 0 || (opcode >= 8 && (!fin || len > 125))) {
				protocolClose(CLOSE_PROTOCOL);
				return;
			}
			int pending = message == null ? 0 : message.size();
			if (len < 0 || len + pending > MAX_MESSAGE) {
				protocolClose(CLOSE_TOO_BIG);
				return;
			}
			byte[] mask = readFully(4);
			byte[] payload = readFully((int) len);
			for (int i = 0; i < payload.length; i++)
				payload[i] ^= mask[i & 3];
			lastReceived = System.currentTimeMillis();

			switch (opcode) {
			case OP_CLOSE:
				if (!closeSent)
					sendClose(payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : CLOSE_NORMAL, null);
				return;
			case OP_PING:
				if (!closeSent)
					sendFrame(OP_PONG, payload, 0, payload.length);
				continue;
			case OP_PONG:
				continue;
			case OP_TEXT:
			case OP_BINARY:
				if (message != null) {
					protocolClose(CLOSE_PROTOCOL);
					return;
				}
				if (!fin) {
					message = new ByteArrayOutputStream();
					message.write(payload);
					messageType = opcode;
					continue;
				}
				break;
			case OP_CONT:
				if (message == null) {
					protocolClose(CLOSE_PROTOCOL);
					return;
				}
				message.write(payload);
				if (!fin)
					continue;
				payload = message.toByteArray();
				opcode = messageType;
				message = null;
				break;
			default:
				protocolClose(CLOSE_PROTOCOL);
				return;
			}
			if (closeSent)
				continue;
			try {
				if (opcode == OP_TEXT)
					handler.onText(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
							.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(payload)).toString());
				else
					handler.onBinaryReceived(payload);
			} catch (CharacterCodingException e) {
				protocolClose(CLOSE_BAD_DATA);
				return;
			} catch (Exception e) {
				fail(e);
			}
		}
	}

	/**
	 * Fails the connection (RFC 6455 7.1.7): the close frame, then the socket is closed.
	 */
	private void protocolClose(int code) {
		close(code, null);
		super.close();
	}

	private int readByte() throws IOException {
		int b = input.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	private byte[] readFully(int len) throws IOException {
		byte[] data = new byte[len];
		for (int off = 0; off < len;) {
			int n = input.read(data, off, len - off);
			if (n < 0)
				throw new EOFException();
			off += n;
		}
		return data;
	}

	private void sendFrame(int opcode, byte[] data, int offset, int length) throws IOException {
		int head = length < 126 ? 2 : (length < 65536 ? 4 : 10);
		byte[] frame = new byte[head + length];
		frame[0] = (byte) (0x80 | opcode);
		if (head == 2)
			frame[1] = (byte) length;
		else if (head == 4) {
			frame[1] = 126;
			frame[2] = (byte) (length >> 8);
			frame[3] = (byte) length;
		} else {
			frame[1] = 127;
			for (int i = 0; i < 8; i++)
				frame[2 + i] = (byte) ((long) length >> (56 - 8 * i));
		}
		System.arraycopy(data, offset, frame, head, length);
		synchronized (sendLock) {
			if (closeSent)
				throw new IOException("WebSocket closed");
			send(frame);
			flush();
			lastSent = System.currentTimeMillis();
		}
	}

	private void sendClose(int code, String reason) {
		byte[] r = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
		byte[] payload = new byte[2 + Math.min(r.length, 123)];
		payload[0] = (byte) (code >> 8);
		payload[1] = (byte) code;
		System.arraycopy(r, 0, payload, 2, payload.length - 2);
		synchronized (sendLock) {
			if (closeSent)
				return;
			try {
				sendFrame(OP_CLOSE, payload, 0, payload.length);
			} catch (IOException e) {
				logger.log(Level.FINE, e.getMessage(), e);
			}
			closeSent = true;
		}
	}

	@Override
	public void send(String message) throws IOException {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		sendFrame(OP_TEXT, data, 0, data.length);
	}

	@Override
	public void send(byte[] data, int offset, int length) throws IOException {
		sendFrame(OP_BINARY, data, offset, length);
	}

	@Override
	public void sendMessage(Message message) throws IOException {
		send(ACTION_MSG_EXT + message.toJSON());
	}

	/**
	 * Sends the close frame and ends the connection once the client answers (or after
	 * CLOSE_WAIT).
	 * 
	 * @param code a WebSocket close code; null or 0 is a normal close, other small values are
	 *            the application's codes 4000 + code
	 */
	@Override
	public void close(Integer code, String reason) {
		if (closeSent)
			return;
		int c = (code == null || code == 0) ? CLOSE_NORMAL : (code < 1000 ? 4000 + code : code);
		sendClose(c, reason);
		closeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (running)
					WebSocketProtocolHandler.super.close();
			}
		}, CLOSE_WAIT);
	}

	@Override
	public boolean supportBinary() {
		return true;
	}

	@Override
	public long lastReceivedTime() {
		return lastReceived;
	}

	@Override
	public long lastSentTime() {
		return lastSent;
	}
}
