package com.privitra;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * MD4 of a whole buffer (the NT password hash).
 */
public final class Md4Digest {

	public byte[] digest(byte[] data) {
		MD4Digest md = new MD4Digest();
		md.update(data, 0, data.length);
		byte[] out = new byte[md.getDigestSize()];
		md.doFinal(out, 0);
		return out;
	}
}
