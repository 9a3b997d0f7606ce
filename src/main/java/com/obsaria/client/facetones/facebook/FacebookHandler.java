package com.obsaria.client.facetones.facebook;

import android.content.Context;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.obsaria.client.facetones.SocialNetworkData;
import com.obsaria.client.facetones.SocialNetworkProvider;
import com.obsaria.client.facetones.model.FacebookContactData;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/** SKELETON, to be filled: the Facebook social network provider. */
public class FacebookHandler extends SocialNetworkProvider {
	public boolean useSSO = false;
	private Facebook mFacebook;
	private AsyncRunner mAsyncRunner;

	public FacebookHandler() {
	}

	public Facebook getFacebook() { return mFacebook; }
	public AsyncRunner getRunner() { return mAsyncRunner; }
	public boolean isOnlineSync() { return true; }
	public boolean isNewFriend(String snId) { return false; }
	public void handleFacebookError(FacebookError e) {}
	public boolean loginValid() { return false; }
	public void deleteOldProfilePictures(File dir, String keep) {}
	public boolean extendToken() { return false; }
	public void updateNotificationProgressBar(Context context, int max, int progress) {}

	public static String storeImageInfo(AsyncRunner runner, FacebookContactData data, String dir, String fileName,
			boolean isProfile, int height, int width, String url) { return null; }
	public static String storeImageInfo(AsyncRunner runner, SocialNetworkData data, String dir, String fileName,
			boolean isProfile, int height, int width, String url, String albumId) { return null; }
	public static void resize(File from, File to, int scale, int height, int width) {}
	public static void downloadStatus(String snId, Context context) {}
	public static String fetchLatestUpdate(String phone, Context context) { return null; }
	public static String downloadLatestUpdate(String phone, Context context) { return null; }
	public static void refreshFriendsPictures(Context context, String phone) {}

	public boolean authorize(Context context) { return false; }
	public String getStringName() { return "Facebook"; }
	public boolean hasPermissions() { return has_permissions; }
	public void updateAllMatchesStatuses(Context context) {}
	public boolean isSessionValid() { return false; }
	public void updateAllStatuses(ArrayList<String> snIds, Context context) {}
	public void refreshFriends(Context context) {}
	public void updateAllRealFriendsStatuses(Context context) {}
	public void stopSync() {}
	public void loadingFriendPictures(SocialNetworkData friendData) {}
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	public void onDone(int friendsCount) {}
	public void onLoginSuccess() {}
	public void onBack() {}
	public void onMessage(String message) {}
	public void onErrorMessage(String error) {}
	public void onDownloadFinished() {}
	public void onConnectionError() {}
	public void onCancelError() {}
	public void onLoadingData(ArrayList<SocialNetworkData> contactsData) {}
	public void onMatchingData(boolean result, int all, int unmatched) {}
	public void onOtherContactsMatching(ArrayList<SocialNetworkData> matchedContacts, Hashtable<String, String> contactBaseId, int all, boolean finall) {}
	public void onSyncFinished(int matched) {}
}
