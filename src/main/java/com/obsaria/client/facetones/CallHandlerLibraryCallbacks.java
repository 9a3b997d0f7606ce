/*
 * Adapts this app to the call-handler library's application interface. The library hands back
 * opaque contact objects, and the methods here cast them to ContactHandler.Contact to read the
 * number, name, label, gender, birthday, assignment type and matching state. Contact lookups go
 * through one ContactHandler using the application context, clip lookups through ClipTools, status
 * and friend data through FacebookHandler, and enablement through Settings. Several callbacks
 * return fixed values: no photo, default video or custom ringtone, the normal ringer mode, an
 * empty latest status, and SMS, incoming and outgoing calls all enabled.
 */
package com.obsaria.client.facetones;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.mivilor.shared.FacetonesAnalytics;
import com.obsaria.client.callHandler.Library_callHandler;
import com.obsaria.client.facetones.facebook.FacebookHandler;
import com.obsaria.client.facetones.model.Settings;
import com.obsaria.client.facetones.util.MediaDeleter;

import java.io.File;

public class CallHandlerLibraryCallbacks implements Library_callHandler.MivilorApplicationInterface {
	
	ContactHandler contactHandler = new ContactHandler();
	
	@Override
	public void track_info(String category, String eventName, String... details) {
		FacetonesAnalytics.trackFacetonesEvent(true, category, eventName, details);
		if (category.equals("ANIMATION")) {
		}
	}	
	
	/**
	 * Asynchronous task that fetches the persistent Facebook data.
	 * */
	private class GetPersistentDataTask extends AsyncTask<Object, Void, Void> {		
		@Override
		protected Void doInBackground(Object ... params) {
			FacebookHandler.getPersistentData();
			return null;
		}
	}

	@Override
	public void log_info(String info) {
		Log.i("MivilorLog", info);
	}


	@Override public void initialize(Context context) {}

	@Override
	public void startLogging() {
	}


	@Override
	public String downloadLatestStatusUpdate(String phoneNo, Context context) {
		return FacebookHandler.downloadLatestUpdate(phoneNo, context);
	}


	@Override
	public Object getContact(String phoneNo) {
		return contactHandler.getContact(FacebookApplication.getContext(), phoneNo);	
	}
	
	@Override
	public CharSequence getPhoneNumber(Object caller) {
		// A null caller yields null, but an object of any type other than Contact throws
		// ClassCastException at the cast.
		ContactHandler.Contact contact = (ContactHandler.Contact) caller;
		return contact == null? null: contact.getPhoneNumber();
	}
	
	@Override
	public Bitmap getPhoto(Object caller) {
		return null;
	}
	
	@Override
	public String getDisplayName(Object caller) {
		ContactHandler.Contact contact = (ContactHandler.Contact) caller;
		return contact == null? null: contact.getDisplayName();
	}
	
	
	@Override
	public String getPhoneLabel(Object caller) {
		ContactHandler.Contact contact = (ContactHandler.Contact) caller;
		return contact == null? null: contact.getPhoneLabel();
	}
	
	@Override
	public boolean isEnabled(Context c) {
		// Enabled only when the Mivilor application is not installed, no refresh is running, and
		// the initial analytics were sent.
		return !FacetonesSettings.hasMivilorApplication(c) && !Settings.getIsRefreshing(c) && Settings.getInitAnalyticsSent(c);
	}

	@Override public void disableAdvertising(Context c, boolean disabled) {
		// The flag is stored application-wide through FacebookApplication; the Context argument is
		// not used.
		FacebookApplication.setAdvertisingDisabled(disabled);
	}
	
	@Override public boolean isAdvertisingDisabled() {
		return FacebookApplication.isAdvertisingDisabled();
	}


	@Override
	public Library_callHandler.ClipData getVideo(String number, Object contact) {
		// A null contact passes through, and ClipTools then looks the contact up by number.
		return ClipTools.getVideo(number, (ContactHandler.Contact) contact);
	}


	@Override
	public MediaPlayer.OnErrorListener getErrorHandler(File file) {
		return new MediaDeleter(file);
	}


	@Override
	public String getGender(Object caller) {
		ContactHandler.Contact contact = (ContactHandler.Contact) caller;
		// Gender and birthday map a null caller to an empty string, while number, name and label
		// map it to null.
		return contact == null? "": contact.getGender();
	}

	@Override
	public String getBirthday(Object caller) {
		ContactHandler.Contact contact = (ContactHandler.Contact) caller;
		return contact == null? "": contact.getBirthday();
	}


	@Override
	public void syncPhotos(Context context, String phoneNo) {
		FacebookHandler.refreshFriendsPictures(context, phoneNo);
	}


	@Override
	public String getLatestStatusUpdate() {
		return "";
	}


	@Override
	public int getRingerType() {
		return AudioManager.RINGER_MODE_NORMAL;
	}


	@Override
	public String getCustomRingtone(Object contact) {
		return null;
	}


	@Override
	public int getAssignmentType(Object contact) {
		ContactHandler.Contact c = (ContactHandler.Contact) contact;
		// -1 matches AssignmentsDbAdapter.ASSIGNMENT_TYPE_UNASSIGNED.
		return c == null? -1:c.getAssignmentType();
	}


	@Override
	public boolean hasFacetonesFriends(Context context) {
		return FacebookHandler.getFriendCount(context) > 0;
	}


	@Override
	public boolean isFacetonesMatched(Object contact) {
		return contact == null? false: ((ContactHandler.Contact)contact).hasMatching();
	}


	@Override
	public String getContactNumberAsInContactDb(String number) {
		// Uses the application context, not a caller-supplied one.
		return contactHandler.getContactNumberAsInContactDb(FacebookApplication.getContext(), number);
	}


	@Override
	public boolean isSMSEnabled(Context c) {
		return true;
	}

	@Override
	public boolean isIncomingEnabled(Context c) {
		return true;
	}


	@Override
	public boolean isOutgoingEnabled(Context c) {
		return true;
	}


	@Override
	public Library_callHandler.ClipData getDefaultVideo(Object contactHint) {
		return null;
	}
}
