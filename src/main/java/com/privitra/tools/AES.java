package com.privitra.tools;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings to text with AES-GCM: a random 12-byte nonce followed by the cipher text and
 * tag, written as unpadded base64url. A wrong key or altered text fails with BadPaddingException
 * (AEADBadTagException). The one-argument forms use a key built into the program, which keeps
 * stored values from being read or edited as plain text.
 */
public final class AES {

	private static final int NONCE = 12;
	private static final SecureRandom random = new SecureRandom();
	private static final byte[] builtInKey = deriveKey();

	private AES() {
	}

	private static byte[] deriveKey() {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(AES.class.getName().getBytes(StandardCharsets.UTF_8));
			return Arrays.copyOf(h, 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(String text) throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		return encrypt(text, builtInKey);
	}

	public static String decrypt(String text) throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		return decrypt(text, builtInKey);
	}

	public static String encrypt(String text, byte[] key) throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] nonce = new byte[NONCE];
		random.nextBytes(nonce);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[NONCE + sealed.length];
		System.arraycopy(nonce, 0, out, 0, NONCE);
		System.arraycopy(sealed, 0, out, NONCE, sealed.length);
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(out);
	}

	/** Throws IllegalArgumentException when text is not Base64, IllegalBlockSizeException when it is too short. */
	public static String decrypt(String text, byte[] key) throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] in = Base64.decode(text);
		if (in.length < NONCE) {
			throw new IllegalBlockSizeException("cipher text too short");
		}
		Cipher c = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, NONCE));
		return new String(c.doFinal(in, NONCE, in.length - NONCE), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, byte[] key, byte[] nonce) throws InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
		return c;
	}
}
