package com.privitra;

import static org.junit.jupiter.api.Assertions.*;

import com.privitra.gateway.Config;
import com.privitra.gateway.SparkGateway;
import com.privitra.license.License;
import com.privitra.tools.AppPrefs;
import com.privitra.tools.DateUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final AppPrefs prefs = new AppPrefs(SparkGateway.class);
	private String savedFirstTime;

	@TempDir
	Path dir;

	@BeforeEach
	void keepFirstTime() throws IOException {
		savedFirstTime = prefs.getValue("firstTime");
		licenseFile(dir.resolve("none.lic").toString());
	}

	@AfterEach
	void restoreFirstTime() throws Exception {
		prefs.setValue("firstTime", savedFirstTime);
		LicenseManager.checkLicense(true); // later tests in this JVM see the licence of the restored state
		prefs.setValue("firstTime", savedFirstTime);
		LicenseManager.license = null; // the next user loads the licence of the restored state, not the last one made here
	}

	private static void licenseFile(String value) {
		Properties p = new Properties();
		p.setProperty("licenseFile", value);
		Config.getInstance(p);
	}

	private License startedAt(long firstTime) throws Exception {
		prefs.setValue("firstTime", firstTime == 0 ? null : String.valueOf(firstTime));
		return LicenseManager.checkLicense(true);
	}

	@Test
	void evaluationThenFreeEdition() throws Exception {
		License l = startedAt(0);
		assertEquals("Evaluation version", l.licensee);
		assertEquals(999, l.arg1);
		assertEquals(44, l.daysleft());
		assertNotNull(prefs.getValue("firstTime"), "the first start is stored");
		assertSame(l, LicenseManager.loadLicense(), "kept until a forced check");

		assertEquals("Evaluation version", startedAt(System.currentTimeMillis() - 44 * DAY).licensee);

		l = startedAt(System.currentTimeMillis() - 46 * DAY);
		assertEquals("Free version", l.licensee);
		assertEquals(2, l.arg1);
		assertEquals(1, LicenseManager.getEditionLevel());
		assertFalse(l.isExpired());
		assertTrue(l.isPerpetual());
	}

	@Test
	void perpetualLicenceMustCoverBuildDate() throws Exception {
		// the free edition never expires; a year from its start covers the 2018-03-31 build
		assertEquals("Free version", startedAt(DateUtil.date(2017, 6, 1).getTime()).licensee);
		RuntimeException e = assertThrows(RuntimeException.class, () -> startedAt(DateUtil.date(2016, 1, 1).getTime()));
		assertTrue(e.getMessage().contains("update license"));
	}

	@Test
	void refusedLicenceFile() throws Exception {
		Path lic = Files.writeString(dir.resolve("license.lic"), "bGljZW5zZWU9QW55b25l");
		licenseFile(lic.toString());
		assertThrows(SignatureException.class, () -> LicenseManager.checkLicense(true));
		assertNull(LicenseManager.getLicense());

		// licence text in the config is refused too, and the evaluation licence runs
		licenseFile("bGljZW5zZWU9QW55b25l");
		assertEquals("Evaluation version", startedAt(0).licensee);
	}
}
