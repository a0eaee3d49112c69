package com.privitra.gateway;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
	@TempDir
	Path dir;

	private Config load(String text) throws IOException {
		File f = dir.resolve("gateway.conf").toFile();
		Files.writeString(f.toPath(), text);
		return Config.getInstance(f.getPath());
	}

	@Test
	void loadsTypedValuesAndDefaults() throws IOException {
		File lic = Files.createFile(dir.resolve("my.lic")).toFile();
		Config c = load("port = 8081;8443\nssl = false;true\nfileFilter = EXE, bat\n"
				+ "disableKeys = 17,18,46;91,76\nbacklog = many\nlicenseFile = " + lic + "\n");
		assertSame(c, Config.getInstance());
		assertEquals(new File(dir.toFile(), "gateway.conf").getAbsolutePath(), Config.configFile);
		assertArrayEquals(new int[] { 8081, 8443 }, c.getPorts());
		assertEquals(8081, c.getPort());
		assertArrayEquals(new boolean[] { false, true }, c.getSSLStatus());
		assertArrayEquals(new String[] { "exe", "bat" }, c.getFileFilter());
		assertArrayEquals(new int[][] { { 17, 18, 46 }, { 91, 76 } }, c.getDisableKeys());
		assertEquals(100, c.getBacklog(), "a bad number gives the default");
		assertEquals(30000, c.getConnectingTimeout());
		assertNull(c.getBindAddress());
		assertNull(c.getSSLProtocols());
		assertTrue(c.useMemoryMap());
		// licenseFile holds a path here, so there is no licence text
		assertEquals(lic.getPath(), c.getLicenseFile());
		assertNull(c.getBase64LicenseFile());
		c.setProperty("licenseFile", "TGljZW5zZSB0ZXh0");
		assertEquals("TGljZW5zZSB0ZXh0", c.getBase64LicenseFile());

		assertNull(Config.getInstance(dir.resolve("missing.conf").toString()));
	}

	@Test
	void savesAndMasksSecrets() throws IOException {
		Config c = load("port = 8081;8443\npassword = secret\n");
		c.setPort(9000);
		c.setUserFile("u.json");
		Config safe = c.cloneSafe();
		assertTrue(safe.toString().contains("password = ********"));
		assertFalse(safe.toString().contains("secret"));
		assertEquals("secret", c.getPassword());
		c.saveToFile();

		Config r = Config.getInstance(Config.configFile);
		assertNotSame(c, r);
		assertArrayEquals(new int[] { 9000, 8443 }, r.getPorts());
		assertEquals("u.json", r.getUserFile());
		assertEquals("secret", r.getPassword());

		Properties p = new Properties();
		p.setProperty("console", "true");
		Config embedded = Config.getInstance(p);
		assertTrue(embedded.isConsole());
		assertSame(embedded, Config.getInstance());
		assertThrows(IOException.class, embedded::saveToFile);
	}

	@Test
	void assignsPostedJson() throws IOException {
		Config c = load("port = 8081\npassword = secret\ntag = a\n");
		String json = c.toJson("cb");
		assertTrue(json.startsWith("{\"callback\":\"cb\",\"password\":\"secret\""), json);

		// the admin page posts the settings back as ConfigHandler reads them
		Config posted = new Gson().fromJson("{\"tag\":\"b\",\"copyTimeout\":5000}", Config.class);
		assertFalse(c.assign(posted), "tag and copyTimeout are read at use");
		assertEquals("b", c.getTag());
		assertEquals(5000, c.getCopyTimeout());
		assertEquals("secret", c.getPassword(), "settings not posted stay");
		assertFalse(c.assign(posted), "nothing changed");
		assertTrue(c.assign(new Gson().fromJson("{\"port\":\"8082\"}", Config.class)));
		assertEquals(8082, c.getPort());

		assertFalse(c.alertLicenseUsage(9, 10), "no alert unless licenseUsageAlert is set");
		c.setProperty("licenseUsageAlert", "80");
		assertTrue(c.alertLicenseUsage(8, 10));
		assertFalse(c.alertLicenseUsage(7, 10));
	}
}
