package com.privitra;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The 64-bit Diffie-Hellman exchange of UltraVNC MS-Logon II: values stay below 2^31 - 1.
 */
public class DiffieHellman {
	private static final SecureRandom random = new SecureRandom();
	public long maxValue = (1L << 31) - 1;
	public long generator;
	public long modulus;
	public long privateKey;

	public DiffieHellman(long generator, long modulus) {
		this.generator = generator;
		this.modulus = modulus;
	}

	public long generatePublicValue() {
		privateKey = (random.nextLong() & Long.MAX_VALUE) % maxValue;
		return modPow(generator, privateKey, modulus);
	}

	public static long modPow(long base, long exponent, long modulus) {
		return BigInteger.valueOf(base).modPow(BigInteger.valueOf(exponent), BigInteger.valueOf(modulus)).longValue();
	}

	/**
	 * 8 bytes, big-endian.
	 */
	public static byte[] toBytes(long value) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) value;
			value >>>= 8;
		}
		return b;
	}
}
