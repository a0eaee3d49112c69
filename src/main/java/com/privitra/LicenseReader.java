package com.privitra;

import com.privitra.license.License;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Base64;

/**
 * Reads a licence: base64 text signed by the licence's maker, given as text or as a file that
 * holds it. The signature is verified before anything in the licence is used. This build holds
 * no maker's key to verify against, so every licence is refused. LicenseManager.checkLicense logs
 * a refused base64 licence from gateway.conf and goes on to the licence file, or, when there is
 * no licence file, to the evaluation licence it creates; a refused licence file is not caught
 * there: checkLicense throws the SignatureException and no licence is set.
 */
public final class LicenseReader {

	private LicenseReader() {
	}

	/** Reads a licence given as base64 text. */
	public static License read(String text) throws SignatureException {
		return verify(Base64.getMimeDecoder().decode(text.trim()));
	}

	public static License fromBase64(String text) throws SignatureException {
		return read(text);
	}

	/** Reads the licence held in a file. */
	public static License fromFile(File file) throws IOException, SignatureException {
		return read(FileUtils.readFileToString(file, StandardCharsets.US_ASCII));
	}

	public static License readLicense(String path) throws IOException, SignatureException {
		return fromFile(new File(path));
	}

	private static License verify(byte[] signed) throws SignatureException {
		throw new SignatureException("Licence refused: there is no key to verify its signature (" + signed.length
				+ " bytes)");
	}
}
