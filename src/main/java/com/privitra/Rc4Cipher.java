package com.privitra;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Stateful RC4 key stream: every call continues where the previous one stopped.
 */
public final class Rc4Cipher {

	private final RC4Engine engine = new RC4Engine();

	public void setKey(byte[] key) {
		engine.init(true, new KeyParameter(key));
	}

	public void process(byte[] in, int inOff, int len, byte[] out, int outOff) {
		engine.processBytes(in, inOff, len, out, outOff);
	}

	public void crypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
		process(in, inOff, len, out, outOff);
	}
}
