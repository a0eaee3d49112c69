/*
 * Drives the client side of an RDP connection over a NetworkConnection: it sends the X.224
 * connection request, reads the confirm, and from the server's selected protocol optionally
 * switches the socket to TLS and runs either the transport's authenticate call or an RDSTLS
 * capability/auth exchange. After setup, sendPacket frames outgoing data built with newPacket, and
 * receiveData reads incoming PDUs. Fast-path PDUs go to dataHandler, and slow-path TPKT PDUs are
 * returned to the caller. All received data passes through the one shared receiveBuffer, so each
 * receive overwrites the view returned by the previous one.
 */
package com.privitra;

import com.privitra.tools.DataUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RdpConnection {

	/**
	 * Checked at the top of each receiveData loop pass; volatile so a flag cleared by another
	 * thread is seen there.
	 */
	public volatile boolean running = false;
	/**
	 * Reused for every incoming PDU and RDSTLS response; callers must finish with a returned view
	 * before the next receive.
	 */
	public DataView receiveBuffer = new DataView(4 * 1024);

	public RdpConfig config;
	public NetworkConnection transport;
	public FastPathInputHandler dataHandler;
	
	private static final Logger log = Logger.getLogger(RdpConnection.class.getName());
	
	public RdpConnection(RdpConfig config) {
		this.config = config;
		this.transport = new NetworkConnection(config.randomIP);
	}

	/**
	 * Reserves 4 header bytes plus 3 X.224 data bytes in front of the payload, which sendPacket
	 * later fills in place, so payload writing starts at offset 7.
	 */
	public static DataView newPacket(int minimumDataSize) {
		DataView buff = new DataView(minimumDataSize + 4 + 3);
		buff.skipPosition(4 + 3);
		return buff;
	}

	/**
	 * Synchronized so two threads cannot interleave header writes and socket sends. The view must
	 * come from newPacket so the first 7 bytes are free to overwrite.
	 */
	public final synchronized void sendPacket(DataView view) throws IOException {
		int end = view.getEnd();
		view.setPosition(0);
		PdfPrintAction.writeTpktHeader(view, end);
		// X.224 data header: length indicator 2, data code 240, then 128 as the
		// end-of-transmission flag.
		view.setByte(2);
		view.setByte(240);
		view.setByte(128);
		this.transport.send(view);
	}

	/**
	 * Returns 0 on success or when no negotiation data follows, and returns the server's failure
	 * code when negotiation type 3 is received. That code can be turned into text with
	 * describeFailure. On a type 2 response it also records the server's flags and selected
	 * protocol in config and performs any TLS/authentication step that protocol needs.
	 */
	public final int receiveConnectConfirm() throws IOException, RdpProtocolException, CryptoException, RdpException {
		byte[] bytes = new byte[4];
		transport.readFully(bytes);
		int version = bytes[0];
		// The big-endian length covers the whole PDU, so the 4 header bytes are subtracted; e.g.
		// 19 becomes 15.
		int length = DataUtil.getBigEndian16(bytes, 2) - 4;
		if (version != 3) {
			throw new RdpProtocolException("Invalid TPKT Header, version=" + version);
		}
		// length indicator
		transport.readByte();
		int x224Code = transport.readByte() & 0xFF;
		if (x224Code != 208) {
			throw new RdpProtocolException("invalid X.224 Connection Confirm PDU");
		} 
		byte[] fixedPart = new byte[5];
		transport.readFully(fixedPart);
		// Removes the length indicator, code byte and 5 fixed bytes already read; 15 leaves 8, the
		// size of one negotiation block.
		length -= 7;
		if (length > 0) {
			if (length < 8) {
				throw new RdpProtocolException("invalid X.224 Connection Confirm PDU length: " + length);
			}
			byte[] tmp = new byte[length];
			transport.readFully(tmp);
			int type = tmp[0];
			if (type == 2) {
				config.serverCapability.extendedClientData = (tmp[1] & 1) != 0;
				config.serverCapability.restrictedAdminMode = (tmp[1] & 8) != 0;
				config.serverCapability.authMode = (tmp[1] & 16) != 0;
				config.selectedProtocol = DataUtil.getLittleEndian32(tmp, 4);
				log.info("server:" + config.server + " selectedProtocol=" + config.selectedProtocol + " restrictedAdminMode:"
						+ config.serverCapability.restrictedAdminMode + " authMode:" + config.serverCapability.authMode);
				// For Hyper-V no TLS step is taken here. Protocols 1 and 4 only wrap the socket in
				// TLS, with 4 adding the RDSTLS exchange. Protocols 2 and 8 wrap it and then call
				// authenticate.
				if (!config.isHyperV()) {
					if (config.selectedProtocol != 1 && config.selectedProtocol != 4) {
						if (config.selectedProtocol == 2 || config.selectedProtocol == 8) {
							connectTls();
							transport.authenticate(config.domain, config.username, config.password, config.hostname);
						}
					} else {
						connectTls();
						if (config.selectedProtocol == 4) {
							handleRdstlsCap();
							sendRdstlsAuthReq();
							handleRdstlsAuthResp();
						}
					}
				}
			} else if (type == 3) {
				return DataUtil.getLittleEndian32(tmp, 4);
			}
		}
		return 0;
	}

	/**
	 * Wraps the already connected plain socket with autoClose set, and swaps the transport streams
	 * for buffered TLS streams so every later read and write is encrypted. Cipher-suite errors are
	 * printed and ignored. Any other failure becomes an RdpProtocolException carrying the original
	 * message.
	 */
	public final void connectTls() throws RdpProtocolException {
		try {
			transport.sslSocket = (SSLSocket) SslHelper.getSocketFactory().createSocket(transport.socket,
					transport.socket.getInetAddress().getHostAddress(), transport.socket.getPort(), true);
			if (transport.cipherSuites != null) {
				try {
					transport.sslSocket.setEnabledCipherSuites(transport.cipherSuites);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			transport.input = new BufferedInputStream(transport.sslSocket.getInputStream());
			transport.output = new BufferedOutputStream(transport.sslSocket.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RdpProtocolException(e.getMessage());
		}
	}
	
	/**
	 * Reads an 8-byte capabilities PDU: version, PDU type and data type, then a fourth 16-bit
	 * field that is consumed and discarded. An unexpected header is only logged; the handshake
	 * continues.
	 */
	private final void handleRdstlsCap() throws RdpException, CryptoException, RdpProtocolException, IOException {
		this.receiveBuffer.reset(8);
		this.transport.readInto(this.receiveBuffer, 8);
		int version = receiveBuffer.getLittleEndian16();
		int pduType = receiveBuffer.getLittleEndian16();
		int dataType = receiveBuffer.getLittleEndian16();
		if (version != 1 || pduType != 1 | dataType != 1) {
			log.severe("RDSTLS Cap, ver:" + version + " pduType:" + pduType + " dataType:" + dataType);
		}
		receiveBuffer.getLittleEndian16();
	}

	/**
	 * Without redirect info, sends a 12-byte header plus the routing token (or cookie) and the
	 * configured session id. With redirect info, sends GUID, user, domain and password, each
	 * preceded by its 16-bit byte length. A null field is written as length 0 with no data.
	 */
	private void sendRdstlsAuthReq() throws IOException {
		RedirectInfo redirect = this.config.redirect;
		if (redirect == null) {
			if (log.isLoggable(Level.FINER)) {
				log.finer("RDSTL Auth Req with cookie @" + config.server);
			}
			byte[] routingToken = this.buildRoutingToken(this.config.username);
			if (routingToken == null) // no token and no username: the token is left out
				routingToken = new byte[0];
			int length = 2 + 2 + 2 + 4 + 2 + routingToken.length;
			DataView buffer = new DataView(length);
			buffer.setLittleEndian16(1);
			buffer.setLittleEndian16(2);
			buffer.setLittleEndian16(2);
			buffer.setLittleEndian32(this.config.sessionId);
			buffer.setLittleEndian16(routingToken.length);
			buffer.setBytes(routingToken);
			buffer.markEnd();
			transport.send(buffer);
		} else {
			if (log.isLoggable(Level.FINER)) {
				log.finer("RDSTL Auth Req @" + config.server);
			}
			// string lengths are UTF-16 byte counts including the terminating null
			int guidLength = redirect.redirectionGuid == null ? 0 : redirect.redirectionGuid.length;
			int usernameLength = redirect.user == null ? 0 : (redirect.user.length() + 1) * 2;
			int passwordLength = redirect.password == null ? 0 : (redirect.password.length() + 1) * 2;
			int domainLength = redirect.domain == null ? 0 : (redirect.domain.length() + 1) * 2;
			// 14 counts version, PDU type, data type and the four 16-bit length fields; a user
			// "bob" adds (3+1)*2 = 8.
			DataView buffer = new DataView(guidLength + 14 + usernameLength + passwordLength + domainLength);
			buffer.setLittleEndian16(1);
			buffer.setLittleEndian16(2);
			buffer.setLittleEndian16(1);
			buffer.setLittleEndian16(guidLength);
			if (guidLength > 0) {
				buffer.setBytes(redirect.redirectionGuid);
			}
			buffer.setLittleEndian16(usernameLength);
			if (usernameLength > 0) {
				buffer.setUnicodeString(redirect.user + "\0");
			}
			buffer.setLittleEndian16(domainLength);
			if (domainLength > 0) {
				buffer.setUnicodeString(redirect.domain + "\0");
			}
			buffer.setLittleEndian16(passwordLength);
			if (passwordLength > 0) {
				buffer.setUnicodeString(redirect.password + "\0");
			}
			buffer.markEnd();
			transport.send(buffer);
		}
	}

	/**
	 * Reads a 10-byte response: three 16-bit header fields, then a 32-bit error code. A nonzero
	 * positive code is mapped to a readable message and thrown, which aborts the connection.
	 */
	private void handleRdstlsAuthResp() throws IOException, RdpProtocolException, CryptoException, RdpException {
		receiveBuffer.reset(10);
		transport.readInto(receiveBuffer, 10);
		int version = receiveBuffer.getLittleEndian16();
		int pduType = receiveBuffer.getLittleEndian16();
		int dataType = receiveBuffer.getLittleEndian16();
		if (version != 1 || pduType != 4 || dataType != 1) {
			log.severe("RDSTLS RESP, ver:" + version + " pduType:" + pduType + " dataType:" + dataType);
		}
		int errorCode = receiveBuffer.getLittleEndian32();
		if (errorCode > 0) {
			String message = null;
			switch (errorCode) {
			case 1326:
				message = "Logon failure: unknown user name or bad password.";
				break;
			case 1907:
				message = "The user's password must be changed.";
				break;
			case 1330:
				message = "Logon failure: the specified account password has expired.";
				break;
			case 1331:
				message = "Logon failure: account currently disabled.";
				break;
			case 1328:
				message = "Logon failure: account logon time restriction violation.";
				break;
			case 1909:
				message = "The referenced account is currently locked out and may not be logged on to.";
				break;
			case 5:
				message = "The user does not have a permission to access the server.";
				break;
			default:
				message = "Unkownn error code:" + errorCode;
			}
			throw new RdpProtocolException(message);
		}
	}
	
	/**
	 * Maps the failure code returned by receiveConnectConfirm to text; codes outside 1 to 5 give
	 * "Unknown".
	 */
	public static final String describeFailure(int reason) {
		String message = "Unknown";
		switch (reason) {
		case 1:
			message = "The server requires that the client support Enhanced RDP Security with either TLS 1.0 or CredSSP. If only CredSSP was requested then the server only supports TLS.";
			break;
		case 2:
			message = "The server is configured to only use Standard RDP Security mechanisms and does not support any External Security Protocols.";
			break;
		case 3:
			message = "The server does not possess a valid authentication certificate and cannot initialize the External Security Protocol Provider.";
			break;
		case 4:
			message = "The list of requested security protocols is not consistent with the current security protocol in effect. This error is only possible when the Direct Approach is used and an External Security Protocol is already being used.";
			break;
		case 5:
			message = "The server requires that the client support Enhanced RDP Security with CredSSP.";
		}
		return message;
	}
	
	
	/**
	 * A first byte of 3 marks a TPKT frame with a 16-bit big-endian length. Otherwise the frame is
	 * fast-path, and its second byte is the length, or when its top bit is set, the high part of a
	 * 15-bit length. Fast-path payloads are handed to dataHandler and the loop reads on. A TPKT
	 * frame ends the loop, and its 3-byte X.224 data header is checked and skipped.
	 */
	public final DataView receiveData() throws IOException, RdpProtocolException, CryptoException {
		byte[] tmp = new byte[2];
		int length;
		while (true) {
			if (!running)
				break;
			transport.readFully(tmp);
			int count = 2;
			byte type = tmp[0];
			if (type == 3) {
				transport.readFully(tmp);
				length = (tmp[0] & 255) << 8 | tmp[1] & 255;
				count = 4;
			} else {
				length = tmp[1] & 255;
				if ((length & 128) != 0) {
					// Clears bit 7 and appends the next byte; 0x81 followed by 0x20 gives 288,
					// less 3 header bytes leaves 285.
					length = (length & -129) << 8 | transport.readByte() & 255;
					count = 3;
				}
			}
			length -= count;
			// A TPKT frame needs at least the 3 X.224 bytes read after the loop.
			if (length < 0 || (count == 4 && length < 3)) {
				throw new RdpProtocolException("invalid packet length: " + length);
			}
			receiveBuffer.reset(length);
			transport.readInto(receiveBuffer, length);
			if (count == 4)
				break;
			this.dataHandler.processFastPathUpdates(this.receiveBuffer, type);
		}
		receiveBuffer.skipPosition(1);
		length = receiveBuffer.getByte();
		if (length == 240) {
			receiveBuffer.skipPosition(1);
			return receiveBuffer;
		} else {
			throw new RdpProtocolException("invalid X.224 Data Protocol Data Unit (PDU).");
		}
	}

	/**
	 * Prefers config.routingToken, adding CR LF when the last byte is not LF and the
	 * second-to-last is not CR; e.g. a 5-byte token becomes 7 bytes. Otherwise builds a cookie
	 * line from the username cut to 9 characters, encoded with the platform charset. Returns null
	 * when neither exists.
	 */
	private final byte[] buildRoutingToken(String username) {
		byte[] bts = config.routingToken;
		if (config.routingToken!=null && config.routingToken.length!=0) {
			int length = config.routingToken.length;
			if(length >=2 && (config.routingToken[length-1]==0x0a || config.routingToken[length-2]==0x0d)) {
				bts = config.routingToken;
			} else { 
				bts = new byte[config.routingToken.length +2];
				System.arraycopy(config.routingToken, 0, bts, 0, length);
				bts[bts.length -2] = 0x0d;
				bts[bts.length -1] = 0x0a;
			}
		} else if(username !=null && username.length()>0){
			if(username.length()>9) {
				username = username.substring(0,9);
			}
			String key = "Cookie: mstshash=" + username + "\r\n";
			bts = key.getBytes();
		}
		return bts;
	}
	
	/**
	 * 19 fixed bytes: 4 for the TPKT header, 7 for the X.224 request (length indicator, code 224,
	 * two 16-bit references, class byte) and 8 for the negotiation request. The token sits between
	 * the X.224 part and the negotiation request.
	 */
	public final void sendConnectionRequest(String username, int requestedProtocols) throws IOException, RdpProtocolException {
		byte[] buffer = this.buildRoutingToken(username);
		int len = buffer == null ? 0 : buffer.length;
		int length = len + 19;
		DataView buff = new DataView(length);
		PdfPrintAction.writeTpktHeader(buff, length);
		// Excludes the 4 header bytes and this indicator byte itself; a 20-byte token gives length
		// 39 and indicator 34.
		buff.setByte(length-5);
		buff.setByte(224);
		buff.setBigEndian16(0);
		buff.setBigEndian16(0);
		buff.setByte(0);
		if (len > 0) {
			buff.setBytes(buffer);
		}
		buff.setByte(1);
		buff.setByte(0);
		// Negotiation request: type 1, flags 0, block length 8, then the requested protocol bits.
		buff.setLittleEndian16(8);
		buff.setLittleEndian32(requestedProtocols);
		buff.markEnd();
		this.transport.send(buff);
		if(log.isLoggable(Level.FINER)) {
			log.finer("Connectin Request Protocol: " + requestedProtocols + " @" + config.server);
		}
	}
 
	
}
