/*
 * Implements SocialNetworkProvider for Facebook. initialization restores the stored session, and
 * validity is always re-read from SessionStore, so its save and clear decide whether the user
 * counts as signed in. refreshFriends and stopSync drive AsyncRunner, which reports back through
 * the on... methods; these update snFriends, the sign-in state in Settings and the sync alarms
 * before forwarding to _snListener. The status helpers fetch a friend's latest Graph status on the
 * calling thread and store it for each phone of every matched contact. The picture helpers
 * download, name, scale and prune files in the friend cache folders.
 */
package com.obsaria.client.facetones.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;
import com.mivilor.shared.StatusNotifier;
import com.obsaria.client.facetones.AlarmReceiver;
import com.obsaria.client.facetones.ContactHandler;
import com.obsaria.client.facetones.FacebookContactHandler;
import com.obsaria.client.facetones.FacebookStatusDb;
import com.obsaria.client.facetones.FacetonesSyncService;
import com.obsaria.client.facetones.MatchesDbAdapter;
import com.obsaria.client.facetones.R;
import com.obsaria.client.facetones.RealFriendDb;
import com.obsaria.client.facetones.SocialNetworkData;
import com.obsaria.client.facetones.SocialNetworkProvider;
import com.obsaria.client.facetones.model.FacebookContactData;
import com.obsaria.client.facetones.model.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Facebook social network provider: sign-in and the stored session, the friend sync through
 * AsyncRunner, friend pictures and statuses. Sync callbacks reach the screen through _snListener.
 */
public class FacebookHandler extends SocialNetworkProvider {

	public static final String APP_ID = "FACEBOOK_APP_ID";
	private static final String[] PERMISSIONS = new String[] { "friends_photos", "friends_status", "user_photos", "offline_access" };
	/** The request code of the sign-in; MatcherActivity.onActivityResult waits for it. */
	public static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 456;
	/** The first regular sync alarm after a finished sync fires no sooner than this (ms). */
	private static final int MIN_SYNC_DELAY = 60 * 1000;
	/**
	 * Z parses a numeric offset such as +0000, and parsing uses Locale.US so the device's language
	 * cannot change how the pattern is read.
	 */
	private static final String STATUS_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/** Set when a sign-in must be started again although a session is stored. */
	public boolean useSSO = false;
	private Facebook mFacebook;
	private AsyncRunner mAsyncRunner;

	public FacebookHandler() {
	}

	@Override
	protected void initialization() {
		mFacebook = new Facebook(APP_ID);
		// Loads the token and expiry saved by an earlier sign-in into the new Facebook object.
		SessionStore.restore(mFacebook, getContext());
		mAsyncRunner = new AsyncRunner(getContext(), this);
	}

	public Facebook getFacebook() {
		return mFacebook;
	}

	@Override
	public AsyncRunner getRunner() {
		return mAsyncRunner;
	}

	/**
	 * A sync the user started (manual) is online: new friends are loaded and suggestions scanned.
	 * Scheduled syncs only refresh the friends already stored.
	 */
	public boolean isOnlineSync() {
		return FacetonesSyncService.isManualSync();
	}

	public boolean isNewFriend(String snId) {
		// A friend counts as new until FRIEND_INFO_FILE exists in its folder under the collection
		// cache directory.
		return !new File(getCollectionCacheVideoDir() + snId, FRIEND_INFO_FILE).exists();
	}

	/**
	 * A response without the user's id means the session is no longer accepted: it is forgotten
	 * and the screen hears the sign-in error (ID_MISSING) and is offered a new sign-in.
	 */
	public void handleFacebookError(FacebookError e) {
		Log.log("REPORT", getClass().getName() + ".handleFacebookError() " + e.getMessage());
		// A sign-in setup still in progress falls back to not active, so the next attempt starts
		// over; a finished setup is left alone.
		if (Settings.getFacebookInitState(getContext()) == Settings.STATE_FACEBOOK_INITIALIZING) {
			Settings.setFacebookInitState(getContext(), Settings.STATE_FACEBOOK_NOT_ACTIVE);
		}
		if ("ID_MISSING".equals(e.getMessage())) {
			SessionStore.clear(getContext());
			onErrorMessage(e.getMessage());
			onCancelError();
		} else {
			onErrorMessage(getContext().getString(R.string.fb_response_error_text));
		}
	}

	public boolean loginValid() {
		return isSessionValid();
	}

	/**
	 * Deletes the profile pictures in dir other than keep.
	 */
	public void deleteOldProfilePictures(File dir, String keep) {
		String[] files = dir.list();
		// list gives null for a missing dir, and the loop then does nothing. Example, with P
		// standing for FRIEND_PROFILE_PICTURE and keep = P+"2.jpg": P+"1.jpg" is deleted, while
		// P+"2.jpg" and "cover.jpg" stay.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].startsWith(FRIEND_PROFILE_PICTURE) && !files[i].equals(keep)) {
				new File(dir, files[i]).delete();
			}
		}
	}

	/**
	 * The token can't be renewed without the Facebook app; it is good while the session is valid.
	 */
	public boolean extendToken() {
		return isSessionValid();
	}

	public static String storeImageInfo(AsyncRunner runner, FacebookContactData data, String dir, String fileName,
			boolean isProfile, int height, int width, String url) {
		return storeImageInfo(runner, (SocialNetworkData) data, dir, fileName, isProfile, height, width, url, null);
	}

	/**
	 * Downloads the picture at url into dir, scaled to fit height x width. The file is named
	 * fileName, or else after the last part of the url; profile pictures get the "Profile_" prefix.
	 * Returns the bare file name, or null when nothing was stored.
	 */
	public static String storeImageInfo(AsyncRunner runner, SocialNetworkData data, String dir, String fileName,
			boolean isProfile, int height, int width, String url, String albumId) {
		if (url == null || url.length() == 0) {
			return null;
		}
		// Example: a url ending in /pics/abc_n.jpg gives abc_n.jpg. A url without a slash gives
		// lastIndexOf -1, so the whole url is used.
		String name = fileName != null ? fileName : url.substring(url.lastIndexOf("/") + 1);
		// The prefix is added only once, so a fileName that already starts with it is kept as is;
		// deleteOldProfilePictures relies on this prefix to find these files.
		if (isProfile && !name.startsWith(FRIEND_PROFILE_PICTURE)) {
			name = FRIEND_PROFILE_PICTURE + name;
		}
		File picture = new File(dir, name);
		// Creates the friend's folder on first use.
		picture.getParentFile().mkdirs();
		// A download that reports success but leaves no file still counts as a failure.
		if (!MivilorUtilities.downloadPicture(picture, url, height, width) || !picture.exists()) {
			Log.log("REPORT", "FacebookHandler.storeImageInfo() not stored " + url + " for " + data.getSocialNetworkId());
			return null;
		}
		return name;
	}

	/**
	 * Writes to a copy of from, enlarged scale times (or bounded by height x width when they are
	 * positive), as JPEG.
	 */
	public static void resize(File from, File to, int scale, int height, int width) {
		// The helper takes width before height, the reverse of this method's parameters.
		Bitmap bitmap = MivilorUtilities.decodeSampledBitmapFromFile(from, width, height);
		if (bitmap == null) {
			return;
		}
		// Example: a 100 x 80 bitmap with scale 2 becomes 200 x 160. scale must be positive, since
		// createScaledBitmap rejects a zero size.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale, true);
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(to);
			scaled.compress(Bitmap.CompressFormat.JPEG, 75, os);
		} catch (Exception e) {
			Log.log("REPORT", "FacebookHandler.resize() " + e.getMessage());
			Log.softCrash();
		} finally {
			// The stream is closed on every path, and a failure to close is ignored.
			try { if (os != null) os.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Fetches the friend's latest status from the Graph ("<id>/statuses") and stores it under every
	 * phone of every contact matched with the friend; each phone's waiting screen is told through
	 * StatusNotifier. Runs the request on the calling thread.
	 */
	public static void downloadStatus(String snId, Context context) {
		FacebookHandler handler = (FacebookHandler) getInstance(FacebookHandler.class, context);
		// getInstance may give no FacebookHandler; without one, or without a valid stored session,
		// no request is made.
		if (snId == null || handler == null || !handler.isSessionValid()) {
			return;
		}
		try {
			Bundle params = new Bundle();
			// limit 1 asks the Graph for only the newest status, read as element 0 of data; an
			// empty list stores nothing.
			params.putString("limit", "1");
			JSONArray statuses = Util.parseJson(handler.getFacebook().request(snId + "/statuses", params)).getJSONArray("data");
			if (statuses.length() == 0) {
				return;
			}
			JSONObject latest = statuses.getJSONObject(0);
			long time = new SimpleDateFormat(STATUS_TIME_FORMAT, Locale.US).parse(latest.getString("updated_time")).getTime();
			FacebookStatus status = new FacebookStatus(latest.getString("message"), time);
			for (SocialNetworkData contact : MatchesDbAdapter.getInstance(context).getMatchedFriendsDataBySNID(snId)) {
				for (String phone : FacebookContactHandler.getPhonesListByContactId(context.getContentResolver(), contact.getId())) {
					FacebookStatusDb.getInstance(context).addStatus(phone, status);
					StatusNotifier.get().notify(status.toString(context), phone);
				}
			}
		} catch (Exception e) {
			// Any failure, whether network, JSON or date, is logged; statuses already stored for
			// earlier phones stay.
			Log.log("REPORT", "FacebookHandler.downloadStatus() " + snId + " " + e.getMessage());
			Log.softCrash();
		}
	}

	/**
	 * The stored latest status for the phone, with how long ago it was written; "" when none.
	 */
	public static String fetchLatestUpdate(String phone, Context context) {
		FacebookStatus status = FacebookStatusDb.getInstance(context).fetchStatus(phone);
		return status == null ? "" : status.toString(context);
	}

	/**
	 * As fetchLatestUpdate, and a fresh status of the matched friend is fetched in the background;
	 * a screen still waiting for it hears it through StatusNotifier.
	 */
	public static String downloadLatestUpdate(String phone, final Context context) {
		// null when the phone has no contact or the contact has no matched friend; then no
		// download starts.
		final String snId = getMatchedFriendId(context, phone);
		if (snId != null) {
			new Thread() {
				public void run() {
					downloadStatus(snId, context);
				}
			}.start();
		}
		// The stored status is returned at once, so the caller gets the fresh one only through
		// StatusNotifier.
		return fetchLatestUpdate(phone, context);
	}

	/**
	 * Loads again the pictures of the friend matched with the phone's contact.
	 */
	public static void refreshFriendsPictures(Context context, String phone) {
		String snId = getMatchedFriendId(context, phone);
		SocialNetworkProvider handler = getInstance(FacebookHandler.class, context);
		if (snId != null && handler != null) {
			SocialNetworkData friend = handler.getFriendData(snId);
			if (friend != null) {
				handler.loadingFriendPictures(friend);
			}
		}
	}

	private static String getMatchedFriendId(Context context, String phone) {
		long contactId = new ContactHandler().getContactID(context, phone);
		// A negative id means no contact has the phone. Otherwise the value FacebookContactHandler
		// keeps for the contact serves as the friend's id.
		return contactId < 0 ? null : FacebookContactHandler.getFacebookPictureData(context, (int) contactId);
	}

	/**
	 * Starts the sign-in with request code 456 through the activity given to
	 * setViewHandlerInstance. Returns false, starting nothing, without an activity or when a valid
	 * session is stored and no new sign-in was asked for (useSSO).
	 */
	public boolean authorize(final Context context) {
		// Example: a valid session with useSSO false returns false; with useSSO true the flag is
		// cleared and a new sign-in starts.
		if (_activity == null || (isSessionValid() && !useSSO)) {
			return false;
		}
		useSSO = false;
		mFacebook.authorize(_activity, PERMISSIONS, AUTHORIZE_ACTIVITY_RESULT_CODE, new LoginDialogListener());
		return true;
	}

	public String getStringName() {
		return "Facebook";
	}

	public boolean hasPermissions() {
		return has_permissions;
	}

	public void updateAllMatchesStatuses(Context context) {
		updateAllStatuses(MatchesDbAdapter.getInstance(context).fetchAllMatches(), context);
	}

	/**
	 * The stored session is the one that counts, so a session cleared by SessionStore.clear is no
	 * longer valid here.
	 */
	public boolean isSessionValid() {
		return SessionStore.restore(mFacebook, getContext());
	}

	public void updateAllStatuses(ArrayList<String> snIds, Context context) {
		if (snIds != null) {
			// LinkedHashSet drops repeated ids but keeps the order they were first seen, so [a, b,
			// a] fetches a then b, each once, one after another on this thread.
			for (String snId : new LinkedHashSet<String>(snIds)) {
				downloadStatus(snId, context);
			}
		}
	}

	/**
	 * Runs the friend sync on the calling (service worker) thread. While the first sync has not
	 * finished the sign-in state is 2; onSyncFinished makes it 3.
	 */
	public void refreshFriends(Context context) {
		// The state is lowered only while the first sync has not finished, so later syncs never
		// undo the finished setup.
		if (Settings.getFacebookInitState(context) != Settings.STATE_FACEBOOK_INITIALIZED) {
			Settings.setFacebookInitState(context, Settings.STATE_FACEBOOK_INITIALIZING);
		}
		mAsyncRunner.startSync();
	}

	/**
	 * The daily sync: statuses of the friends the user matched by hand.
	 */
	public void updateAllRealFriendsStatuses(Context context) {
		updateAllStatuses(RealFriendDb.getInstance(context).fetchAllRealFriends(), context);
		// Recorded after all fetches, even when some failed, since downloadStatus catches its own
		// errors.
		Settings.setLastSyncTimeDaily(context, System.currentTimeMillis());
	}

	public void stopSync() {
		mAsyncRunner.stopSync();
	}

	public void loadingFriendPictures(SocialNetworkData friendData) {
		mAsyncRunner.loadingFriendPictures(friendData);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Keeps the session of a finished sign-in. The screen that asked for it goes on from its own
	 * onActivityResult.
	 */
	private class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Saving is required because isSessionValid re-reads the stored session, so an unsaved
			// token would count as signed out.
			SessionStore.save(mFacebook, getContext());
		}

		public void onFacebookError(FacebookError e) {
			handleFacebookError(e);
		}

		public void onError(DialogError e) {
			onErrorMessage(e.getMessage());
		}

		public void onCancel() {
			// The screen is not told of a cancel.
			Log.log("INFO", "FacebookHandler sign-in cancelled");
		}
	}

	/**
	 * Each of these forwards one AsyncRunner event to _snListener when a screen has set one, and
	 * drops it otherwise.
	 */
	public void onDone(int friendsCount) {
		if (_snListener != null) _snListener.onDone(friendsCount);
	}

	public void onLoginSuccess() {
		if (_snListener != null) _snListener.onLoginSuccess();
	}

	public void onBack() {
		if (_snListener != null) _snListener.onBack();
	}

	public void onMessage(String message) {
		if (_snListener != null) _snListener.onMessage(message);
	}

	public void onErrorMessage(String error) {
		if (_snListener != null) _snListener.onErrorMessage(error);
	}

	public void onDownloadFinished() {
		if (_snListener != null) _snListener.onDownloadFinished();
	}

	public void onConnectionError() {
		if (_snListener != null) _snListener.onConnectionError();
	}

	public void onCancelError() {
		if (_snListener != null) _snListener.onCancelError();
	}

	/**
	 * Adds the friends of the batch to the friend list (a friend already there is replaced), since
	 * AsyncRunner clears the batch right after.
	 */
	public void onLoadingData(ArrayList<SocialNetworkData> contactsData) {
		if (contactsData != null) {
			// The class lock serialises the changes to snFriends made from the runner's batches.
			synchronized (FacebookHandler.class) {
				if (snFriends == null) {
					snFriends = new ArrayList<SocialNetworkData>();
				}
				for (SocialNetworkData friend : contactsData) {
					// Friends are matched by social-network id. A friend already in the list is
					// removed first, so it appears once, with the newer data.
					SocialNetworkData old = getFriend(friend.getSocialNetworkId(), snFriends);
					if (old != null) {
						snFriends.remove(old);
					}
					snFriends.add(friend);
				}
				// Keeps the list in the natural order of SocialNetworkData after each batch.
				Collections.sort(snFriends);
			}
		}
		// The listener gets the batch itself, even when it was null.
		if (_snListener != null) _snListener.onLoadingData(contactsData);
	}

	public void onMatchingData(boolean result, int all, int unmatched) {
		if (_snListener != null) _snListener.onMatchingData(result, all, unmatched);
	}

	public void onOtherContactsMatching(ArrayList<SocialNetworkData> matchedContacts, Hashtable<String, String> contactBaseId, int all, boolean finall) {
		if (_snListener != null) _snListener.onOtherContactsMatching(matchedContacts, contactBaseId, all, finall);
	}

	/**
	 * A sync went through: the first one ends the sign-in setup (state 3), and the regular and
	 * daily sync alarms are set from its time.
	 */
	public void onSyncFinished(int matched) {
		Settings.setLastSyncTimeWeekly(getContext(), System.currentTimeMillis());
		Settings.setFacebookInitState(getContext(), Settings.STATE_FACEBOOK_INITIALIZED);
		AlarmReceiver.setUpRegularSync(getContext(), MIN_SYNC_DELAY, true);
		AlarmReceiver.setUpDailySync(getContext());
		if (_snListener != null) _snListener.onSyncFinished(matched);
	}
}
