/*
 * Reads optional developer settings from plain-text "key: value" lines, almost all from the app's
 * private config file and one from a file named config at the external storage root. Each getter
 * first checks that its file exists, then calls getValue. getValue rescans the whole file for the
 * first line that matches that getter's pattern, so an edit to the file takes effect on the next
 * call. setConfigDir must run before any getter that reads appConfigFile, or the exists() check
 * throws NullPointerException.
 */
package com.mivilor.shared;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Configurator {

	/**
	 * Returned by getAdmobAccountId when no admob_account_id line with a non-empty value is found.
	 */
	static final String ADMOB_ID = "ADMOB_PUBLISHER_ID";
	static final String ADMOB_ID_SAMSONITE = "ADMOB_PUBLISHER_ID_2";
	static final String TAG = "Configurator";
	private static final File customConfigFile = new File(Environment.getExternalStorageDirectory(), "config");
	/**
	 * The app's own config file in its private storage, which other apps can't write. Only the
	 * purchase test line is still read from customConfigFile.
	 */
	private static File appConfigFile;
	private static final Charset customConfigCharset = Charset.forName("UTF-8");
	/**
	 * Each pattern must match a whole line, because getValue uses matches(). The group captures
	 * everything after the colon and single space, including trailing spaces, and may be empty. So
	 * "sync_timeout: 5" yields "5", while "daily_sync_timeout: 5" does not match this pattern.
	 */
	private static final Pattern customConfigSyncTimeoutLine = Pattern.compile("sync_timeout: (.*)");
	private static final Pattern customConfigDailySyncTimeoutLine = Pattern.compile("daily_sync_timeout: (.*)");
	private static final Pattern customConfigLogLinesLine = Pattern.compile("log_lines: (.*)");
	private static final Pattern customConfigPostWallLine = Pattern.compile("post_wall: (.*)");
	private static final Pattern customConfigPostMatchWallLine = Pattern.compile("postmatch_wall: (.*)");
	private static final Pattern customConfigPurchaseTestLine = Pattern.compile("purchase_test: (.*)");
	private static final Pattern customConfigUseFacetonesDevLine = Pattern.compile("facetones_development: (.*)");
	private static final Pattern customConfigUseAnalyticsDevLine = Pattern.compile("analytics_development: (.*)");
	private static final Pattern customConfigAdmobTestDeviceLine = Pattern.compile("admob_testdevice: (.*)");
	private static final Pattern customAdmobAccountIdLine = Pattern.compile("admob_account_id: (.*)");
	private static final Pattern customForceHardCrashLine = Pattern.compile("hard_crash: (.*)");
	private static final Pattern customForceSoftCrashLine = Pattern.compile("soft_crash: (.*)");
	/**
	 * The key is quoted as literal text, which for these characters matches exactly what the
	 * unquoted form used by the other patterns would.
	 */
	private static final Pattern customTestGADevLine = Pattern.compile(Pattern.quote("test_ga_development: ")+"(.*)");
	private static final Pattern customFacebookServerLine = Pattern.compile("facebook_server: (.*)");

	/** Called by the application before any other use, with its private files folder. */
	public static void setConfigDir(File dir) {
		appConfigFile = new File(dir, "config");
	}

	/**
	 * Returns null when the file or line is missing or the value is empty. Otherwise the value is
	 * read as whole seconds and both slots hold the same milliseconds, e.g. "30" gives {30000,
	 * 30000}. A non-numeric value, or one with trailing spaces, makes Long.parseLong throw
	 * NumberFormatException to the caller.
	 */
	public static long[] getSyncTimeouts() {
		long[] syncTimeouts = null;
		if (appConfigFile.exists()) {
			String timeoutStr = getValue(appConfigFile, customConfigSyncTimeoutLine);
			if (timeoutStr != null && timeoutStr.length() > 0) {
				syncTimeouts = new long[2];
				syncTimeouts[0] = Long.parseLong(timeoutStr)
					* 1000L;
				syncTimeouts[1] = syncTimeouts[0];
			}
		}
		return syncTimeouts;
	}

	/**
	 * Parses like getSyncTimeouts but keeps a single value, and 0 instead of null means no
	 * override; "86400" gives 86400000.
	 */
	public static long getDailySyncTimeout() {
		long syncTimeout = 0;
		if (appConfigFile.exists()) {
			String timeoutStr = getValue(appConfigFile, customConfigDailySyncTimeoutLine);
			if (timeoutStr != null && timeoutStr.length() > 0) {
				syncTimeout = Long.parseLong(timeoutStr)
					* 1000L;
			}
		}
		return syncTimeout;
	}

	/**
	 * Defaults to 30 when the line is missing or its value is empty; an unparseable value throws
	 * NumberFormatException.
	 */
	public static int getLogLines() {
		int logLines = 30;
		if (appConfigFile.exists()) {
			String logLinesStr = getValue(appConfigFile, customConfigLogLinesLine);
			if (logLinesStr != null && logLinesStr.length() > 0) {
				logLines = Integer.parseInt(logLinesStr);
			}
		}
		return logLines;
	}

	/**
	 * Only the line's presence decides: "postmatch_wall: " with nothing after the space still
	 * returns true, and the value is never inspected. A line without the space after the colon
	 * does not match.
	 */
	public static boolean disablePostMatchToWall() {
		if (appConfigFile.exists()) {
			String disableMatchPost = getValue(appConfigFile, customConfigPostMatchWallLine);
			if (disableMatchPost != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the other getters, this one reads the external storage file. Only an exact value of
	 * "1" turns it on; "1 " or "true" return false.
	 */
	public static boolean usePurchaseTestGUI() {
		if (customConfigFile.exists()) {
			String disablePurchaseTest = getValue(customConfigFile, customConfigPurchaseTestLine);
			if (disablePurchaseTest != null && disablePurchaseTest.compareTo("1") == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An analytics_development line wins even when its value is empty. Otherwise it falls back to
	 * the test_ga_development value, and returns null when neither line exists.
	 */
	public static String getGoogleAnalyticsDevelopmentAccount() {
		String developmentAccount = null;
		if (appConfigFile.exists()) {
			developmentAccount = getValue(appConfigFile, customConfigUseAnalyticsDevLine);
			if (developmentAccount != null) {
				return developmentAccount;
			}
		}
		developmentAccount = useTestGoogleAnalyticsDevelopmentAccount();
		if (developmentAccount != null) {
			return developmentAccount;
		}
		return null;
	}

	public static String useTestGoogleAnalyticsDevelopmentAccount() {
		if (appConfigFile.exists()) {
			String useTestGADeveloper = getValue(appConfigFile, customTestGADevLine);
			if (useTestGADeveloper != null) {
				return useTestGADeveloper;
			}
		}
		return null;
	}



	/**
	 * The presence of the line turns this on, whatever its value.
	 */
	public static boolean useFacetonesDevelopmentAccount() {
		if (appConfigFile.exists()) {
			String useFacetoneDeveloper = getValue(appConfigFile, customConfigUseFacetonesDevLine);
			if (useFacetoneDeveloper != null) {
				return true;
			}
		}
		return false;
	}

	public static boolean disablePostToWall() {
		if (appConfigFile.exists()) {
			String disablePost = getValue(appConfigFile, customConfigPostWallLine);
			if (disablePost != null) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns the raw value, which may be empty, or null when the file or line is missing.
	 */
	public static String getAdmobTestDeviceId() {
		if (appConfigFile.exists()) {
			return getValue(appConfigFile, customConfigAdmobTestDeviceLine);
		}
		return null;
	}

	public static String getAdmobAccountId() {
		String value;

		if (appConfigFile.exists()) {
			value = getValue(appConfigFile, customAdmobAccountIdLine);
			// A missing line and an empty value both fall back to ADMOB_ID; only a real override
			// is logged.
			if( value == null || value.equals("") ) {
				value = ADMOB_ID;
			} else {
				android.util.Log.i(TAG, "Using Admob account id " + value + " instead of " + ADMOB_ID);
			}
		} else {
			value = ADMOB_ID;
		}
		return value;
	}


	/**
	 * Unlike the wall flags, an empty value counts as off here, so the line needs some text after
	 * the colon and space.
	 */
	public static boolean forceHardCrash() {
		if (appConfigFile.exists()) {
			String forceHardCrash = getValue(appConfigFile, customForceHardCrashLine);
			if (forceHardCrash != null && !forceHardCrash.equals("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows the same rule as forceHardCrash, for the soft_crash line.
	 */
	public static boolean forceSoftCrash() {
		if (appConfigFile.exists()) {
			String forceSoftCrash = getValue(appConfigFile, customForceSoftCrashLine);
			if (forceSoftCrash != null && !forceSoftCrash.equals("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A Facebook host URL, or the same path on the server named by a "facebook_server:" line, e.g.
	 * "https://graph.facebook.com/fql?q=x" becomes "http://127.0.0.1:8080/fql?q=x".
	 */
	public static String getFacebookUrl(String url) {
		String server = appConfigFile.exists() ? getValue(appConfigFile, customFacebookServerLine) : null;
		if (server == null || server.length() == 0) {
			return url;
		}
		// Keeps the URL from the first slash after the scheme's "//" onward, so a server value
		// that ends in a slash produces a doubled slash. A url with no slash after the host makes
		// indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
		return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	/**
	 * Opens the file afresh on every call and returns the capture group of the first matching
	 * line, or null when no line matches. Read errors also yield null because the IOException is
	 * swallowed, including a file that was removed after the caller's exists() check.
	 */
	private static String getValue(File file, Pattern pattern) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), customConfigCharset), 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				if (m.matches()) {
					return m.group(1);
				}
			}
		} catch (IOException e) {
		} finally {
			// The reader is closed on every path, including the early return from inside the loop.
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
				}
			}
		}
		return null;
	}
}
