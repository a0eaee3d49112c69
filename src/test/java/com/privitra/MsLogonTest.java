package com.privitra;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class MsLogonTest {

	@Test
	void keyExchangeAgreesWithServer() {
		assertEquals(445, DiffieHellman.modPow(4, 13, 497));
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xfb },
				DiffieHellman.toBytes(2147483643L));
		// the server's side, as UltraVNC computes it
		long gen = 1000003, mod = 2147483629L, serverPrivate = 123456789;
		long serverPublic = DiffieHellman.modPow(gen, serverPrivate, mod);
		DiffieHellman dh = new DiffieHellman(gen, mod);
		long clientPublic = dh.generatePublicValue();
		assertTrue(dh.privateKey >= 0 && dh.privateKey < dh.maxValue);
		assertEquals(DiffieHellman.modPow(clientPublic, serverPrivate, mod),
				DiffieHellman.modPow(serverPublic, dh.privateKey, mod));
	}

	@Test
	void cipherIsCbcWithMirroredKey() throws Exception {
		byte[] key = { 1, 2, 3, 4, 5, 6, 7, (byte) 0x80 };
		byte[] data = "user\0\0\0\0password".getBytes("ISO-8859-1");
		byte[] mirrored = new byte[8];
		for (int i = 0; i < 8; i++) {
			for (int bit = 0; bit < 8; bit++) {
				if ((key[i] & (1 << bit)) != 0) mirrored[i] |= 0x80 >> bit;
			}
		}
		Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mirrored, "DES"));
		byte[] expected = new byte[16];
		byte[] chain = key.clone();
		for (int block = 0; block < 2; block++) {
			byte[] b = new byte[8];
			for (int i = 0; i < 8; i++) b[i] = (byte) (data[block * 8 + i] ^ chain[i]);
			chain = ecb.doFinal(b);
			System.arraycopy(chain, 0, expected, block * 8, 8);
		}
		new KeyedCipher(key).encrypt(data, data, key);
		assertArrayEquals(expected, data);
	}
}
