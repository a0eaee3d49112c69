package com.privitra.socket;

import com.privitra.BadRequestException;
import com.privitra.http.RequestHeader;

/**
 * Hooks the server calls around each connection: the TCP and HTTP deny checks, the handshake of a
 * websocket handler, its close, and the reports of attacks and bad requests.
 */
public interface ProtocolListener {
	void beforeHandshake(ProtocolHandlerInterface handler) throws Exception;

	void afterHandshake(ProtocolHandlerInterface handler) throws Exception;

	void onClose(ProtocolHandlerInterface handler);

	void onClientDisconnected(ProtocolHandlerInterface handler);

	void onAttack(Throwable t);

	boolean denyTCP(String hostAddress, int hostPort);

	boolean denyHTTP(RequestHeader header);

	/**
	 * A request whose header could not be read; the connection is closed after this call. Listeners
	 * that take no action on it need not implement it.
	 */
	default void onBadRequest(BadRequestException e) {
	}
}
