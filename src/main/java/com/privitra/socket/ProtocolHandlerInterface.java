package com.privitra.socket;

/**
 * A handler of one connection, as it is handed to the {@link ProtocolListener}.
 */
public interface ProtocolHandlerInterface {
}
