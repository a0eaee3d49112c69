package net.renvatec.secure;

import com.privitra.DisconnectException;
import com.privitra.McsChannelHandler;
import com.privitra.NetworkConnection;
import com.privitra.Rc4Cipher;
import com.privitra.RdpConnection;
import com.privitra.RdpException;
import com.privitra.RdpProtocolException;
import com.privitra.RedirectInfo;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.Certificate;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * RDP security layer over MCS: connects (X.224 negotiation, MCS connect, attach and joins),
 * runs standard RDP security (RSA client random, RC4 with MAC) when no TLS is negotiated, sends
 * the Client Info PDU, answers licensing, and on receive strips MCS and security headers, routes
 * virtual channel data to the ChannelFactory and returns what belongs to the global channel.
 */
public class SecureLayer {

	private static final Logger log = Logger.getLogger(SecureLayer.class.getName());

	private static final int SEC_EXCHANGE_PKT = 0x0001;
	private static final int SEC_ENCRYPT = 0x0008;
	private static final int SEC_INFO_PKT = 0x0040;
	private static final int SEC_LICENSE_PKT = 0x0080;
	private static final int SEC_REDIRECTION_PKT = 0x0400;

	private static final int GLOBAL_CHANNEL = 1003;

	private static final byte[] PAD_54 = new byte[40];
	private static final byte[] PAD_92 = new byte[48];
	static {
		Arrays.fill(PAD_54, (byte) 0x36);
		Arrays.fill(PAD_92, (byte) 0x5c);
	}

	/** True while standard RDP security encrypts the traffic. */
	public boolean encryption = false;

	private final ChannelFactory channelFactory;
	private final RdpConfig config;
	private final McsChannelHandler mcs;
	private boolean connected = false;
	/** Licensing finished: without encryption no security header follows any more. */
	private boolean licenceDone = false;

	private byte[] clientRandom = new byte[32];
	private byte[] serverRandom;
	private byte[] modulus;
	private byte[] exponent;
	private int encryptionMethod;

	private int rc4KeyLength;
	private byte[] signKey;
	private byte[] encryptKey, encryptUpdateKey, decryptKey, decryptUpdateKey;
	private final Rc4Cipher encryptCipher = new Rc4Cipher();
	private final Rc4Cipher decryptCipher = new Rc4Cipher();
	private int encryptCount, decryptCount;

	private byte[] licenceSignKey;
	private byte[] licenceKey;

	public SecureLayer(ChannelFactory channelFactory, RdpConfig config) {
		this.channelFactory = channelFactory;
		this.config = config;
		mcs = new McsChannelHandler(channelFactory, config);
		mcs.secureLayer = this;
	}

	public int getUserID() {
		return mcs.userId;
	}

	public boolean isConnected() {
		return connected;
	}

	/** Bytes of security data in a fast-path PDU: the 8-byte MAC when encrypting, else 0. */
	public int getIOSecrityHeaderLen() {
		return encryption ? 8 : 0;
	}

	private int headerLength(int secFlags) {
		if ((secFlags & SEC_ENCRYPT) != 0) return 12;
		return licenceDone ? 0 : 4;
	}

	/**
	 * A packet with room for the MCS and security headers ahead of length bytes of payload; the
	 * position is at the payload. secFlags are the security header flags it will be sent with.
	 */
	public DataView init(int secFlags, int length) {
		int hdr = headerLength(secFlags);
		DataView packet = mcs.allocatePdu(length + hdr);
		packet.setStart(packet.getPosition());
		packet.skipPosition(hdr);
		return packet;
	}

	public void send(DataView packet, int secFlags) throws IOException, CryptoException {
		sendToChannel(packet, secFlags, GLOBAL_CHANNEL);
	}

	public synchronized void sendToChannel(DataView packet, int secFlags, int channelId) throws IOException, CryptoException {
		int hdr = headerLength(secFlags);
		int start = packet.getStart();
		if (hdr > 0) {
			packet.setPosition(start);
			packet.setLittleEndian32(secFlags);
		}
		if ((secFlags & SEC_ENCRYPT) != 0) {
			int dataStart = start + 12;
			int length = packet.getEnd() - dataStart;
			byte[] data = packet.getData();
			System.arraycopy(sign(signKey, data, dataStart, length), 0, data, start + 4, 8);
			encrypt(data, dataStart, length);
		}
		packet.setStart(0);
		// the MCS header starts after the 7 bytes of TPKT and X.224 data header
		packet.setPosition(7);
		packet.pushPosition();
		mcs.sendPdu(packet, channelId);
	}

	/**
	 * Sends a fast-path input PDU built as header byte, length byte, 8 bytes for the MAC when
	 * encrypting, then the events.
	 */
	public synchronized void sendFastPathInput(DataView packet) throws IOException, CryptoException {
		if (encryption) {
			byte[] data = packet.getData();
			int length = packet.getEnd() - 10;
			System.arraycopy(sign(signKey, data, 10, length), 0, data, 2, 8);
			encrypt(data, 10, length);
		}
		synchronized (mcs.transport) {
			mcs.transport.transport.send(packet);
		}
	}

	/** Decrypts a received fast-path PDU after its 8-byte MAC; the position ends at the data. */
	public void decryptBuffer(DataView data) throws CryptoException {
		data.skipPosition(8);
		decrypt(data.getData(), data.getPosition(), data.getEnd() - data.getPosition());
	}

	public void connect(String server, int flags, String domain, String user, String password, String shell, String directory)
			throws IOException, RdpProtocolException, CryptoException, RdpException {
		RdpConnection transport = mcs.transport;
		NetworkConnection net = transport.transport;
		if (config.enableTLSV1) {
			net.cipherSuites = RdpConfig.RDP_TLS_V1;
		}
		int requested = 1;
		if (config.useCredSSP != RdpConfig.CREDSSP_FALSE) requested |= 2;
		if (config.redirect != null) requested |= 4;
		while (true) {
			// a group's session names the one server it reached (execute() records its use there)
			config.server = net.connect(server, config.port);
			transport.sendConnectionRequest(user, requested);
			int failure = transport.receiveConnectConfirm();
			if (failure == 0) break;
			net.close();
			// a server that allows standard RDP security only is asked again for it
			if (failure == 2 && requested != 0) {
				requested = 0;
				continue;
			}
			throw new RdpProtocolException(RdpConnection.describeFailure(failure));
		}
		transport.dataHandler = config.rdp;
		transport.running = true;

		connectMcs();
		channelFactory.registSecureLayer(this);
		if (encryption) {
			sendClientRandom();
		}
		connected = true;
		sendInfo(flags, domain, user, password, shell, directory);
	}

	private void connectMcs() throws IOException, RdpProtocolException, CryptoException {
		RdpConnection transport = mcs.transport;
		DataView userData = mcs.buildConnectData();
		DataView body = new DataView(userData.getEnd() + 128);
		McsChannelHandler.writeBerHeader(body, 4, 1);
		body.setByte(1);
		McsChannelHandler.writeBerHeader(body, 4, 1);
		body.setByte(1);
		McsChannelHandler.writeBerHeader(body, 1, 1);
		body.setByte(0xff);
		McsChannelHandler.writeDomainParameters(body, 34, 2, 0, 0xffff);
		McsChannelHandler.writeDomainParameters(body, 1, 1, 1, 0x420);
		McsChannelHandler.writeDomainParameters(body, 0xffff, 0xfc17, 0xffff, 0xffff);
		McsChannelHandler.writeBerHeader(body, 4, userData.getEnd());
		body.copyFromPacket(userData, 0, body.getPosition(), userData.getEnd());
		body.skipPosition(userData.getEnd());
		body.markEnd();

		DataView packet = RdpConnection.newPacket(body.getEnd() + 6);
		McsChannelHandler.writeBerHeader(packet, 0x7f65, body.getEnd());
		packet.copyFromPacket(body, 0, packet.getPosition(), body.getEnd());
		packet.skipPosition(body.getEnd());
		packet.markEnd();
		transport.sendPacket(packet);

		DataView data = transport.receiveData();
		McsChannelHandler.readExpectedTag(data, 0x7f66);
		McsChannelHandler.readExpectedTag(data, 10);
		int result = data.getByte();
		if (result != 0) {
			throw new RdpProtocolException("MCS connect failed, result " + result);
		}
		data.skipPosition(McsChannelHandler.readExpectedTag(data, 2));
		data.skipPosition(McsChannelHandler.readExpectedTag(data, 0x30));
		int length = McsChannelHandler.readExpectedTag(data, 4);
		parseServerData(data, data.getPosition() + length);

		// Erect Domain (subHeight 0, subInterval 0), then Attach User
		packet = RdpConnection.newPacket(5);
		packet.setByte(1 << 2);
		packet.setBigEndian16(0x0100);
		packet.setBigEndian16(0x0100);
		packet.markEnd();
		transport.sendPacket(packet);
		packet = RdpConnection.newPacket(1);
		packet.setByte(10 << 2);
		packet.markEnd();
		transport.sendPacket(packet);

		data = transport.receiveData();
		int tag = data.getByte();
		if (tag >> 2 != 11) {
			throw new RdpProtocolException("Expected AUcf got " + tag);
		}
		result = data.getByte();
		if (result != 0) {
			throw new RdpProtocolException("MCS attach user failed, result " + result);
		}
		if ((tag & 2) != 0) {
			mcs.userId = data.getBigEndian16();
		}

		mcs.sendChannelJoinRequest(mcs.userId + 1001);
		mcs.receiveChannelJoinConfirm();
		mcs.sendChannelJoinRequest(GLOBAL_CHANNEL);
		mcs.receiveChannelJoinConfirm();
		for (int i = 0; i < channelFactory.getChannelCount(); i++) {
			mcs.sendChannelJoinRequest(channelFactory.getChannelId(i));
			mcs.receiveChannelJoinConfirm();
		}
	}

	/** GCC Conference Create Response: the server data blocks follow "McDn" and a PER length. */
	private void parseServerData(DataView data, int end) throws RdpProtocolException, CryptoException {
		byte[] bytes = data.getData();
		int pos = data.getPosition();
		while (pos + 4 <= end && !(bytes[pos] == 'M' && bytes[pos + 1] == 'c' && bytes[pos + 2] == 'D' && bytes[pos + 3] == 'n')) {
			pos++;
		}
		if (pos + 4 > end) {
			throw new RdpProtocolException("Invalid MCS connect response");
		}
		data.setPosition(pos + 4);
		int length = data.getByte();
		if ((length & 0x80) != 0) {
			data.getByte();
		}
		while (data.getPosition() + 4 <= end) {
			int blockStart = data.getPosition();
			int type = data.getLittleEndian16();
			int blockLength = data.getLittleEndian16();
			if (blockLength < 4) break;
			switch (type) {
				case 0x0c01:
					config.serverCapability.version = data.getLittleEndian32();
					config.serverCapability.supportEarlyCapability = blockLength >= 16;
					break;
				case 0x0c02:
					parseSecurityData(data);
					break;
				default:
					break;
			}
			data.setPosition(blockStart + blockLength);
		}
	}

	private void parseSecurityData(DataView data) throws RdpProtocolException, CryptoException {
		encryptionMethod = data.getLittleEndian32();
		int level = data.getLittleEndian32();
		if (encryptionMethod == 0 && level == 0) {
			return;
		}
		if (encryptionMethod == 0x10) {
			throw new RdpProtocolException("FIPS encryption is not supported");
		}
		int randomLength = data.getLittleEndian32();
		int certLength = data.getLittleEndian32();
		serverRandom = data.getBytes(randomLength);
		int certEnd = data.getPosition() + certLength;
		int version = data.getLittleEndian32() & 0x7fffffff;
		if (version == 1) {
			// proprietary certificate: RSA1 public key blob
			data.skipPosition(8);
			data.skipPosition(4);
			data.skipPosition(4);
			int keyLength = data.getLittleEndian32();
			int bitLength = data.getLittleEndian32();
			data.skipPosition(4);
			exponent = reverse(data.getBytes(4));
			modulus = reverse(data.getBytes(bitLength / 8));
			data.skipPosition(keyLength - bitLength / 8);
		} else if (version == 2) {
			// X.509 chain: the key is in the last certificate
			int count = data.getLittleEndian32();
			byte[] cert = null;
			for (int i = 0; i < count; i++) {
				cert = data.getBytes(data.getLittleEndian32());
			}
			try {
				org.bouncycastle.asn1.pkcs.RSAPublicKey key = org.bouncycastle.asn1.pkcs.RSAPublicKey
						.getInstance(Certificate.getInstance(cert).getSubjectPublicKeyInfo().parsePublicKey());
				modulus = unsigned(key.getModulus());
				exponent = unsigned(key.getPublicExponent());
			} catch (IOException | RuntimeException e) {
				throw new CryptoException("Invalid server certificate: " + e.getMessage());
			}
		} else {
			throw new RdpProtocolException("Unknown server certificate version " + version);
		}
		data.setPosition(certEnd);
		encryption = true;
	}

	private void sendClientRandom() throws IOException, CryptoException {
		new SecureRandom().nextBytes(clientRandom);
		byte[] crypted = rsaEncrypt(clientRandom, modulus, exponent);
		int length = crypted.length + 8;
		DataView packet = init(SEC_EXCHANGE_PKT, length + 4);
		packet.setLittleEndian32(length);
		packet.setBytes(crypted);
		packet.skipPosition(8);
		packet.markEnd();
		send(packet, SEC_EXCHANGE_PKT);
		generateKeys();
	}

	/** MS-RDPBCGR 5.3.5.1: session keys from the client and server randoms. */
	private void generateKeys() throws CryptoException {
		byte[] preMaster = new byte[48];
		System.arraycopy(clientRandom, 0, preMaster, 0, 24);
		System.arraycopy(serverRandom, 0, preMaster, 24, 24);
		byte[] master = hash48(preMaster, clientRandom, serverRandom, 'A');
		byte[] keyBlock = hash48(master, clientRandom, serverRandom, 'X');
		signKey = Arrays.copyOf(keyBlock, 16);
		decryptKey = hash16(Arrays.copyOfRange(keyBlock, 16, 32), clientRandom, serverRandom);
		encryptKey = hash16(Arrays.copyOfRange(keyBlock, 32, 48), clientRandom, serverRandom);
		if (encryptionMethod == 2) {
			rc4KeyLength = 16;
		} else {
			rc4KeyLength = 8;
			reduceKey(signKey);
			reduceKey(decryptKey);
			reduceKey(encryptKey);
		}
		encryptUpdateKey = encryptKey.clone();
		decryptUpdateKey = decryptKey.clone();
		encryptCipher.setKey(Arrays.copyOf(encryptKey, rc4KeyLength));
		decryptCipher.setKey(Arrays.copyOf(decryptKey, rc4KeyLength));
		encryptCount = 0;
		decryptCount = 0;
	}

	private void reduceKey(byte[] key) {
		key[0] = (byte) 0xd1;
		if (encryptionMethod == 1) {
			key[1] = 0x26;
			key[2] = (byte) 0x9e;
		}
	}

	private void encrypt(byte[] data, int offset, int length) throws CryptoException {
		if (encryptCount == 4096) {
			updateKey(encryptKey, encryptUpdateKey);
			encryptCipher.setKey(Arrays.copyOf(encryptKey, rc4KeyLength));
			encryptCount = 0;
		}
		encryptCipher.process(data, offset, length, data, offset);
		encryptCount++;
	}

	private void decrypt(byte[] data, int offset, int length) throws CryptoException {
		if (decryptCount == 4096) {
			updateKey(decryptKey, decryptUpdateKey);
			decryptCipher.setKey(Arrays.copyOf(decryptKey, rc4KeyLength));
			decryptCount = 0;
		}
		decryptCipher.process(data, offset, length, data, offset);
		decryptCount++;
	}

	/** MS-RDPBCGR 5.3.7.1: the key for the next 4096 packets. */
	private void updateKey(byte[] key, byte[] updateKey) throws CryptoException {
		MessageDigest sha1 = digest("SHA-1");
		MessageDigest md5 = digest("MD5");
		sha1.update(updateKey, 0, rc4KeyLength);
		sha1.update(PAD_54);
		sha1.update(key, 0, rc4KeyLength);
		md5.update(updateKey, 0, rc4KeyLength);
		md5.update(PAD_92);
		md5.update(sha1.digest());
		byte[] next = md5.digest();
		Rc4Cipher rc4 = new Rc4Cipher();
		rc4.setKey(Arrays.copyOf(next, rc4KeyLength));
		rc4.process(next, 0, rc4KeyLength, key, 0);
		if (rc4KeyLength == 8) {
			reduceKey(key);
		}
	}

	/** The 8-byte MAC (MS-RDPBCGR 5.3.6.1) over length bytes of data at offset. */
	private byte[] sign(byte[] key, byte[] data, int offset, int length) throws CryptoException {
		return Arrays.copyOf(mac(key, rc4KeyLength, data, offset, length), 8);
	}

	private static byte[] mac(byte[] key, int keyLength, byte[] data, int offset, int length) throws CryptoException {
		MessageDigest sha1 = digest("SHA-1");
		MessageDigest md5 = digest("MD5");
		sha1.update(key, 0, keyLength);
		sha1.update(PAD_54);
		sha1.update(new byte[] { (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
		sha1.update(data, offset, length);
		md5.update(key, 0, keyLength);
		md5.update(PAD_92);
		md5.update(sha1.digest());
		return md5.digest();
	}

	private static byte[] hash48(byte[] in, byte[] salt1, byte[] salt2, char salt) throws CryptoException {
		byte[] out = new byte[48];
		MessageDigest sha1 = digest("SHA-1");
		MessageDigest md5 = digest("MD5");
		for (int i = 0; i < 3; i++) {
			byte[] pad = new byte[i + 1];
			Arrays.fill(pad, (byte) (salt + i));
			sha1.update(pad);
			sha1.update(in);
			sha1.update(salt1);
			sha1.update(salt2);
			md5.update(in);
			md5.update(sha1.digest());
			System.arraycopy(md5.digest(), 0, out, i * 16, 16);
		}
		return out;
	}

	private static byte[] hash16(byte[] in, byte[] salt1, byte[] salt2) throws CryptoException {
		MessageDigest md5 = digest("MD5");
		md5.update(in, 0, 16);
		md5.update(salt1);
		md5.update(salt2);
		return md5.digest();
	}

	private static MessageDigest digest(String name) throws CryptoException {
		try {
			return MessageDigest.getInstance(name);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e.getMessage());
		}
	}

	/** Raw RSA of a little-endian value, returned little-endian in the modulus length. */
	private static byte[] rsaEncrypt(byte[] value, byte[] modulus, byte[] exponent) {
		BigInteger m = new BigInteger(1, reverse(value));
		byte[] c = unsigned(m.modPow(new BigInteger(1, exponent), new BigInteger(1, modulus)));
		byte[] out = new byte[modulus.length];
		System.arraycopy(c, 0, out, out.length - c.length, c.length);
		return reverse(out);
	}

	private static byte[] unsigned(BigInteger value) {
		byte[] b = value.toByteArray();
		int skip = 0;
		while (skip < b.length - 1 && b[skip] == 0) skip++;
		return Arrays.copyOfRange(b, skip, b.length);
	}

	private static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	/** TS_INFO_PACKET with the extended info: client address, time zone, performance flags and the auto-reconnect cookie. */
	private void sendInfo(int flags, String domain, String user, String password, String shell, String directory)
			throws IOException, CryptoException {
		byte[] dom = utf16(domain), usr = utf16(user), pwd = utf16(password), sh = utf16(shell), dir = utf16(directory);
		byte[] address = utf16(config.hostaddress);
		byte[] clientDir = utf16("C:\\Windows\\System32\\mstscax.dll");
		byte[] cookie = autoReconnectCookie();
		int length = 18 + dom.length + usr.length + pwd.length + sh.length + dir.length + 10
				+ 4 + address.length + 2 + 2 + clientDir.length + 2 + 172 + 4 + 4 + 2 + cookie.length;
		int secFlags = SEC_INFO_PKT | (encryption ? SEC_ENCRYPT : 0);
		DataView packet = init(secFlags, length);
		packet.setLittleEndian32(0);
		packet.setLittleEndian32(flags);
		packet.setLittleEndian16(dom.length);
		packet.setLittleEndian16(usr.length);
		packet.setLittleEndian16(pwd.length);
		packet.setLittleEndian16(sh.length);
		packet.setLittleEndian16(dir.length);
		for (byte[] field : new byte[][] { dom, usr, pwd, sh, dir }) {
			packet.setBytes(field);
			packet.setLittleEndian16(0);
		}
		packet.setLittleEndian16(2);
		packet.setLittleEndian16(address.length + 2);
		packet.setBytes(address);
		packet.setLittleEndian16(0);
		packet.setLittleEndian16(clientDir.length + 2);
		packet.setBytes(clientDir);
		packet.setLittleEndian16(0);
		writeTimeZone(packet);
		packet.setLittleEndian32(0);
		packet.setLittleEndian32(config.performanceflags);
		packet.setLittleEndian16(cookie.length);
		packet.setBytes(cookie);
		packet.markEnd();
		send(packet, secFlags);
	}

	private static byte[] utf16(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * TS_TIME_ZONE_INFORMATION from config.timZone ("GMT-05:00" is a bias of 300 minutes) and
	 * config.timeZoneName.
	 */
	private void writeTimeZone(DataView packet) {
		int bias = 0;
		String tz = config.timZone;
		if (tz != null && tz.length() > 3) {
			String[] hm = tz.substring(4).split(":");
			try {
				bias = Integer.parseInt(hm[0]) * 60 + (hm.length > 1 ? Integer.parseInt(hm[1]) : 0);
				if (tz.charAt(3) == '+') bias = -bias;
			} catch (NumberFormatException ignored) {
			}
		}
		String name = config.timeZoneName != null ? config.timeZoneName : (tz == null ? "" : tz);
		packet.setLittleEndian32(bias);
		packet.setUnicodeString(name, 64);
		packet.skipPosition(16);
		packet.setLittleEndian32(0);
		packet.setUnicodeString(name, 64);
		packet.skipPosition(16);
		packet.setLittleEndian32(0);
	}

	/** ARC_CS_PRIVATE_PACKET for the logon the server reported, so a reconnect returns to it. */
	private byte[] autoReconnectCookie() throws CryptoException {
		if (config.session == null || config.session.random == null || config.session.random.length != 16) {
			return new byte[0];
		}
		DataView cookie = new DataView(28);
		cookie.setLittleEndian32(28);
		cookie.setLittleEndian32(1);
		cookie.setLittleEndian32(config.session.logId);
		try {
			Mac hmac = Mac.getInstance("HmacMD5");
			hmac.init(new SecretKeySpec(config.session.random, "HmacMD5"));
			cookie.setBytes(hmac.doFinal(encryption ? clientRandom : new byte[32]));
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e.getMessage());
		}
		return cookie.getData();
	}

	/**
	 * Next PDU of the global channel, its share-control header at the position. Licensing and
	 * channel data are handled here on the way.
	 */
	public DataView receive() throws IOException, RdpProtocolException, CryptoException, InterruptedException {
		while (true) {
			DataView data = mcs.transport.receiveData();
			int type = data.getByte() >> 2;
			if (type == 8) {
				disconnect();
				throw new EOFException("Disconnected by the server");
			}
			if (type != 26) {
				throw new RdpProtocolException("Expected MCS data, got " + type);
			}
			data.skipPosition(2);
			int channel = data.getBigEndian16();
			data.skipPosition(1);
			if ((data.getByte() & 0x80) != 0) {
				data.skipPosition(1);
			}
			if (encryption || !licenceDone) {
				int flags = data.getLittleEndian16();
				data.skipPosition(2);
				if (encryption && (flags & SEC_ENCRYPT) != 0) {
					data.skipPosition(8);
					decrypt(data.getData(), data.getPosition(), data.getEnd() - data.getPosition());
				}
				if ((flags & SEC_LICENSE_PKT) != 0) {
					processLicence(data);
					continue;
				}
				if ((flags & SEC_REDIRECTION_PKT) != 0) {
					if (processRedirectionPDU(data, config)) {
						disconnect();
						throw new DisconnectException();
					}
					continue;
				}
			}
			if (channel != GLOBAL_CHANNEL && channel != mcs.userId + 1001) {
				channelFactory.process(data, channel);
				continue;
			}
			return data;
		}
	}

	/**
	 * Client side of licensing (MS-RDPELE): a license request is answered with a new-license
	 * request, a platform challenge with its response; a license or STATUS_VALID_CLIENT ends it.
	 */
	private void processLicence(DataView data) throws IOException, CryptoException, RdpProtocolException {
		int type = data.getByte();
		data.skipPosition(3);
		switch (type) {
			case 0x01: {
				byte[] random = data.getBytes(32);
				// keys from a zero premaster secret and zero client random
				byte[] zero = new byte[32];
				byte[] master = hash48(new byte[48], zero, random, 'A');
				byte[] keyBlock = hash48(master, random, zero, 'A');
				licenceSignKey = Arrays.copyOf(keyBlock, 16);
				licenceKey = hash16(Arrays.copyOfRange(keyBlock, 16, 32), zero, random);
				sendNewLicenceRequest();
				break;
			}
			case 0x02:
				sendPlatformChallengeResponse(data);
				break;
			case 0x03:
			case 0x04:
				licenceDone = true;
				break;
			case 0xff: {
				int error = data.getLittleEndian32();
				if (error != 7) {
					log.warning("Licensing error " + error);
				}
				licenceDone = true;
				break;
			}
			default:
				log.warning("Unknown licensing message " + type);
		}
	}

	private void sendNewLicenceRequest() throws IOException, CryptoException {
		byte[] user = latin(config.username);
		byte[] host = latin(config.hostname);
		int length = 4 + 4 + 4 + 32 + 4 + 72 + 4 + user.length + 4 + host.length;
		DataView packet = init(SEC_LICENSE_PKT, length);
		packet.setByte(0x13);
		packet.setByte(3);
		packet.setLittleEndian16(length);
		packet.setLittleEndian32(1);
		packet.setLittleEndian32(0xff010000);
		packet.skipPosition(32);
		packet.setLittleEndian16(2);
		packet.setLittleEndian16(72);
		packet.skipPosition(72);
		packet.setLittleEndian16(0x0f);
		packet.setLittleEndian16(user.length);
		packet.setBytes(user);
		packet.setLittleEndian16(0x10);
		packet.setLittleEndian16(host.length);
		packet.setBytes(host);
		packet.markEnd();
		send(packet, SEC_LICENSE_PKT);
	}

	private static byte[] latin(String s) {
		return ((s == null ? "" : s) + "\0").getBytes(StandardCharsets.ISO_8859_1);
	}

	private void sendPlatformChallengeResponse(DataView data) throws IOException, CryptoException, RdpProtocolException {
		data.skipPosition(6);
		int tokenLength = data.getLittleEndian16();
		byte[] token = data.getBytes(tokenLength);
		byte[] plain = new byte[tokenLength];
		Rc4Cipher rc4 = new Rc4Cipher();
		rc4.setKey(licenceKey);
		rc4.process(token, 0, tokenLength, plain, 0);

		byte[] hwid = new byte[20];
		if (config.hardwareId != null) {
			System.arraycopy(config.hardwareId, 0, hwid, 0, Math.min(20, config.hardwareId.length));
		} else {
			hwid[0] = 2;
			byte[] host = config.hostname.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(host, 0, hwid, 4, Math.min(16, host.length));
		}
		byte[] sealed = new byte[tokenLength + 20];
		System.arraycopy(plain, 0, sealed, 0, tokenLength);
		System.arraycopy(hwid, 0, sealed, tokenLength, 20);
		byte[] signature = mac(licenceSignKey, 16, sealed, 0, sealed.length);
		byte[] cryptHwid = new byte[20];
		rc4 = new Rc4Cipher();
		rc4.setKey(licenceKey);
		rc4.process(hwid, 0, 20, cryptHwid, 0);

		int length = 4 + 4 + tokenLength + 4 + 20 + 16;
		DataView packet = init(SEC_LICENSE_PKT, length);
		packet.setByte(0x15);
		packet.setByte(3);
		packet.setLittleEndian16(length);
		packet.setLittleEndian16(1);
		packet.setLittleEndian16(tokenLength);
		packet.setBytes(token);
		packet.setLittleEndian16(1);
		packet.setLittleEndian16(20);
		packet.setBytes(cryptHwid);
		packet.setBytes(signature);
		packet.markEnd();
		send(packet, SEC_LICENSE_PKT);
	}

	public void disconnect() {
		connected = false;
		RdpConnection transport = mcs.transport;
		if (transport.running) {
			transport.running = false;
			try {
				DataView packet = RdpConnection.newPacket(2);
				packet.setByte((8 << 2) | 1);
				packet.setByte(0x80);
				packet.markEnd();
				transport.sendPacket(packet);
			} catch (IOException ignored) {
			}
		}
		transport.transport.close();
	}

	/**
	 * Reads RDP_SERVER_REDIRECTION_PACKET (from its flags field) into config.redirect and the
	 * connection settings the next connect uses. False when the server only informs
	 * (LB_NOREDIRECT).
	 */
	public static boolean processRedirectionPDU(DataView data, RdpConfig config) throws IOException, RdpProtocolException, CryptoException {
		data.skipPosition(4);
		RedirectInfo info = new RedirectInfo();
		info.sessionId = data.getLittleEndian32();
		int flags = info.flags = data.getLittleEndian32();
		if ((flags & 0x1) != 0) info.targetNetAddress = readString(data);
		byte[] loadBalanceInfo = (flags & 0x2) != 0 ? data.getBytes(data.getLittleEndian32()) : null;
		if ((flags & 0x4) != 0) info.user = readString(data);
		if ((flags & 0x8) != 0) info.domain = readString(data);
		if ((flags & 0x10) != 0) {
			info.pwdBytes = data.getBytes(data.getLittleEndian32());
			info.pwdEncrypted = (flags & 0x4000) != 0;
			if (!info.pwdEncrypted) info.password = trimNul(new String(info.pwdBytes, StandardCharsets.UTF_16LE));
		}
		String fqdn = (flags & 0x100) != 0 ? readString(data) : null;
		if ((flags & 0x200) != 0) readString(data);
		if ((flags & 0x1000) != 0) info.tsvUrlBytes = data.getBytes(data.getLittleEndian32());
		if ((flags & 0x8000) != 0) info.redirectionGuid = data.getBytes(data.getLittleEndian32());
		if ((flags & 0x10000) != 0) info.certificate = data.getBytes(data.getLittleEndian32());
		if ((flags & 0x800) != 0) {
			data.getLittleEndian32();
			int count = data.getLittleEndian32();
			info.addresses = new String[count];
			for (int i = 0; i < count; i++) {
				info.addresses[i] = readString(data);
			}
		}
		log.info("Redirection: " + info);
		if ((flags & 0x80) != 0) {
			return false;
		}
		config.redirect = info;
		config.sessionId = info.sessionId;
		if (info.targetNetAddress != null) {
			config.server = info.targetNetAddress;
		} else if (fqdn != null) {
			config.server = fqdn;
		}
		config.routingToken = loadBalanceInfo;
		if (info.user != null) config.username = info.user;
		if (info.domain != null) config.domain = info.domain;
		if (info.password != null) config.password = info.password;
		if (log.isLoggable(Level.FINE)) log.fine("Redirected to " + config.server);
		return true;
	}

	private static String readString(DataView data) {
		return trimNul(data.getUnicodeString(data.getLittleEndian32()));
	}

	private static String trimNul(String s) {
		int nul = s.indexOf('\0');
		return nul < 0 ? s : s.substring(0, nul);
	}
}
