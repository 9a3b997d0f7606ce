/*
 * Keeps the app's persistent flags, counters, timestamps, profile strings and progress values in
 * one private SharedPreferences file named by PREFS_FILE, each under its own key. Getters open
 * that file on every call and read with a fixed default, so an absent key never yields null.
 * Setters all route through the four protected setSharedPreferences* helpers, which ignore a null
 * context and commit synchronously. The one in-memory state is the syncTimeouts array, filled
 * lazily by getSyncTimeouts and then reused for the life of the class.
 */
package com.obsaria.client.facetones.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivilor.shared.Configurator;
import com.mivilor.shared.Log;
import com.obsaria.client.facetones.R;

/**
 * @description Class for application settings in SharedPreferences.
 */
public class Settings {
	
	/**
	 * Public keys can be used by other classes to read or write the file directly. The key string
	 * is what is stored on disk, so changing a value here leaves data saved under the old key
	 * unread.
	 */
	public static final String PREF_FACEBOOK_EXPIRED = "facebook_expired";
	public static final String PREF_LAST_FB_TOKEN_UPDATE_TIME = "facebook_token_updated";
	public static final String PREF_MIGRATE_STARTED = "migrate_started";
	public static final String PREF_MIGRATE_FINISHED = "migrate_finished";
	public static final String PREF_IS_REFRESHING = "is_refreshing";
	public static final String PREF_FIRST_RUN = "first_run";
	public static final String PREF_IS_IN_BACKGROUND = "in_background";
	public static final String PREF_WAS_UPGRADED = "was_upgraded";
	
	public static final String PREF_HAS_LOGGED_IN = "has_logged_in";
	public static final String PREF_IS_SHOW_TOOL_TIP = "is_show_tool_tip";
	
	public static final String PREF_PERSONAL_INFO_SENT = "personal_info_sent";
	
	/**
	 * Read with a default of 1, not 0, by all three autosync counter methods.
	 */
	public static final String PREF_AUTOSYNC_CNT = "autosync_cnt";
	
	/**
	 * Private keys are reachable only through the accessors below. Every key in this class shares
	 * one namespace in the same file, so each string must stay distinct.
	 */
	private static final String PREF_SYNC_FREQUENCY = "facebook_sync_frequency";
	private static final String PREF_LAST_SYNC_TIME = "facebook_last_sync_time";
	private static final String PREF_LAST_SYNC_TIME_WEEKLY = "facebook_last_sync_time_weekly";
	private static final String PREF_EXPLANATION_SHOWN = "facebook_explanation";
	private static final String PREF_FACEBOOK_FIRST_INITIALIZATION = "facebook_first_init";
	private static final String PREF_FACEBOOK_FIRST_INIT_POPUP_SHOWN = "facebook_init_popup_shown";
	private static final String PREF_DONT_SHOW_FACEBOOK_CONFIRMATION = "facebook_confirmation";
	private static final String PREF_DONT_SHOW_FACEBOOK_HINT_CONFIRM = "facebook_hint_confirmation";
	private static final String PREF_FACEBOOK_NAME = "facebook_name";
	private static final String PREF_FACEBOOK_LOCALE = "facebook_locale";
	private static final String PREF_FACEBOOK_GENDER = "facebook_gender";
	private static final String PREF_FACEBOOK_BIRTHDAY = "facebook_birthday";
	private static final String PREF_FACEBOOK_ID = "facebook_id";
	private static final String PREF_POSTED_LIKE = "facebook_posted_like";
	private static final String PREF_INIT_ANALYTICS_SENT = "facebook_init_analitics_sent";
	private static final String PREF_WIZARD_WAS_SHOWN = "wizard_shown";
	
	/**
	 * Stored under PREF_FACEBOOK_FIRST_INITIALIZATION, with STATE_FACEBOOK_INITIALIZED also
	 * serving as the default progress state. All three are positive, so setSharedPreferencesInt
	 * stores them rather than removing the key.
	 */
	public static final int STATE_FACEBOOK_INITIALIZED = 3;
	public static final int STATE_FACEBOOK_INITIALIZING = 2;
	public static final int STATE_FACEBOOK_NOT_ACTIVE = 1;
	
	//Preferences file
	public static final String PREFS_FILE = "prefs";
	
	//Notification numbers
	public static final int SYNC_FRIENDS_NOTIFICATION = 1;


	public static final int UPGRADE_NOTIFICATION = 2;

	/**
	 * Positions in the two-element array returned by getSyncTimeouts.
	 */
	public static final int INDEX_URGENT_TIMEOUT = 0;
	public static final int INDEX_NORMAL_TIMEOUT = 1;
	/**
	 * Null until the first getSyncTimeouts call. After that it is never reset, so later changes to
	 * the configured or resource values are not seen while the class stays loaded.
	 */
	private static long[] syncTimeouts = null;
	
	//Progress state
	private static final String PREF_PROGRESS_FINISHED = "progress_finished";
	/**
	 * Progress values share the preferences file, so they survive a process restart like the other
	 * settings.
	 */
	private static final String PREF_PROGRESS_MAX = "progress_max";
	private static final String PREF_PROGRESS_CURRENT = "progress_current";
	private static final String PREF_PROGRESS_STATE = "progress_state";
	
	public static void setSyncFrequency(Context context, SyncFrequency frequency) {
		// SyncFrequency does not override toString, so this stores the constant's name, which
		// getSyncFrequency parses back with valueOf. A null frequency throws here.
		setSharedPreferencesString(context, PREF_SYNC_FREQUENCY, frequency.toString());			
	}
	
	public static SyncFrequency getSyncFrequency(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Returns NORMAL when nothing is stored. A stored string that is not an exact constant
		// name makes valueOf throw IllegalArgumentException.
		return SyncFrequency.valueOf(prefsObj.getString(PREF_SYNC_FREQUENCY, SyncFrequency.NORMAL.toString()));
	}
	
	public static long getLastSyncTimeDaily(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Returns 0 when no sync time has been saved, so any elapsed time computed against it
		// comes out as the full current timestamp.
		return prefsObj.getLong(PREF_LAST_SYNC_TIME, 0);
	}
	
	public static void setLastSyncTimeDaily(Context context, long syncTime) {
		setSharedPreferencesLong(context, PREF_LAST_SYNC_TIME, syncTime);		
	}
	
	public static long getLastSyncTimeWeekly(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getLong(PREF_LAST_SYNC_TIME_WEEKLY, 0);
	}
	
	public static void setLastSyncTimeWeekly(Context context, long syncTime) {
		setSharedPreferencesLong(context, PREF_LAST_SYNC_TIME_WEEKLY, syncTime);		
	}
	
	public static long getLastFBTokenUpdateTime(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getLong(PREF_LAST_FB_TOKEN_UPDATE_TIME, 0);
	}
	
	public static void setLastFBTokenUpdateTime(Context context, long updateTime) {
		setSharedPreferencesLong(context, PREF_LAST_FB_TOKEN_UPDATE_TIME, updateTime);		
	}
	
	public static boolean isFacebookExplanationShown(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_EXPLANATION_SHOWN, false);
	}
	
	public static void setFacebookExplanationShown(Context context, boolean shown) {
		setSharedPreferencesBoolean(context, PREF_EXPLANATION_SHOWN, shown);		
	}
	

	/**
	 * The Boolean flag hasLoggedIn to check if a user has logged in
	 * 
	 * @param context
	 * @return true if PREF_HAS_LOGGED_IN is true
	 */
	public static boolean hasLoggedIn(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_HAS_LOGGED_IN, false);
	}

	public static void setHasLoggedIn(Context context) {
		// Only ever writes true. This class has no method that clears the flag.
		setSharedPreferencesBoolean(context, PREF_HAS_LOGGED_IN, true);
	}

	public static boolean isFacebookInitPopupShown(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_FACEBOOK_FIRST_INIT_POPUP_SHOWN, false);
	}
	
	public static void setFacebookInitPopupShown(Context context, boolean shown) {
		setSharedPreferencesBoolean(context, PREF_FACEBOOK_FIRST_INIT_POPUP_SHOWN, shown);		
	}
	
	public static int getFacebookInitState(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// A fresh install reads STATE_FACEBOOK_NOT_ACTIVE (1) until setFacebookInitState stores
		// another value.
		return prefsObj.getInt(PREF_FACEBOOK_FIRST_INITIALIZATION, STATE_FACEBOOK_NOT_ACTIVE);
	}
	
	/**
	 * Read, add one and write are separate steps, so two concurrent callers can read the same
	 * count and lose one increment.
	 */
	public static int autosyncCountIncrement(Context context){
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// With no key stored this reads 1, so the first increment saves and returns 2.
		int cnt = prefsObj.getInt(PREF_AUTOSYNC_CNT, 1);		
		cnt++;
		Settings.setSharedPreferencesInt(context,PREF_AUTOSYNC_CNT, cnt);		
		return cnt;
	}
	public static int autosyncCountGet(Context context){
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		int cnt = prefsObj.getInt(PREF_AUTOSYNC_CNT, 1);
		return cnt;
	}
	/**
	 * Stored 0 gives -1, which is returned, but setSharedPreferencesInt removes the key for a
	 * negative value. The next read therefore sees the default 1, not -1.
	 */
	public static int autosyncCountDecrement(Context context){
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		int cnt = prefsObj.getInt(PREF_AUTOSYNC_CNT, 1);
		cnt--;
		Settings.setSharedPreferencesInt(context,PREF_AUTOSYNC_CNT, cnt);		
		return cnt;
	}
	
	public static String getFacebookName(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Missing profile strings read as the empty string. A null passed to the matching setter
		// removes the key and brings back this default.
		return prefsObj.getString(PREF_FACEBOOK_NAME, "");
	}
	
	public static String getFacebookGender(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getString(PREF_FACEBOOK_GENDER, "");
	}
	
	public static String getFacebookBirthday(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getString(PREF_FACEBOOK_BIRTHDAY, "");
	}
	
	public static String getFacebookLocale(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getString(PREF_FACEBOOK_LOCALE, "");
	}
	
	public static String getFacebookId(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// The id defaults to the string "-1" rather than an empty string, unlike the other profile
		// getters.
		return prefsObj.getString(PREF_FACEBOOK_ID, "-1");
	}
	
	public static boolean getPostedLike(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_POSTED_LIKE, false);
	}
	
	public static boolean getFacebookInfoSent(Context context) {
        SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return prefsObj.getBoolean(PREF_PERSONAL_INFO_SENT, false);
    }
	
	 public static void setFacebookInfoSent(Context context) {
        setSharedPreferencesBoolean(context, PREF_PERSONAL_INFO_SENT, true);
    }
	 
	public static boolean getMigrateStarted(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_MIGRATE_STARTED, false);
	}
	
	public static boolean getMigrateFinished(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_MIGRATE_FINISHED, false);
	}
	
	public static boolean getFirstRun(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// The flag is negated: the stored value means the first run is over. This returns true
		// until setFirstRun has been called once.
		return !prefsObj.getBoolean(PREF_FIRST_RUN, false);
	}
	
	public static boolean getIsInBackground(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_IS_IN_BACKGROUND, false);
	}
	
	public static boolean getFacebookConfirmation(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// The key records the "don't show" choice, so true here means the confirmation should be
		// suppressed.
		return prefsObj.getBoolean(PREF_DONT_SHOW_FACEBOOK_CONFIRMATION, false);
	}
	
	public static boolean getFacebookExpired(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_FACEBOOK_EXPIRED, false);
	}
	public static boolean getInitAnalyticsSent(Context context) {
		boolean result = false;
		// Unlike the other getters, a null context returns false instead of throwing.
		if (context != null) {
			SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE,
					Context.MODE_PRIVATE);
			if(prefsObj == null){
				setInitAnalyticsSent(context, false);
			}
			result = prefsObj.getBoolean(PREF_INIT_ANALYTICS_SENT, false);
		}
		return result;
	}
	
	public static boolean getIsRefreshing(Context context){
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_IS_REFRESHING, false);
	}
	
	public static boolean getFacebookHintConfirmation(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_DONT_SHOW_FACEBOOK_HINT_CONFIRM, false);
	}
	
	public static boolean getWizardShown(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_WIZARD_WAS_SHOWN, false);
	}
	
	/**
	 * A negative state removes the key, after which getFacebookInitState falls back to
	 * STATE_FACEBOOK_NOT_ACTIVE.
	 */
	public static void setFacebookInitState(Context context, int state) {
		setSharedPreferencesInt(context, PREF_FACEBOOK_FIRST_INITIALIZATION, state);		
	}
	
	public static void setFacebookConfirmation(Context context, boolean confirmed) {
		setSharedPreferencesBoolean(context, PREF_DONT_SHOW_FACEBOOK_CONFIRMATION, confirmed);		
	}
	
	public static void setFacebookHintConfirmation(Context context, boolean confirmed) {
		setSharedPreferencesBoolean(context, PREF_DONT_SHOW_FACEBOOK_HINT_CONFIRM, confirmed);		
	}
	
	public static void setMigrateStarted(Context context, boolean started) {
		setSharedPreferencesBoolean(context, PREF_MIGRATE_STARTED, started);		
	}
	
	public static void setMigrateFinished(Context context, boolean finished) {
		setSharedPreferencesBoolean(context, PREF_MIGRATE_FINISHED, finished);		
	}
	
	/**
	 * Writes true, which getFirstRun reads as "not the first run" from then on. No method here
	 * sets it back.
	 */
	public static void setFirstRun(Context context) {
		setSharedPreferencesBoolean(context, PREF_FIRST_RUN, true);		
	}
	public static void setIsShowTooltip(Context context, boolean show) {
		setSharedPreferencesBoolean(context, PREF_IS_SHOW_TOOL_TIP,
				show);
	}
	public static boolean getIsShowTooltip(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getBoolean(PREF_IS_SHOW_TOOL_TIP, false);
	}
	
	public static void setIsInBackground(Context context, boolean background) {
		setSharedPreferencesBoolean(context, PREF_IS_IN_BACKGROUND, background);		
	}
	
	public static void setFacebookName(Context context, String facebookName) {		
		setSharedPreferencesString(context, PREF_FACEBOOK_NAME, facebookName);
	}
	
	public static void setFacebookGender(Context context, String gender) {		
		setSharedPreferencesString(context, PREF_FACEBOOK_GENDER, gender);
	}
	
	public static void setFacebookLocale(Context context, String locale) {		
		setSharedPreferencesString(context, PREF_FACEBOOK_LOCALE, locale);
	}
	
	public static void setFacebookBirthday(Context context, String birthday) {		
		setSharedPreferencesString(context, PREF_FACEBOOK_BIRTHDAY, birthday);
	}
	
	public static void setFacebookId(Context context, String facebookId) {		
		setSharedPreferencesString(context, PREF_FACEBOOK_ID, facebookId);
	}
	
	public static void setPostedLike(Context context, boolean like) {		
		setSharedPreferencesBoolean(context, PREF_POSTED_LIKE, like);
	}
	public static void setFacebookExpired(Context context, boolean expired) {		
		setSharedPreferencesBoolean(context, PREF_FACEBOOK_EXPIRED, expired);
	}
	
	public static void setInitAnalyticsSent(Context context, boolean sent) {		
		setSharedPreferencesBoolean(context, PREF_INIT_ANALYTICS_SENT, sent);
	}
	
	public static void setIsRefreshing(Context context, boolean refreshing) {		
		setSharedPreferencesBoolean(context, PREF_IS_REFRESHING, refreshing);
	}
	
	public static void setWizardShown(Context context) {		
		setSharedPreferencesBoolean(context, PREF_WIZARD_WAS_SHOWN, true);
	}
	
	/**
	 * Synchronized on the class, so only one caller fills the cache, and concurrent first calls
	 * all get the same array. This returns the cached array itself, so a caller that writes into
	 * it changes the timeouts every later caller sees.
	 */
	public static synchronized long[] getSyncTimeouts(Context context) {
		if (Settings.syncTimeouts == null) {
			// Values from Configurator take priority. The resource strings below are used only
			// when it returns null.
			Settings.syncTimeouts = Configurator.getSyncTimeouts();
		}
		if (Settings.syncTimeouts == null) {
			Settings.syncTimeouts = new long[2];
			// Both resources must hold plain decimal longs, or Long.parseLong throws
			// NumberFormatException and the cache stays a new array with zeros filled in.
			Settings.syncTimeouts[INDEX_URGENT_TIMEOUT] = Long.parseLong(context.getString(R.string.sync_urgent_timeout));
			Settings.syncTimeouts[INDEX_NORMAL_TIMEOUT] = Long.parseLong(context.getString(R.string.sync_normal_timeout));
		}
		return Settings.syncTimeouts;
	}
	
	/**
	 * Does nothing if the context or the preferences object is null. commit writes to disk on the
	 * calling thread, and its boolean result is ignored.
	 */
	protected static void setSharedPreferencesInt(Context context, String key, int value){
		if(context == null)
			return;
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if(prefsObj == null)
			return;
		
		SharedPreferences.Editor edit = prefsObj.edit();
		
		// A negative value deletes the key instead of storing it, so setProgressMax(context, -5)
		// makes getProgressMax return its default 0. Zero is stored normally.
		if(value < 0)
		{
			edit.remove(key);
		}
		else
		{
			edit.putInt(key, value);
		}
		
		edit.commit();
	}
	
	protected static void setSharedPreferencesString(Context context, String key, String value){
		if(context == null)
			return;
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if(prefsObj == null)
			return;
		
		SharedPreferences.Editor edit = prefsObj.edit();
		
		// Null means "remove", so the key's getter then returns its default, such as "" for the
		// name or "-1" for the id.
		if(value == null)
		{
			edit.remove(key);
		}
		else
		{
			edit.putString(key, value);
		}
		
		edit.commit();
	}
	
	/**
	 * Booleans have no remove path: both true and false are written explicitly, so a key's default
	 * applies only before its first write.
	 */
	protected static void setSharedPreferencesBoolean(Context context, String key, boolean value){
		if(context == null)
			return;
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if(prefsObj == null)
			return;
		
		SharedPreferences.Editor edit = prefsObj.edit();
		
		edit.putBoolean(key, value);
		
		edit.commit();
	}
	
	/**
	 * Unlike the int helper, negative longs are stored as given and never remove the key.
	 */
	protected static void setSharedPreferencesLong(Context context, String key, long value){
		if(context == null)
			return;
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if(prefsObj == null)
			return;
		
		SharedPreferences.Editor edit = prefsObj.edit();

		edit.putLong(key, value);
		
		edit.commit();
	}
	
	/**
	 * Constant names are persisted by setSyncFrequency. Renaming or removing one makes
	 * getSyncFrequency throw for users who saved the old name.
	 */
	public static enum SyncFrequency {
		URGENT,
		NORMAL
	}

	/**
	 *
	 * wasPackageReplaced
	 *
	 * @param context
	 * @return
	 *<p>
	 *	get PREF_WAS_UPGRADED, if value is true, set value to false and return true;
	 *	Else returns false
	 * </p>
	 */
	public static boolean wasPackageReplaced(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		boolean wasUpgraded = prefsObj.getBoolean(PREF_WAS_UPGRADED, false);
		if(wasUpgraded){
			Log.log("DEBUG","---upgrade PREF_WAS_UPGRADED is true");
			// Clearing the flag makes it read-once: the first call after it was set returns true
			// and any later call returns false. Nothing in this class sets it to true.
			setSharedPreferencesBoolean(context, PREF_WAS_UPGRADED, false);
			return true;
		}
		return false;
	}
	
	public static boolean getProgressFinished(Context context){
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Defaults to true, unlike the other flags, so progress counts as finished until
		// setProgressFinished(context, false) is called.
		return prefsObj.getBoolean(PREF_PROGRESS_FINISHED, true);
	}
	
	public static void setProgressFinished(Context context, boolean finished){
		setSharedPreferencesBoolean(context, PREF_PROGRESS_FINISHED, finished);
	}
	
	public static int getProgressMax(Context context){
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Max and current both default to 0. A negative value passed to their setters deletes the
		// key and restores this 0.
		return prefsObj.getInt(PREF_PROGRESS_MAX, 0);
	}
	
	public static void setProgressMax(Context context, int max){
		setSharedPreferencesInt(context, PREF_PROGRESS_MAX, max);
	}
	
	public static int getProgressCurrent(Context context){
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefsObj.getInt(PREF_PROGRESS_CURRENT, 0);
	}
	
	public static void setProgressCurrent(Context context, int current){
		setSharedPreferencesInt(context, PREF_PROGRESS_CURRENT, current);
	}
	
	public static int getProgressState(Context context){
		SharedPreferences prefsObj = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Defaults to STATE_FACEBOOK_INITIALIZED (3), reusing the Facebook init constants as
		// progress states.
		return prefsObj.getInt(PREF_PROGRESS_STATE, STATE_FACEBOOK_INITIALIZED);
	}
	
	public static void setProgressState(Context context, int state){
		setSharedPreferencesInt(context, PREF_PROGRESS_STATE, state);
	}
}
