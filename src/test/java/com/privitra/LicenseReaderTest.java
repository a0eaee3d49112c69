package com.privitra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseReaderTest {
	@TempDir
	Path dir;

	@Test
	void refusesEveryLicence() throws IOException {
		String text = Base64.getEncoder().encodeToString("licensee=Anyone;arg1=999;expire=2999-01-01".getBytes());
		File f = Files.writeString(dir.resolve("license.lic"), text).toFile();
		assertThrows(SignatureException.class, () -> LicenseReader.read(text));
		assertThrows(SignatureException.class, () -> LicenseReader.fromBase64(text));
		assertThrows(SignatureException.class, () -> LicenseReader.readLicense(f.getPath()));
		assertThrows(SignatureException.class, () -> LicenseReader.fromFile(f));
		assertThrows(IOException.class, () -> LicenseReader.readLicense(dir.resolve("none.lic").toString()));
	}
}
