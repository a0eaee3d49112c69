package com.privitra.websocket.handler;

import com.privitra.http.RequestHeader;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.gateway.client.Information;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the WebSocket handlers: keeps the output, the request header and the handshake
 * parameters, and gives the subclasses their common replies.
 */
public abstract class AbstractHandler implements HandlerInterface {
	protected OutputInterface out;
	protected RequestHeader header;
	protected Map<String, String> properties;
	protected Map<String, String> clientProperties;
	protected String userIp;
	protected String userAgent;
	protected long startTime;
	// 32 characters, so it is never taken for a 9-digit numeric id (ClientManager.isNumericId)
	private final String sessionId = UUID.randomUUID().toString().replace("-", "");
	private final Map<String, String> extraProperties = new HashMap<String, String>();
	private volatile boolean exited;

	public abstract void processHandShake(String path, Map<String, String> params) throws Exception;

	public abstract void onText(String text) throws Exception;

	public abstract void onBinaryReceived(byte[] data) throws Exception;

	@Override
	public void init(OutputInterface out, RequestHeader header, Map<String, String> params) {
		this.out = out;
		this.header = header;
		this.properties = params;
	}

	@Override
	public final void startHandshake(String path) throws Exception {
		handshake(path, properties);
	}

	/**
	 * Adds the extra properties to the parameters, keeps them, then lets the subclass handle them.
	 */
	protected void handshake(String path, Map<String, String> params) throws Exception {
		params.putAll(extraProperties);
		properties = params;
		clientProperties = new HashMap<String, String>(params);
		userIp = params.get("__ip");
		startTime = System.currentTimeMillis();
		processHandShake(path, params);
	}

	/**
	 * @param kv "key=value", several joined with '&amp;'; they override the request's parameters
	 */
	public void setExtraProperties(String kv) {
		for (String pair : kv.split("&")) {
			int idx = pair.indexOf('=');
			if (idx > 0)
				extraProperties.put(pair.substring(0, idx), pair.substring(idx + 1));
		}
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	public RequestHeader getHeader() {
		return header;
	}

	@Override
	public void onClientDisconnected() {
	}

	/**
	 * Ends the handler and closes its connection; later calls do nothing.
	 */
	@Override
	public void exit() {
		if (exited)
			return;
		exited = true;
		if (out != null)
			out.close(null, null);
	}

	public void showMessage(Message msg) throws IOException {
		out.send(OutputInterface.ACTION_MSG_EXT + msg.toJSON());
	}

	public void showMessage(String msg) throws IOException {
		showMessage(new Message(0, Information.INFO_NOTIFY, msg));
	}

	/**
	 * Shows an error (Message type 2), then closes the connection.
	 */
	protected void sendError(int code, String param) throws IOException {
		showMessage(new Message(2, code, param));
		out.close(1, null);
	}

	/**
	 * Answers a callback request with the error as its JSON, then closes the connection.
	 */
	protected void sendError(int code, String param, String callback) throws IOException {
		out.send(new Message(2, code, param, callback).toJSON());
		out.close(1, null);
	}

	/**
	 * @return {user, password} from an "Authorization: Basic" (or "Spark user\tpwd...") header,
	 *         or null
	 */
	protected String[] parseCredentials(RequestHeader header) {
		String auth = header == null ? null : header.getHeader(RequestHeader.HEADER_AUTHORIZATION);
		if (auth == null)
			return null;
		auth = auth.trim();
		if (auth.startsWith("Basic ")) {
			String decoded;
			try {
				decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return null;
			}
			int idx = decoded.indexOf(':');
			return idx < 0 ? null : new String[] { decoded.substring(0, idx), decoded.substring(idx + 1) };
		}
		if (auth.startsWith("Spark ")) {
			String[] args = auth.substring(6).split("\t");
			return args.length < 2 ? null : new String[] { args[0], args[1] };
		}
		return null;
	}

	/**
	 * A parameter is on when it is "on" or "true" (as AbstractParameter.isTrue).
	 */
	public static boolean isTrue(String s) {
		return "on".equals(s) || "true".equals(s);
	}
}
