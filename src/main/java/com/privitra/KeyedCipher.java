package com.privitra;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES-CBC as VNC uses it: the bits of each key byte are mirrored before use.
 */
public class KeyedCipher {
	private final byte[] key = new byte[8];

	public KeyedCipher(byte[] key8) {
		for (int i = 0; i < 8; i++) {
			key[i] = (byte) (Integer.reverse(key8[i] & 0xff) >>> 24);
		}
	}

	/**
	 * Encrypts the whole of in (a multiple of 8 bytes) into out, which may be the same array.
	 */
	public void encrypt(byte[] in, byte[] out, byte[] iv8) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv8, 0, 8));
			cipher.doFinal(in, 0, in.length, out, 0);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
