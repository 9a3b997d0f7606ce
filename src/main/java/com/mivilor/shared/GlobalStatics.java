/*
 * Holds shared constants and thin wrappers over the private SharedPreferences file "psprefs".
 * Every getter and setter looks the file up by name on each call, and the setters write through
 * commit, which writes synchronously before returning. Defaults differ from getter to getter: an
 * unset key reads as false, null, "", -1, or true for show_ads, depending on which getter reads
 * it.
 */
package com.mivilor.shared;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalStatics {

	public static int ADVERT_CALL_BYE_TYPE_TEXT = 1;
	public static int ADVERT_SMS_TYPE = 2;
	
	public static final String UPDATE_BROADCAST_ACTION = "com.mivilor.shared.statusupdate";

	public final static String PREFS_FILE = "psprefs";

	public static final String DISPLAY_NAME = "DisplayName";
	public static final String PHONE_NUMBER = "PhoneNumber";
	public static final String DISPLAY_TEXT = "DisplayText";

	public static final String LOOKUP_KEY = "LookupKey";

	public static final String RING_BYE_INDICATOR = "RingBye";

	public static final String SHOW_ADS = "show_ads";
	public static final String SHOW_DIALOG = "show_dialog";
	public static final String UPGRADED_GO_PRO = "upgraded_go_pro";
	public static final int PURCHASE_NOTIFICATION = 12345;
	
	/**
	 * Returned by getSharedPreferencesInt for any unset key, including one removed by a negative
	 * set.
	 */
	public static final int ASSIGNMENT_TYPE_UNASSIGNED = -1;
	public static final int V2ME_ASSIGNMENT_TYPE = 0;
	public static final int V2ME_CONTACT_ASSIGNMENT_TYPE = 1;
	public static final int FACETONES_ASSIGNMENT_TYPE = 2;
	

	protected static void setSharedPreferencesString(Context c, String key,
			String data) {
		SharedPreferences prefsObj = c.getSharedPreferences(
				GlobalStatics.PREFS_FILE, Context.MODE_PRIVATE);

		if (prefsObj != null) {
			SharedPreferences.Editor edit = prefsObj.edit();
			edit.putString(key, data);
			edit.commit();
		}
	}

	public static String getSharedPreferencesString(Context c, String preference) {
		SharedPreferences prefsObj = c.getSharedPreferences(
				GlobalStatics.PREFS_FILE, Context.MODE_PRIVATE);
		// Returns null when the key is unset.
		return prefsObj.getString(preference, null);
	}

	protected static void setSharedPreferencesInt(Context c, String key, int data) {
		SharedPreferences prefsObj = c.getSharedPreferences(
				GlobalStatics.PREFS_FILE, Context.MODE_PRIVATE);

		if (prefsObj != null) {
			SharedPreferences.Editor edit = prefsObj.edit();
			// Any negative value removes the key instead of storing it. Setting -1 and reading it
			// back gives ASSIGNMENT_TYPE_UNASSIGNED, and -5 also reads back as -1.
			if (data < 0){
				edit.remove(key);
			}
			else{
				edit.putInt(key, data);
			}
			edit.commit();
		}
	}

	public static int getSharedPreferencesInt(Context c, String preference) {
		SharedPreferences prefsObj = c.getSharedPreferences(
				GlobalStatics.PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getInt(preference, ASSIGNMENT_TYPE_UNASSIGNED);
	}

	public static void setSharedPreferencesBoolean(Context c, String key,
			boolean data) {
		SharedPreferences prefsObj = c.getSharedPreferences(
				GlobalStatics.PREFS_FILE, Context.MODE_PRIVATE);

		if (prefsObj != null) {
			SharedPreferences.Editor edit = prefsObj.edit();
			edit.putBoolean(key, data);
			edit.commit();
		}
	}

	public static boolean getSharedPreferencesBoolean(Context c,
			String preference) {
		SharedPreferences prefsObj = c.getSharedPreferences(
				GlobalStatics.PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(preference, false);
	}

	public static void setIsPlayingSMSAnimation(Context c, boolean isPlaying) {
		setSharedPreferencesBoolean(c, "isPlayingSMS", isPlaying);
	}

	/**
	 * Reads the isPlayingSMS key that setIsPlayingSMSAnimation and setIncomingSMSData both write,
	 * defaulting to false.
	 */
	public static boolean getIsPlayingSMSAnimation(Context c) {
		SharedPreferences prefsObj = c.getSharedPreferences(
				GlobalStatics.PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean("isPlayingSMS", false);
	}

	public static void setShowAds(Context c, boolean showAds) {
		setSharedPreferencesBoolean(c, GlobalStatics.SHOW_ADS, showAds);
	}

	public static boolean getShowAds(Context c) {
		boolean showAds = false;
		SharedPreferences prefsObj = c.getSharedPreferences(
				GlobalStatics.PREFS_FILE, Context.MODE_PRIVATE);
		// Ads default to on: an unset key returns true, even though the local variable starts as
		// false.
		showAds = prefsObj.getBoolean(GlobalStatics.SHOW_ADS, true);
		return showAds;
	}

	public static void setShowDialog(Context c, String dialogString) {
		setSharedPreferencesString(c, GlobalStatics.SHOW_DIALOG, dialogString);
	}

	/**
	 * An unset key returns "" rather than null.
	 */
	public static String getShowDialog(Context c) {
		SharedPreferences prefsObj = c.getSharedPreferences(
				GlobalStatics.PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getString(GlobalStatics.SHOW_DIALOG, "");
	}

	/**
	 * Stores the flag under UPGRADED_GO_PRO; the matching getter defaults to false.
	 */
	public static void setUpgradedFromPreGoProVersion(Context c,
			boolean showAds) {
		setSharedPreferencesBoolean(c, GlobalStatics.UPGRADED_GO_PRO, showAds);
	}

	public static boolean getUpgradedFromPreGoProVersion(Context c) {
		boolean showAds = false;
		SharedPreferences prefsObj = c.getSharedPreferences(
				GlobalStatics.PREFS_FILE, Context.MODE_PRIVATE);
		showAds = prefsObj.getBoolean(GlobalStatics.UPGRADED_GO_PRO, false);
		return showAds;
	}
	

	/**
	 * Appends to the caller's builders instead of replacing their contents. An unset key appends
	 * the text "null", because StringBuilder.append writes a null String that way. The method
	 * always returns true.
	 */
	public static boolean getIncomingSMSData(Context c,
			StringBuilder callerNumber, StringBuilder callerName,
			StringBuilder callerAddress) {
		callerNumber.append(getSharedPreferencesString(c, "callerNumber"));
		callerName.append(getSharedPreferencesString(c, "callerName"));
		callerAddress.append(getSharedPreferencesString(c, "callerAddress"));
		android.util.Log.i("Ringer", "getIncomingSMSData ");

		return true;
	}

	/**
	 * Each setter call commits on its own, so the flag and the three caller fields are written one
	 * after another, not as one transaction. The flag uses the same isPlayingSMS key as
	 * setIsPlayingSMSAnimation.
	 */
	public static void setIncomingSMSData(Context c, String callerNumber,
			String callerName, String callerAddress, boolean isPlaying) {
		android.util.Log.i("Ringer", "setIncomingSMSData ");
		setSharedPreferencesBoolean(c, "isPlayingSMS", isPlaying);
		setSharedPreferencesString(c, "callerNumber", callerNumber);
		setSharedPreferencesString(c, "callerName", callerName);
		setSharedPreferencesString(c, "callerAddress", callerAddress);
	}
	
}
