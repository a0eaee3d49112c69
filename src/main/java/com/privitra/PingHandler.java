/*
 * Echoes every text or binary message back unchanged and accepts any handshake. Messages longer
 * than 2048 characters or bytes close the connection and raise ClientException instead.
 */
package com.privitra;

import com.privitra.gateway.client.ClientException;
import com.privitra.websocket.handler.AbstractHandler;

import java.util.Map;
import java.util.logging.Logger;

public class PingHandler extends AbstractHandler {

	private Logger logger = Logger.getLogger(PingHandler.class.getName());

	@Override
	public void processHandShake(String path, Map<String, String> params)
			throws Exception {
	}

	/**
	 * 2048 is still allowed; at 2049 the connection is closed and the exception is thrown before
	 * the echo.
	 */
	private final void checkPingSize(int len) throws ClientException {
		if (len > 2048) {
			String msg = "Ping message is too big";
			logger.warning(msg);
			out.close(0, null);
			throw new ClientException(msg);
		}
	}

	@Override
	public void onText(String content) throws Exception {
		checkPingSize(content.length());
		out.send(content);
	}

	@Override
	public void onBinaryReceived(byte[] data) throws Exception {
		checkPingSize(data.length);
		out.send(data, 0, data.length);
	}
}
