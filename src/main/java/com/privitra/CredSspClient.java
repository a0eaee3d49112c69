/*
 * Runs the client side of a CredSSP exchange over NTLM. It sends a TsRequest carrying an NTLM
 * negotiate token and reads the server's challenge. It then replies with the NTLM answer and a
 * sealed proof built from the public key, checks the server's sealed proof, and finally sends the
 * domain, user and password, sealed. readTsRequest and writeTsRequest convert TsRequest fields to
 * and from context-tagged ASN.1 sequences. authenticate keeps the server's first reply, the
 * SHA-256 digest and a new NtlmClient in fields. It chooses between sealing the raw key (version
 * below 5) and sealing a nonce-bound hash (5 and up).
 */
package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

public final class CredSspClient {
	
	/**
	 * Starts at 2 and only rises, to a higher version reported by the server; the comparison
	 * against 5 picks which kind of key proof is built and checked.
	 */
	private int protocolVersion = 2;
	
	/**
	 * Created only on the version 5+ path and kept so the same instance can compute the
	 * server-to-client hash after the client hash.
	 */
	private MessageDigest clientHashDigest;
	
	private TsRequest serverResponse;
	
	public NtlmClient ntlm;
	
	/**
	 * Fixed prefix bytes hashed ahead of the nonce and public key to form the client binding hash;
	 * the final zero byte is part of the hashed input.
	 */
	private static final byte[] clientHashPrefix = new byte[] { 67, 114, 101, 100, 83, 83, 80, 32, 67, 108, 105, 101, 110, 116, 45, 84, 111, 45, 83, 101, 114, 118, 101, 114, 32, 66, 105, 110, 100, 105, 110, 103, 32, 72, 97, 115, 104, 0 };

	/**
	 * Prefix hashed ahead of the same nonce and key to recompute the value the server must return.
	 */
	private static final byte[] serverHashPrefix = new byte[] { 67, 114, 101, 100, 83, 83, 80, 32, 83, 101, 114, 118, 101, 114, 45, 84, 111, 45, 67, 108, 105, 101, 110, 116, 32, 66, 105, 110, 100, 105, 110, 103, 32, 72, 97, 115, 104, 0 };
	
	/**
	 * Reads one TsRequest sequence. Tags 0 to 5 are accepted and any other tag throws. negoTokens
	 * stays null when the message has no tokens.
	 */
	private static TsRequest readTsRequest(ASN1InputStream reader) throws IOException {
		// The cast throws ClassCastException if the next object is not a DLSequence.
		DLSequence seq = (DLSequence)reader.readObject();

		List<byte[]> list = new ArrayList<byte[]>();
		TsRequest request = new TsRequest();

		Enumeration<?> e = seq.getObjects();
		while (e.hasMoreElements()) {
			// Each element is a context-tagged field, and its tag number selects the TsRequest
			// field it fills.
			ASN1TaggedObject obj = DERTaggedObject.getInstance(e.nextElement());
			switch (obj.getTagNo()) {
			
			case 0:
				request.version = ASN1Integer.getInstance(obj, false).getValue().intValue();
				break;
			
			case 1:
				// Each entry of the tag 1 sequence is a sequence whose first element is again a
				// sequence whose first element is a tagged octet string; only that string is kept
				// per entry, and an empty level throws.
				Enumeration<?> e2 = DLSequence.getInstance(obj, false).getObjects();
				while (e2.hasMoreElements()) {
					Enumeration<?> e3 = DLSequence.getInstance(e2.nextElement()).getObjects();
					if (e3.hasMoreElements()) {
						Enumeration<?> e4 = DLSequence.getInstance(e3.nextElement()).getObjects();
						if (e4.hasMoreElements()) {
							byte[] encoded = DEROctetString.getInstance((ASN1TaggedObject) e4.nextElement(), false).getOctets();
							list.add(encoded);
						} else
							throw new RuntimeException("More negotionation Token data needed");
					} else
						throw new RuntimeException("Negotionation Token data needed");
				}
				break;
			
			case 2:
				request.authInfo = DEROctetString.getInstance(obj, false).getOctets();
				break;
			
			case 3:
				request.pubKeyAuth = DEROctetString.getInstance(obj, false).getOctets();
				break;
			
			case 4:
				request.errorCode = ASN1Integer.getInstance(obj, false).getValue().intValue();
				break;

			case 5:
				request.clientNonce = DEROctetString.getInstance(obj, false).getOctets();
				break;

			default:
				throw new IllegalArgumentException("Invalid tag");
			
			}
		}
		// With no tokens, negoTokens stays null rather than a zero-length array, so authenticate's
		// length check on a reply without tokens fails on null.
		if (list.size() > 0)
			request.negoTokens = list.toArray(new byte[0][]);

		return request;
	}

	/**
	 * Writes tags 0, 1, 2, 3 and 5 in that order, omitting null fields; errorCode (tag 4) is never
	 * written and version is always written.
	 */
	private static void writeTsRequest(TsRequest request, ASN1OutputStream out) throws IOException {
		ASN1EncodableVector seqItems = new ASN1EncodableVector();
		seqItems.add(new DERTaggedObject(0, new ASN1Integer(request.version)));

		if (request.negoTokens != null) {
			ASN1EncodableVector tokensSeq = new ASN1EncodableVector();
			for (int i = 0; i < request.negoTokens.length; i++) {
				ASN1EncodableVector v = new ASN1EncodableVector();
				// Each token goes into its own one-element sequence under tag 0.
				v.add(new DERTaggedObject(0, new DEROctetString(request.negoTokens[i])));
				tokensSeq.add(new DERSequence(v));
			}
			seqItems.add(new DERTaggedObject(1, new DERSequence(tokensSeq)));
		}

		if (request.authInfo != null)
			seqItems.add(new DERTaggedObject(2, new DEROctetString(request.authInfo)));
		if (request.pubKeyAuth != null)
			seqItems.add(new DERTaggedObject(3, new DEROctetString(request.pubKeyAuth)));
		if (request.clientNonce != null)
			seqItems.add(new DERTaggedObject(5, new DEROctetString(request.clientNonce)));

		out.writeObject(new DERSequence(seqItems));
	}

	/**
	 * publicKey is both the input to the client proof and the reference the server's decrypted
	 * proof is compared with; malformed replies raise RdpProtocolException or RuntimeException.
	 */
	public final void authenticate(String domain, String username, String password, byte[] publicKey, ASN1OutputStream out, ASN1InputStream in, String client) throws IOException, GeneralSecurityException, RdpProtocolException {
		// setup NTLM transport
		ntlm = new NtlmClient(domain, username, password, client);
		
		//------------------------------------------------------------------------
		// < TsRequest: NEGOTIATE
		//------------------------------------------------------------------------
		
		TsRequest r1 = new TsRequest();
		// Every outgoing request advertises version 6, whatever protocolVersion holds.
		r1.version = 6;
		r1.negoTokens = new byte[1][];
		r1.negoTokens[0] = NtlmClient.buildNegotiateMessage();
		r1.authInfo = null;
		r1.pubKeyAuth = null;

		writeTsRequest(r1, out);
		// Flushing before the read pushes the message to the server, which must see it before it
		// answers.
		out.flush();

		//------------------------------------------------------------------------
		// > TsRequest: CHALLENGE
		//------------------------------------------------------------------------
		
		serverResponse = readTsRequest(in);
		if (serverResponse.version > protocolVersion)
			protocolVersion = serverResponse.version;
		
		//------------------------------------------------------------------------
		// < TsRequest: AUTHENTICATE, with encrypted public key
		//------------------------------------------------------------------------
		
		byte[] plainKey = publicKey;
		
		// The challenge must arrive as exactly one token.
		if (serverResponse.negoTokens.length != 1)
			throw new RuntimeException("Unexpected number of negotokens in CredSSP TSRequest: " + serverResponse.negoTokens.length);

		TsRequest r2 = new TsRequest();
		r2.version = 6;
		r2.negoTokens = new byte[1][];
		r2.negoTokens[0] = ntlm.processChallenge(serverResponse.negoTokens[0]);
		r2.authInfo = null;

		byte[] clientNonce = null;

		if (protocolVersion < 5) {
			// pubKeyAuth holds a 16-byte signature followed by the sealed data, so its length is
			// data plus 16; a 270-byte key gives 286 bytes.
			r2.pubKeyAuth = new byte[plainKey.length + 16];

			ntlm.sealMessage(plainKey, r2.pubKeyAuth, plainKey.length);

			byte[] signature = ntlm.nextSignature(plainKey, plainKey.length);
			System.arraycopy(signature, 0, r2.pubKeyAuth, 0, 16);
		} else {
			SecureRandom random = new SecureRandom();
			// 32 random bytes, sent as clientNonce (tag 5) and hashed in, so the server's answer
			// is bound to this exchange.
			byte[] nonce = new byte[32];
			random.nextBytes(nonce);
			r2.clientNonce = nonce;
			clientHashDigest = MessageDigest.getInstance("SHA-256");
			clientHashDigest.update(clientHashPrefix);
			clientHashDigest.update(nonce);
			clientHashDigest.update(plainKey);
			byte[] clientHash = clientHashDigest.digest();
			clientHashDigest.reset();

			// SHA-256 yields 32 bytes, so this pubKeyAuth is 48 bytes.
			r2.pubKeyAuth = new byte[clientHash.length + 16];

			ntlm.sealMessage(clientHash, r2.pubKeyAuth, clientHash.length);

			byte[] signature = ntlm.nextSignature(clientHash, clientHash.length);
			System.arraycopy(signature, 0, r2.pubKeyAuth, 0, 16);
		}

		writeTsRequest(r2, out);
		out.flush();

		//------------------------------------------------------------------------
		// > TsRequest: server's answer with pubKeyAuth
		//------------------------------------------------------------------------

		clientNonce = r2.clientNonce;
		
		TsRequest encryptedResponse;
		
		try {
			// Any IOException while reading, including a malformed reply, is reported as an
			// RdpProtocolException that mentions the NLA credentials; only a positive errorCode
			// counts as an error.
			encryptedResponse = readTsRequest(in);
			if (encryptedResponse.errorCode > 0) {
				throw new RdpProtocolException("CredSSP auth error:" + encryptedResponse.errorCode);
			} 
		} catch (IOException e) {
			throw new RdpProtocolException(e.getMessage() + "\r\nWrong credentials for NLA");
		}
		
		if (encryptedResponse.pubKeyAuth == null) {
			throw new RuntimeException("PubKeyAuth expected in TsRequest.");
		}

		// decrypt the data following the 16-byte signature in place
		ntlm.serverSealCipher.process(encryptedResponse.pubKeyAuth, 16, encryptedResponse.pubKeyAuth.length - 16, encryptedResponse.pubKeyAuth, 16);
		
		// The 16-byte signature is little-endian: a 4-byte version that must be 1, an 8-byte
		// checksum and a 4-byte sequence number.
		byte[] signature = Arrays.copyOf(encryptedResponse.pubKeyAuth, 16);
		
		ByteBuffer s = ByteBuffer.wrap(signature, 0, 16);
		s.order(ByteOrder.LITTLE_ENDIAN);
		
		int version = s.getInt();
		if (version != 1)
			throw new RdpProtocolException("Unsupported NTLM signature version:" + version);
		
		byte[] checksum = new byte[8];
		s.get(checksum, 0, 8);
		int seqNo = s.getInt();

		// The server's sequence number must equal ntlm.serverSequenceNumber, which is then
		// advanced by one.
		if (seqNo != ntlm.serverSequenceNumber)
			throw new RdpProtocolException("Invalid NTLM sequence number, expected " + ntlm.serverSequenceNumber + " actual:" + seqNo);

		// Advanced before the checksum check, so a failed check still leaves the counter moved on.
		ntlm.serverSequenceNumber++;

		// The checksum is recomputed over the decrypted bytes after offset 16 with the server
		// signing key, the server cipher and seqNo, and must match the 8 received bytes.
		if (!Arrays.equals(NtlmClient.computeChecksum(ntlm.serverSigningKey, ntlm.serverSealCipher, encryptedResponse.pubKeyAuth, 16, encryptedResponse.pubKeyAuth.length - 16, seqNo), checksum)) {
			throw new RdpProtocolException("Invalid NTLM signature");
		}

		// plainKey now holds the decrypted payload that followed the signature.
		plainKey = new byte[encryptedResponse.pubKeyAuth.length - 16];
		System.arraycopy(encryptedResponse.pubKeyAuth, 16, plainKey, 0, plainKey.length);

		if (protocolVersion < 5) {
			// Check against the server provided public key, but after
			// subtracting 1 from the low byte
			byte[] reduced = plainKey;
			// reduced is the same array as plainKey, so this changes plainKey too; for example, a
			// returned first byte of 0x31 becomes 0x30 and must match publicKey's 0x30.
			reduced[0]--;
			if (!Arrays.equals(publicKey, reduced)) {
				throw new RdpProtocolException("Invalid public key from the server");
			}
		} else {
			// This hashed blob is: "CredSSP Server-To-Client Binding Hash\0" + ClientNonce + SubjectPublicKey.
			clientHashDigest.update(serverHashPrefix);
			// clientNonce is the nonce sent in r2. It is non-null only on this branch, where version is 5
			// or above.
			clientHashDigest.update(clientNonce);
			clientHashDigest.update(publicKey);
			// The result must equal the decrypted payload byte for byte; it covers the original
			// publicKey and the nonce sent in r2.
			byte[] serverClientHash = clientHashDigest.digest();
			if (!Arrays.equals(serverClientHash, plainKey))
				throw new RdpProtocolException("Invalid SeverClientHash, probaby man in the middle attack.");
		}

		// Next, encrypt the credentials which will be sent to the server if
		// this ends successfully.
		ASN1EncodableVector v = new ASN1EncodableVector();
		// A null or empty value becomes a zero-length octet string, so all three tags are always
		// present.
		v.add(new DERTaggedObject(0, new DEROctetString(toUtf16Le(domain))));
		v.add(new DERTaggedObject(1, new DEROctetString(toUtf16Le(username))));
		v.add(new DERTaggedObject(2, new DEROctetString(toUtf16Le(password))));

		ByteArrayOutputStream ms = new ByteArrayOutputStream();
		ASN1OutputStream enc = new ASN1OutputStream(ms);
		// The inner credentials sequence is encoded first so its bytes can be wrapped as an octet
		// string in the outer sequence.
		enc.writeObject(new DERSequence(v));
		enc.flush();
		byte[] credentials = ms.toByteArray();

		// Send the credentials to the server.
		v = new ASN1EncodableVector();
		// Tag 0 holds 1, the CredSSP credential type for a password, and tag 1 holds the encoded
		// credentials.
		v.add(new DERTaggedObject(0, new ASN1Integer(1L)));
		v.add(new DERTaggedObject(1, new DEROctetString(credentials)));

		// Reusing the stream without reset would leave the inner bytes in front of the outer
		// sequence.
		ms.reset();
		enc.writeObject(new DERSequence(v));
		enc.flush();
		byte[] data = ms.toByteArray();

		TsRequest r6 = new TsRequest();
		r6.version = 6;
		// Uses the same layout as pubKeyAuth: 16 signature bytes followed by the sealed data.
		r6.authInfo = new byte[data.length + 16];

		ntlm.sealMessage(data, r6.authInfo, data.length);

		signature = ntlm.nextSignature(data, data.length);
		System.arraycopy(signature, 0, r6.authInfo, 0, 16);

		//------------------------------------------------------------------------
		// < TsRequest: encrypted credentials
		//------------------------------------------------------------------------

		writeTsRequest(r6, out);
		// No reply is read after the credentials; the method returns once they are flushed.
		out.flush();
	}

	/**
	 * Null or empty input gives a zero-length array; UTF-16LE writes no byte-order mark, so "ab"
	 * gives 4 bytes.
	 */
	private final static byte[] toUtf16Le(String value) throws UnsupportedEncodingException {
		if (value == null || value.length() <= 0)
			return new byte[0];
		return value.getBytes("UTF-16LE");
	}

}
