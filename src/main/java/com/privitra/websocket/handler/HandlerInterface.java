package com.privitra.websocket.handler;

import com.privitra.http.RequestHeader;
import com.privitra.socket.ProtocolHandlerInterface;
import com.privitra.websocket.OutputInterface;

import java.util.Map;

/**
 * A WebSocket handler as the transport drives it: init, then (after the listener's
 * beforeHandshake) startHandshake, then the client's messages, then onClientDisconnected and
 * exit. It is the ProtocolHandlerInterface the ProtocolListener hooks receive.
 */
public interface HandlerInterface extends ProtocolHandlerInterface {
	/**
	 * @param params the request's query plus __ip and __host; they are the handler's properties
	 *            from here on, so the listener's hooks see them before the handshake
	 */
	void init(OutputInterface out, RequestHeader header, Map<String, String> params);

	void startHandshake(String path) throws Exception;

	void onText(String text) throws Exception;

	void onBinaryReceived(byte[] data) throws Exception;

	void onClientDisconnected();

	void exit();

	String getSessionId();
}
