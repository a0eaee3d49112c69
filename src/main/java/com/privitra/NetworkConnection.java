package com.privitra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import net.renvatec.utils.DataView;

/**
 * The TCP (later TLS) stream to the RDP server. RdpConnection swaps input and output for TLS
 * streams after the X.224 negotiation; everything here reads and writes through them.
 */
public final class NetworkConnection {

	public Socket socket;
	public SSLSocket sslSocket;
	public String[] cipherSuites;
	public InputStream input;
	public OutputStream output;

	private final boolean randomIP;

	public NetworkConnection(boolean randomIP) {
		this.randomIP = randomIP;
	}

	/**
	 * server may list several hosts separated by commas: they are tried in order, or in random
	 * order with randomIP, until one accepts; that one is returned.
	 */
	public String connect(String server, int port) throws IOException {
		List<String> hosts = new ArrayList<String>(Arrays.asList(server.split(",")));
		if (randomIP) {
			Collections.shuffle(hosts);
		}
		IOException last = null;
		for (String host : hosts) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(host.trim(), port));
				s.setTcpNoDelay(true);
				socket = s;
				sslSocket = null;
				input = new BufferedInputStream(s.getInputStream());
				output = new BufferedOutputStream(s.getOutputStream());
				return host.trim();
			} catch (IOException e) {
				s.close();
				last = e;
			}
		}
		throw last;
	}

	public void readFully(byte[] buffer) throws IOException {
		DataView.readFully(input, buffer, 0, buffer.length);
	}

	public int readByte() throws IOException {
		int b = input.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	/** Fills the first n bytes of view, which the caller has reset to n. */
	public void readInto(DataView view, int n) throws IOException {
		DataView.readFully(input, view.getData(), 0, n);
	}

	/** Sends the bytes from 0 to the view's end. */
	public void send(DataView view) throws IOException {
		output.write(view.getData(), 0, view.getEnd());
		output.flush();
	}

	/**
	 * CredSSP (NLA) over the TLS stream, bound to the public key of the server's certificate. A
	 * rejected sign-in is thrown as RdpException carrying the domain names the server reported
	 * (DNS domain, NetBIOS domain and NetBIOS computer).
	 */
	public void authenticate(String domain, String user, String password, String host) throws IOException, RdpException {
		byte[] publicKey = SubjectPublicKeyInfo.getInstance(sslSocket.getSession().getPeerCertificates()[0].getPublicKey().getEncoded())
				.getPublicKeyData().getBytes();
		CredSspClient credSsp = new CredSspClient();
		try {
			credSsp.authenticate(domain, user, password, publicKey, ASN1OutputStream.create(output, ASN1Encoding.DER),
					new ASN1InputStream(input), host);
		} catch (RdpProtocolException | GeneralSecurityException | RuntimeException e) {
			RdpException ex = new RdpException("NLA sign-in failed: " + e.getMessage());
			if (credSsp.ntlm != null) {
				ex.dnsDomain = credSsp.ntlm.dnsDomain;
				ex.netbiosDomain = credSsp.ntlm.netbiosDomain;
				ex.netbiosComputer = credSsp.ntlm.netbiosServer;
			}
			throw ex;
		}
	}

	public void close() {
		try {
			if (sslSocket != null) {
				sslSocket.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignored) {
		}
	}
}
