/*
 * Gives the call-handling code one static entry point. init records the host's
 * MivilorApplicationInterface and whether the SDK level is 5 or higher. For a non-receiver
 * Activity, init also checks that the running package is on a fixed list and that no other listed
 * package is installed, and ends the process through a dialog when a check fails. Most lookups
 * (contacts, videos, settings, logging) go straight to the stored implementation, while
 * getDisplayName falls back to a contact-database query picked by SDK level through the
 * ContactHandler classes. ClipData carries a call's video choice and can cross a Parcel.
 */
package com.obsaria.client.callHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.mivilor.shared.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Static front for the host app: init stores the MivilorApplicationInterface and most methods
 * forward to it, so they throw NullPointerException until init has run. Only info and track_info
 * check for null.
 */
public class Library_callHandler {

	private static final String PREFS_FILE = "prefs";
	private static final String PREF_ENABLED = "enabled";
	
	/**
	 * Returned by both getVersion and init, and nothing in this file changes it.
	 */
	private static int LIBRARY_VERSION = 1;
	/**
	 * Set by init once the SDK level is 5 or higher and read by getContactHandler to pick the
	 * ContactsContract lookup; before init it stays false, so lookups use the older Contacts
	 * provider.
	 */
	private static boolean _bHasAPI5Contacts = false;
	private static MivilorApplicationInterface _app;
	/**
	 * Order matters: checkPackageValiditySoft takes the index of the first prefix match as the
	 * current app and treats every other installed entry as a conflict.
	 */
	private static String[] aValidPackageNames = { "com.obsaria.client", "com.mivilor.tpain.symphony", "com.mivilor.sample.ringtoneSetter", "com.inc.videotonesfn" };

	public static int getVersion() {
		return LIBRARY_VERSION;
	}
	
	/**
	 * The package check runs only for a non-receiver Activity context, since an AlertDialog needs
	 * an Activity window to show. The return value is LIBRARY_VERSION.
	 */
	public static int init(Context context, boolean bIsCallReceiver, MivilorApplicationInterface app) {
		_app = app;

		if (!bIsCallReceiver && context instanceof Activity )
			checkPackageValidity(context);
		
		
		int apiVersion = PhoneState.getSDKVersion();
		if (apiVersion >= 5) {
			_bHasAPI5Contacts = true;
		}
		return LIBRARY_VERSION;
	}
	
	/**
	 * Defaults to true when the key was never written, so a fresh install counts as enabled; this
	 * flag is separate from the interface's isEnabled.
	 */
	public static boolean isMivilorEnabled(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_ENABLED, true);
	}

	public static void enableMivilor(Context context, boolean bEnable) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREF_ENABLED, bEnable);
		// commit writes synchronously, so a following isMivilorEnabled sees the new value.
		edit.commit();
	}

	public static boolean checkPackageValiditySoft(Context context) {
		return checkPackageValiditySoft(context, null);
	}
	/**
	 * Returns true only when none of the other listed packages is installed, and appends each one
	 * found to conflicts when a list is passed. Example: running as com.inc.videotonesfn (index 3)
	 * with com.obsaria.client installed gives false and conflicts = [com.obsaria.client]. With no
	 * prefix match iMe stays -1, so the scan below counts every installed listed package.
	 */
	public static boolean checkPackageValiditySoft(Context context, ArrayList<String> conflicts) {
		String appPackage = context.getPackageName();
		int iMe = -1;
		// Prefix match, and the first entry matched wins, so "com.obsaria.client.x" is treated
		// as entry 0.
		for (int i = 0 ; i < aValidPackageNames.length ; i++) 
			if (appPackage.startsWith(aValidPackageNames[i])) {
				iMe = i;
				break;
			}
		if (iMe == -1) {	
			String msg = "This Mivilor call handler will only work in certain apps:\n";
			for (int i = 0 ; i < aValidPackageNames.length ; i++) 
				msg += "- "+aValidPackageNames[i]+"\n";
			
			// show returns at once, so the conflict scan below still runs and its result is
			// returned; the process only ends when the user taps Ok.
			deathDialog(context, "Mivilor CallHandler invalid", msg);
		}
	
		boolean bOnlyApp = true;
		for (int i = 0 ; i < aValidPackageNames.length ; i++) 
			if (i != iMe && anotherPackageExists(context, aValidPackageNames[i])) {
				if (conflicts != null)
					conflicts.add(aValidPackageNames[i]);
				bOnlyApp = false;
			}
		return bOnlyApp;
	}
	public static void checkPackageValidity(Context context) {
		// fails when another of the known packages is also installed
		boolean bOk = checkPackageValiditySoft(context);
		if (!bOk) {
			// isVideoTonezInstalled picks which of the two string resources becomes the message.
			deathDialog(context, context.getString(R.string.multi_player_error_title),
					context.getString(isVideoTonezInstalled ?R.string.multi_player_videoTonez_error : R.string.multi_player_error));
		}
	}
	static boolean isVideoTonezInstalled = true;
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the next
	 * line means it is installed.
	 */
	private static boolean anotherPackageExists(Context context, String pkg) {
		boolean found = false;
        try {
        	PackageManager pkgManager = context.getPackageManager();
			pkgManager.getPackageInfo(pkg, 0);
			found = true;
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	} 
	
	/**
	 * The only button is Ok, and its handler calls System.exit(-1), which ends the whole process
	 * and not just the Activity.
	 */
	static void deathDialog(Context context, String strTitle, String strMessage) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(strTitle).setMessage(strMessage)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(-1);
					}
				}).create();
		dialog.show();
	}
	
	public static String downloadLatestStatusUpdate(String phoneNo, Context context) {
		return _app.downloadLatestStatusUpdate(phoneNo, context);
	}
	public static String getLatestStatusUpdate() {
		return _app.getLatestStatusUpdate();
	}
	public static Object getContact(String strNumber) {
		return _app.getContact(strNumber);
	}
	public static String getContactNumberAsInContactDb(String strNumber) {
		return _app.getContactNumberAsInContactDb(strNumber);
	}
	public static int getRingerType() {
		return _app.getRingerType();
	}
	static ClipData getDefaultVideo(Object contactHint) {
		return _app.getDefaultVideo(contactHint);
	}
	public static ClipData getVideo(String strNumber, Object contactHint) {
		return _app.getVideo(strNumber, contactHint);
	}
	public static int getAssignmentType(Object contact) {
		return _app.getAssignmentType(contact);
	}
	public static boolean isFacetonesMatched(Object contact) {
		return _app.isFacetonesMatched(contact);
	}
	public static boolean hasFacetonesFriends(Context context) {
		return _app.hasFacetonesFriends(context);
	}
	static void startLogging() {
		_app.startLogging();
	}
	/**
	 * Logging and tracking accept a missing interface, so they can be called before init; their
	 * input is simply dropped then.
	 */
	public static void info(String string) {
		if(_app!=null)
		_app.log_info(string);
	}
	/**
	 * Both overloads reach the interface's varargs track_info. Here param fills its second
	 * argument and the varargs is empty; in the overload below, message fills that slot and param
	 * becomes the single vararg.
	 */
	static void track_info(String category, String param) {
		if(_app!=null)
		_app.track_info(category, param);
	}
	static void track_info(String category, String message, String param) {
		if(_app!=null)
		_app.track_info(category, message, param);
	}
	public static CharSequence getPhoneNumber(Object caller) {
		return _app.getPhoneNumber(caller);
	}
	static void syncPhotos(Context context, String caller) {
		_app.syncPhotos(context, caller);
	}
	static Bitmap getPhoto(Object caller) {
		return _app.getPhoto(caller);
	}
	/**
	 * Uses the interface's name first. Only when that name is null or empty does it query the
	 * phone's contacts by the caller's number, and that query can still give null.
	 */
	public static String getDisplayName(Object caller, ContextWrapper cw) {
		String name = _app.getDisplayName(caller);
		if (TextUtils.isEmpty(name))
			name = getPhoneContactDisplayName(caller, cw);
		return name;
	} 
	public static String getCustomRingtone(Object caller) {
		return _app.getCustomRingtone(caller);
	}
	public static String getGender(Object caller) {
		return _app.getGender(caller);
	}
	public static String getBirthday(Object caller) {
		return _app.getBirthday(caller);
	}
	static String getPhoneLabel(Object caller) {
		return _app.getPhoneLabel(caller);
	}
	public static boolean isEnabled(Context c) {
		return _app.isEnabled(c);
	}
	static boolean isSMSEnabled(Context c) {
		// These three read the per-direction methods of the interface, not the shared isEnabled
		// flag.
		return _app.isSMSEnabled(c);
	}
	static boolean isIncomingEnabled(Context c) {
		return _app.isIncomingEnabled(c);
	}
	static boolean isOutgoingEnabled(Context c) {
		return _app.isOutgoingEnabled(c);
	}
	public static void disableAdvertising(Context c, boolean disable) {
		_app.disableAdvertising(c, disable);
	}
	/**
	 * The Context argument is not passed on, because the interface method takes none.
	 */
	public static boolean isAdvertisingDisabled(Context c) {
		return _app.isAdvertisingDisabled();
	}
	static MediaPlayer.OnErrorListener getErrorHandler(File video) { 
		return _app.getErrorHandler(video);
	}
	
	public static void initialize(Context context) {
		_app.initialize(context);
	}
	/**
	 * VIDEO_RINGER and ANIMATION_RINGER are the two ringer types PhoneState.getRingerClass turns
	 * into class names.
	 */
	public interface MivilorApplicationInterface {
		public static final int VIDEO_RINGER = 1;
		public static final int ANIMATION_RINGER = 2;
		
		String downloadLatestStatusUpdate(String phoneNo, Context context);
		String getLatestStatusUpdate();
		Object getContact(String strNumber);
		String getContactNumberAsInContactDb(String strNumber);
		int getRingerType();
		ClipData getDefaultVideo(Object contactHint);
		ClipData getVideo(String strNumber, Object contactHint);
		int getAssignmentType(Object contact);
		boolean isFacetonesMatched(Object contact);
		boolean hasFacetonesFriends(Context context);
		void startLogging();
		void log_info(String string);
		CharSequence getPhoneNumber(Object caller);
		void syncPhotos(Context context, String caller);
		Bitmap getPhoto(Object caller);
		void track_info(String category, String param, String ...string);
		String getDisplayName(Object caller);
		String getCustomRingtone(Object caller);
		String getGender(Object caller);
		String getBirthday(Object caller);
		String getPhoneLabel(Object caller);
		boolean isEnabled(Context c);
		boolean isSMSEnabled(Context c);
		boolean isIncomingEnabled(Context c);
		boolean isOutgoingEnabled(Context c);

		void disableAdvertising(Context c, boolean disable);
		boolean isAdvertisingDisabled();
		MediaPlayer.OnErrorListener getErrorHandler(File video);
		void initialize(Context context) ;


	}
	
	
	/**
	 * Casts the interface's CharSequence to String, so the implementation must return a String or
	 * null here. A null or empty number skips the query and yields null.
	 */
	static String getPhoneContactDisplayName(Object caller, ContextWrapper cw) {
		String number = (String) getPhoneNumber(caller);
		String name;
		if (TextUtils.isEmpty(number))
			name = null;
		else {
			ContentResolver cr = cw.getContentResolver();
			name = getContactHandler().getPhoneContactDisplayName(cr, number);
		}
		return name;
	}
	
// ======================================================================
//     Version specific contact handlers
// ======================================================================
	
	interface ContactHandler {
		String getPhoneContactDisplayName(ContentResolver cr, String number);
	}
	
	/**
	 * A new handler is built on every call. The API 5 class is loaded by name, so this method
	 * holds no direct reference to it; any failure to load or create it becomes a
	 * RuntimeException.
	 */
	private static ContactHandler getContactHandler() {
		ContactHandler handler;
		if (_bHasAPI5Contacts) {
			try {
				Class<?> clazz = Class.forName("com.obsaria.client.callHandler.Library_callHandler$ContactHandlerAPI5");
				handler = (ContactHandler) clazz.newInstance();
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		else {
			handler = new ContactHandlerAPI1();
		}
		return handler;
	}

	static class ContactHandlerAPI5 implements ContactHandler {
		
		/**
		 * Queries PhoneLookup's filter URI with the encoded number; column 1 of the projection is
		 * DISPLAY_NAME. Only the first row is used, and the cursor is closed on both paths.
		 */
		public String getPhoneContactDisplayName(ContentResolver cr, String number) {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
			Cursor c = cr.query(uri, new String[]{ ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			String name;
			if (c != null && c.moveToFirst()) {
				name = c.getString(1); 
				c.close();
			}
			else {
				if (c != null)
					c.close();
				name = null;
			}
			return name;
		}
	};

	static class ContactHandlerAPI1 implements ContactHandler {
		
		/**
		 * Same lookup against the older Contacts.Phones provider with a full projection, so the
		 * NAME column is found by getColumnIndex; -1 means it is absent and leaves the result
		 * null.
		 */
		public String getPhoneContactDisplayName(ContentResolver cr, String number) {
			Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL,Uri.encode(number));
			Cursor cursor = cr.query(uri, null, null, null, null);
			String name = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int idx = cursor.getColumnIndex(Contacts.PeopleColumns.NAME);
					if (idx != -1)
						name = cursor.getString(idx);
				}
				cursor.close();
			}
			return name;
		}
	};
	
	// Holds the basic information about the video being used for a call
	public static class ClipData implements Parcelable {
		/**
		 * Stays "-1" when the constructor gets a null or empty clipId, so getClipId never returns
		 * null or empty.
		 */
		private String clipId = "-1";
		private boolean isAnimation;
		private File video;
		private boolean performRealUserSync = false;
		
		/**
		 * Reads the fields in exactly the order writeToParcel writes them; changing one side
		 * without the other misreads every field after the change. The File travels through the
		 * Serializable path.
		 */
		public ClipData(Parcel p) {
			clipId = p.readString();
			isAnimation = p.readInt() == 1;
			video = (File) p.readSerializable();
			performRealUserSync = p.readInt() == 1;
		}
		
		public ClipData(File video, String clipId, boolean isAnimation, boolean performRealUserSync) { 
			this.video = video;
			if (clipId != null && !clipId.equals(""))
				this.clipId = clipId;
			this.isAnimation = isAnimation;
			this.performRealUserSync = performRealUserSync;
		}
		
		/**
		 * Returns the stored file unchanged, logging whether it is null or exists on disk. A
		 * missing file is still returned, so callers must check it themselves.
		 */
		public File getVideo() {
			File video;
			if (this.video == null) {
				Log.log("REPORT", getClass().getName()+".getVideo() video is null");
				video = null;
			}
			else {
				String strStatus = this.video.exists() ? (" file exists and isAnimation="+isAnimation) : " file does not exist" ;
				Log.log("REPORT", getClass().getName()+".getVideo() "+this.video.getAbsolutePath()+ strStatus);
				video = this.video;
			}
			return video;
		}
		public String getClipId() {
			return clipId;
		}
		public boolean isAnimation() {
			return isAnimation;
		}
		public boolean performRealUserSync() {
			return performRealUserSync;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(clipId);
			out.writeInt(isAnimation ? 1 : 0);
			out.writeSerializable(video);
			out.writeInt(performRealUserSync ? 1 : 0);
			
		}
		
	    /**
	     * Parcelable requires this static CREATOR field; the Parcel machinery uses it to rebuild
	     * ClipData objects and arrays.
	     */
	    public static final Parcelable.Creator<ClipData> CREATOR = new Parcelable.Creator<ClipData>() {
			
			@Override
			public ClipData[] newArray(int size) { return new ClipData[size]; }
			
			@Override
			public ClipData createFromParcel(Parcel source) { return new ClipData(source); }
		};

	}

}
