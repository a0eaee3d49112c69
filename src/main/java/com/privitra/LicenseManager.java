/*
 * Builds one process-wide License and keeps it in a static field. It tries a Base64 license from
 * configuration first, then the configured license file, and otherwise builds an evaluation
 * license whose start time is kept in preferences. The first time a license file is read, one
 * watcher task on the shared scheduler is registered for that file. Each checkLicense call also
 * warns by log and email when the license is expired, and once per process at fixed day counts
 * before expiry. Emergency-use counters, the last use date and the license ID are stored encrypted
 * in the same preferences store, and any read failure counts as no value.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SparkGateway;
import com.privitra.license.License;
import com.privitra.tools.AES;
import com.privitra.tools.AppPrefs;
import com.privitra.tools.DateUtil;
import com.privitra.tools.file.FileMonitorTask;
import com.privitra.tools.file.PeriodTask;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LicenseManager {
	
	/**
	 * Cached license read directly by the other methods; it stays null until checkLicense loads
	 * one, and a forced check clears it first.
	 */
	static License license;

	private static final Logger logger = Logger
			.getLogger(LicenseManager.class.getName());

	/**
	 * Preferences store holding the keys firstTime, LicenseID, UsedEmergencyLicDays and
	 * LastDateOfUsingEmergencyLic.
	 */
	private static final AppPrefs prefs = new AppPrefs(SparkGateway.class);
	
	/**
	 * Returns the stored first-run time in epoch milliseconds, or 0 when it is missing, empty or
	 * unreadable; a non-numeric value makes parseLong throw NumberFormatException.
	 */
	private static final long firstRunTime() {
		String s = null;
		try {
			s = prefs.getValue("firstTime");
		} catch (IOException e) {
		}
		if (s != null && s.length() > 0) {
			long t = Long.parseLong(s);
			return t;
		}
		
		return 0;
	}

	private static final License createEvaluationLicense() {
		License l = new License();
		l.licensee  = "Evaluation version";
		l.arg1 = 999;
		
		long firstTime;
		// A result of 0 means no time was stored yet, so the current time is saved and later
		// restarts keep the same evaluation start.
		if ((firstTime = firstRunTime()) == 0) {
			firstTime = System.currentTimeMillis();
			prefs.setValue("firstTime", String.valueOf(firstTime));
		}
		l.valid = new Date(firstTime);
		// 1000L forces long arithmetic: 45 days is 3,888,000,000 ms, which is larger than the int
		// maximum of about 2.1 billion.
		l.expire = new Date(firstTime + (1000L * 60 * 60 * 24 * 45));
		// After the 45 days the license becomes a free license with arg1 2, arg2 1 (returned by
		// getEditionLevel) and a far-future expiry; if the parse fails, the old expiry stays.
		if (l.isExpired())
		{
			l.licensee = "Free version";
			l.arg1 = 2;
			l.arg2 = 1;
			try {
				l.expire = new SimpleDateFormat("yyyy-MM-dd").parse("2221-11-11");
			} catch (ParseException e) {

			}
			logger.warning("You are using free version.");
		}
			return l;
	}

	public static final License getLicense() {
		return license;
	}

	public static final License loadLicense() throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeySpecException, SignatureException, IOException,
			URISyntaxException, LicenseException {
		return checkLicense(false);
	}

	/**
	 * With forceCheck the cache is dropped and reloaded; otherwise loading happens only while the
	 * cache is empty. A RuntimeException is thrown when no license can be obtained or when the
	 * build is newer than a perpetual license's update period.
	 */
	public static final License checkLicense(boolean forceCheck)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException,
			SignatureException, IOException, URISyntaxException {
		if (forceCheck) {
			license = null;
		}
		if (license == null) {
			logger.info("init...");

			String b64 = Config.getInstance().getBase64LicenseFile();
			if (b64 != null) {
				try {
					// A failure here is only logged; license stays null, so the file is tried
					// next.
					license = LicenseReader.fromBase64(b64);
				} catch (Exception e) {
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			}

			if (license == null) {
				File f = new File(Config.getInstance().getLicenseFile());
				if (f.exists()) {
					readLicenseFile(f);
					PeriodTask t = TaskScheduler.getTask();
					// This flag keeps forced rechecks that read the file again from adding a
					// second watcher; the scheduler thread is started only if it is not already
					// running.
					if (!fileMonitorStarted) {
						fileMonitorStarted = true;
						t.addTask(new FileMonitorTask(new LicenseFileWatcher(f,
								logger)));
						if (!t.isAlive()) {
							t.start();
						}
					}
				} else {
					logger.warning("License fie not found. Using Evaluation License.");
					license = createEvaluationLicense();
				}
			}

			if (license != null && license.isPerpetual()) {
				Date expire = license.endOfSupport();
				// updates are allowed for at least one year from the license start date
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(license.valid);
				calendar.add(Calendar.YEAR, 1);
				final Date upgradePeriod = calendar.getTime();
				// The update period ends at the later of endOfSupport and one year after valid; a
				// missing endOfSupport leaves just the one year. A build dated after that end is
				// rejected.
				if (expire == null || expire.before(upgradePeriod)) {
					expire = upgradePeriod;
				}

				// check the build date against the update period
				if (SparkGateway.BUILD_DATE.after(expire))
				{
					logger.severe("XXX Need update license");
					throw new RuntimeException(
							"You need to update license file to make it work on current version.");
				}
			}

			logger.info("Ready to start.");
		}
		if (license == null)
			throw new RuntimeException("No license found");
		// An expired license is still returned; it only triggers a zero-day warning on every call.
		if ((license != null) && (license.isExpired())) {
			logger.severe("License expired...");
			warnExpiry(0);
		}
		int days = 0;
		// daysleft values of 60 or less, negatives included, reach the switch, but only 60, 30,
		// 15, 10, 5, 3 and 2 warn. warnedDays makes each count warn once per process, including
		// across forced rechecks; for example checks at 31 and then 30 days left give one warning.
		if(license != null && (days = license.daysleft()) <= 60)
		{
			if(warnedDays == null)
				warnedDays = new ArrayList<Integer>();
			switch(days)
			{						
			case 30:
			case 15:
			case 10:
			case 5:
			case 3:
			case 2:
			case 60:
			if(warnedDays.indexOf(new Integer(days)) == -1)
			{
				warnedDays.add(Integer.valueOf(days));
				warnExpiry(days);
			}
			break;										

			default:
				break;
			}
		}
		return license;	
	}
	
	/**
	 * Replaces the cached license with the file's contents; for one hard-coded licensee name the
	 * expiry is overwritten with a fixed date.
	 */
	static void readLicenseFile(final File f) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException,
			SignatureException, URISyntaxException {
		license = LicenseReader.fromFile(f);
		if (license.licensee.equals("Enter srl")) {
			try {
				license.expire = new SimpleDateFormat("yyyy-MM-dd")
						.parse("2013-04-10");
				return;
			} catch (ParseException e) {
			}
		}
	}

	private static boolean fileMonitorStarted = false;
	private static ArrayList<Integer> warnedDays;


	/**
	 * The same text is passed as both arguments to sendEmail.
	 */
	private static final void warnExpiry(final int days) {
		String message = "Spark View license will expire in " + days + " days";
		logger.warning(message);
		Config.getInstance().sendEmail(message, message);
	}

	public static int getEditionLevel() {
		if (license != null) {
			return license.arg2;
		} else {
			// for evaluation lic level is 1
			return 1;
		}
	}
	
	/**
	 * Returns the decrypted LicenseID preference, or null when it is absent, empty or cannot be
	 * decrypted.
	 */
	public static String getStoredLicenseId() {
		String lidEnc = null;
		try
		{
			String lid = prefs.getValue("LicenseID");
			if(lid != null && !lid.isEmpty()) {
				lidEnc = AES.decrypt(lid);
			}
		}
		catch(Exception e)
		{
			// an unreadable stored value is treated as missing
			lidEnc = null;
		}
		
		return lidEnc;
	}
	
	/**
	 * Any failure to read, decrypt or parse the counter yields 0, so a damaged value resets the
	 * count.
	 */
	public static int getUsedEmergencyDays() {
		
		String usedDaysStr = null;
		try
		{
			usedDaysStr = prefs.getValue("UsedEmergencyLicDays");
			if(usedDaysStr != null && !usedDaysStr.isEmpty())
			{
				usedDaysStr = AES.decrypt(usedDaysStr);
			}
		}
		catch(Exception e)
		{
			// an unreadable stored value counts as no days used
			usedDaysStr = null;
		}
		int usedDays = 0;
		if(usedDaysStr != null && !usedDaysStr.isEmpty())
		{
			try
			{
				usedDays = Integer.parseInt(usedDaysStr);
			}
			catch(Exception e)
			{
				// an invalid number leaves the result at 0
			}
		}
			
		return usedDays;
	}
	
	/**
	 * The decrypted text is parsed by DateUtil, so it must match the format written by
	 * convertToStr in recordEmergencyUse.
	 */
	public static Date getLastEmergencyUseDate() {
		
		String lastUsageDateStr = null;
		try
		{
			lastUsageDateStr = prefs.getValue("LastDateOfUsingEmergencyLic");
			if(lastUsageDateStr != null && !lastUsageDateStr.isEmpty()) {
				lastUsageDateStr = AES.decrypt(lastUsageDateStr);
			}
		}
		catch(Exception e)
		{
			// ignoring problem, if problem occurs, we assume that did not use emergency license yet
			// e.g. decoding problem or any kind of IO problem
			lastUsageDateStr = null;
		}
		
		Date lastUseDate = null;
		if(lastUsageDateStr != null && !lastUsageDateStr.isEmpty()) {
			lastUseDate = new DateUtil().convertFromStr(lastUsageDateStr);	
		}

		return lastUseDate;
	}
	
	/**
	 * Each write has its own try block, so one failure does not skip the rest; the last-use date
	 * is cleared by storing null, and the current license ID is stored only when a license is
	 * loaded.
	 */
	public static void resetEmergencyUsage() {
		
		try {
			prefs.setValue("UsedEmergencyLicDays", AES.encrypt("0"));
		} catch (Exception e) {
			// ignoring 
		}
		
		try {
			prefs.setValue("LastDateOfUsingEmergencyLic", null);
		} catch (Exception e) {
			// ignoring 
		}
		
		try 
		{
			if(license != null) {
				final String licStr = AES.encrypt(license.getLicenseID());			
				prefs.setValue("LicenseID", licStr);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Read, increment and write with no locking; for example a stored 2 becomes 3. If encryption
	 * or storage fails, the stored count and the in-memory license stay unchanged, but the date is
	 * still written.
	 */
	public static void recordEmergencyUse() {
		
		int usedDays = getUsedEmergencyDays();
		
		// simply increment consumed days
		++usedDays;
		
		try {
			final String usedDaysStr = AES.encrypt(Integer.toString(usedDays));
			prefs.setValue("UsedEmergencyLicDays", usedDaysStr);
			// keep the in-memory license in sync
			LicenseManager.license.setUsedEmergencyDays(usedDays);
		} catch (Exception e) {
			// ignoring problem
		}
		
		// remember the date of this use
		try {
			
			String dateStr = new DateUtil().convertToStr(new Date());
			dateStr = AES.encrypt(dateStr);
			
			prefs.setValue("LastDateOfUsingEmergencyLic", dateStr);
		} catch (Exception e) {
			// ignoring any problem
		}	
		
	}

}
