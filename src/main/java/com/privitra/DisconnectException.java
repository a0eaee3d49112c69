/*
 * Marker subtype of RdpProtocolException, thrown when a server redirection ends the session.
 */
package com.privitra;

public final class DisconnectException extends RdpProtocolException {
}
