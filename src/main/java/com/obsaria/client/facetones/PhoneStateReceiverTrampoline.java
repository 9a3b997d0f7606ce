/*
 * Reacts to phone events delivered through the PhoneStateReceiver hooks: an incoming SMS, the
 * ringing of an incoming call, the start of an outgoing call, onIncall, and the end of a call.
 * Each hook looks up the contact through the CallHandlerLibraryCallbacks created in the
 * constructor and checks its assignment type. For the animation type it starts
 * RingerActivityStarterService or SMSInActivity with the clip, the caller and a status string;
 * otherwise it prepares a post-call popup. State passes between hooks through the "psprefs"
 * SharedPreferences: the number saved as EXTRA_PHONE_NUMBER while ringing or dialing is read back
 * by doCallBye after the call ends, then cleared. Outgoing-call and call-end work runs in
 * AsyncTask subclasses, and an optional advertising class is loaded and invoked by reflection.
 */
package com.obsaria.client.facetones;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.mivilor.shared.Configurator;
import com.mivilor.shared.GlobalStatics;
import com.mivilor.shared.Log;
import com.mivilor.shared.SMSInActivity;
import com.obsaria.client.callHandler.Library_callHandler;
import com.obsaria.client.callHandler.Library_callHandler.ClipData;
import com.obsaria.client.callHandler.PhoneStateReceiver;
import com.obsaria.client.callHandler.RingByeActivity;
import com.obsaria.client.callHandler.RingerActivity;
import com.obsaria.client.callHandler.RingerActivityStarterService;
import com.obsaria.client.callHandler.ScreenReceiver;

import java.io.File;
import java.lang.reflect.Method;

public class PhoneStateReceiverTrampoline extends PhoneStateReceiver {
	/**
	 * Set once in the constructor and returned by getCallbacks(); each contact lookup in this
	 * class goes through it, so it must not be replaced with null.
	 */
	CallHandlerLibraryCallbacks _callbacks = null;
	
	/**
	 * Returns false only when the contact has the animation assignment type but no clip data was
	 * found; that case is logged and reported through Log.softCrash. With showAnimation false
	 * nothing is shown, but a photo sync may still run for addr.
	 */
	@Override
	public boolean onSMS(String addr, String phonenbr, boolean showAnimation) {
		
		boolean returnValue = true;
		// The contact and clip lookups are keyed by the sender address addr, while the photo sync
		// after the animation uses phonenbr.
		final Object theCaller = getCallbacks().getContact(addr);
		int assignmentType = getCallbacks().getAssignmentType(theCaller);
		
		final ClipData videoData = getCallbacks().getVideo(addr,theCaller);
		
		Log.log("REPORT",this.getClass().getName() + "onReceive() phonenbr=" + addr);
		if (showAnimation == false) {
			if (videoData != null && videoData.performRealUserSync())
				getCallbacks().syncPhotos(getContext(), addr);
			else if (videoData == null && assignmentType == AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION) {
				Log.log("REPORT",this.getClass().getName() + "bundle != null videoData is null");
				Log.softCrash();
				returnValue = false;
			}
			
			return returnValue;
		}
		
		// Only the animation type with clip data starts the SMS animation; any other assignment
		// type skips both branches and goes straight to the sync step without showing anything.
		if (assignmentType == AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION && videoData != null) {
			startAnimationSms(getContext(), addr, addr, videoData.getVideo(), videoData.isAnimation(), theCaller);
		} else if (videoData == null && assignmentType == AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION) {
			Log.log("REPORT",this.getClass().getName() + "bundle != null videoData is null");
			Log.softCrash();
			return false;
		}
		
		if (videoData != null && videoData.performRealUserSync())
			getCallbacks().syncPhotos(getContext(), phonenbr);
		else if (videoData == null && assignmentType == AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION) {
			Log.log("REPORT",this.getClass().getName() + "bundle != null videoData is null");
			Log.softCrash();
			returnValue = false;
		}
		
		
		return returnValue;
	}
	
	
	/**
	 * The callbacks object is created before Library_callHandler.init receives it, so the library
	 * is handed a non-null instance; the first argument passed to init is null.
	 */
	public PhoneStateReceiverTrampoline() {
		super();
		
		_callbacks = new CallHandlerLibraryCallbacks();
		
		Library_callHandler.init(null, true, _callbacks);
	}
	
	CallHandlerLibraryCallbacks getCallbacks() {
		return _callbacks;
	}
	
	/**
	 * A delayed message handler
	 */
	class ShowRingtoneAnimation extends Handler {
	    /**
	     * The message contents are ignored; the intent is read again from getIntent() when the
	     * delayed message fires.
	     */
	    public void handleMessage(Message msg) {
	    	startRingtone(getContext(), getIntent());
	    }
	}
	 
	
	/**
	 * When Build.MANUFACTURER matches the string below, ignoring case, the ringtone flow starts
	 * 1500 ms later through ShowRingtoneAnimation; on every other device it starts at once. The
	 * result is always true.
	 */
	@Override
	public boolean onPreIncoming() {
		String mnu = Build.MANUFACTURER;
		if (mnu.compareToIgnoreCase("ZTE") == 0) {
			Message msg = new Message();
			msg.obj = getIntent();
			new ShowRingtoneAnimation().sendMessageDelayed(msg, 1500);
		} else
			startRingtone(getContext(),getIntent());
		
		return true;
		
	}

	/**
	 * At call end this restores the autolock setting and finishes the ringer activity before
	 * doCallBye, which reads the number saved during ringing or dialing.
	 */
	@Override
	public boolean onPostCall() {
		cleanupFromRingtone(getContext());
		cleanupFromIncall(getContext());
		doCallBye(getContext());
		return true;
	}

	/**
	 * The dialed number is saved under EXTRA_PHONE_NUMBER first, because doCallBye reads it back
	 * after the call ends.
	 */
	@Override
	public boolean onPreOutgoing(String number, Object contact) {
		setSharedPreferencesString(getContext(), "EXTRA_PHONE_NUMBER", number);
		
		startAnimation(getContext(), number ,contact);
		
		return true;
	}
	
	/**
	 * Background work for an outgoing call. The fields context, number and theCaller must be set
	 * before execute(), as startAnimation does; the execute parameters are not read.
	 */
	protected class OnAnimationProgressTask extends AsyncTask<Object, Object, Object> {
		
		
		Context context;
		String 	number;
		Object 	theCaller;
		
	    /**
	     * Builds the phone number from the callbacks, fetches the status string, and starts
	     * RingerActivityStarterService with RingBack set to "1" only when the clip is an animation
	     * whose file exists.
	     */
	    protected Void  doInBackground(Object... params) {
		   	
			boolean isAnimation = false;
			File 	video = null;
			// Calling toString() here throws NullPointerException if the callbacks return null for
			// this caller.
			String phonenbr = getCallbacks().getPhoneNumber(theCaller).toString();
			
			Log.log("REPORT",this.getClass().getName() + "doInBackground() ");
			
			String status = null;
			status = Library_callHandler.downloadLatestStatusUpdate(phonenbr, context); 
			
			ClipData videoData = getCallbacks().getVideo(number ,theCaller);
			
			if (videoData != null) {
				video = videoData.getVideo();
				isAnimation = videoData.isAnimation();
			}
			
			if (isAnimation && video != null && video.exists()) {
				Log.log("REPORT",this.getClass().getName() + "doInBackground() starting RingerActivityStarterService");
				Intent out = new Intent(context, RingerActivityStarterService.class);
				out.putExtra("ClipData", videoData);
				// The cast throws ClassCastException if the caller object is not Parcelable.
				out.putExtra("Caller", (android.os.Parcelable)theCaller);
				out.putExtra("name",getCallbacks().getDisplayName(theCaller));
				out.putExtra("status", status);
				out.putExtra("number", phonenbr);
				out.putExtra("RingBack", "1");	
				out.putExtra("RingerType",Library_callHandler.getRingerType());
				context.startService(out);
			}
			
			// The photo sync runs whether or not the service was started above.
			if (videoData != null && videoData.performRealUserSync()) 
					getCallbacks().syncPhotos(getContext(), phonenbr);
			
			
			return null;
	    }
		
	}
	
	/**
	 * Start the Ringback process
	 * 
	 */
	private void startAnimation(final Context context, final String number , Object theCaller) {
		// Only contacts with the animation assignment type get the background ringback task; every
		// other type goes to the post-call popup preparation instead.
		if (getCallbacks().getAssignmentType(theCaller) == AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION) {
			Log.log("REPORT",this.getClass().getName() + "startAnimation() Caller is matched in Facetones");
			
			// When Configurator.forceHardCrash() is true, dereferencing the null string throws
			// NullPointerException and ends the outgoing-call flow here.
			if (Configurator.forceHardCrash()) {
				Log.log("REPORT",this.getClass().getName() + "Force Hard Crash Outgoing Call--");
				String temp = null;
				temp.toString();
			}			
			
			// Fields are assigned before execute() because doInBackground reads them on a worker
			// thread.
			OnAnimationProgressTask progressTask = new OnAnimationProgressTask();
			progressTask.context = context;
			progressTask.number = number;
			progressTask.theCaller = theCaller;
			progressTask.execute();
			
		} else 
			preparePostCallUnmatchedPopup(context, number);
	}
	
	/**
	 * Putting null for a SharedPreferences key removes it, so DisplayText and DisplayName hold
	 * nothing from an earlier call when the service starts with RingBye "1".
	 */
	private void preparePostCallUnmatchedPopup(final Context context, final String phoneNumber) {
		setSharedPreferencesString(context, "DisplayText", null);
		setSharedPreferencesString(context, "DisplayName", null);
		setSharedPreferencesString(context, "PhoneNumber", phoneNumber);
		Log.log("REPORT",this.getClass().getName() + "preparePostCallUnmatchedPopup() starting RingerActivityStarterService");
		Intent out = new Intent(context, RingerActivityStarterService.class);
		out.putExtra("RingerType",Library_callHandler.getRingerType());
		out.putExtra("RingBye", "1");
		context.startService(out);	
	}
	
	/**
	 * Shows the SMS animation only when animation is true and the video file exists; otherwise it
	 * logs which condition failed and reports a soft crash. In the success path
	 * GlobalStatics.setIncomingSMSData is called first, then either the advertising plugin or
	 * SMSInActivity is shown, never both.
	 */
	private void	startAnimationSms(Context context, String number, String addr, File video, boolean animation, Object theCaller) {
		Log.log("REPORT",this.getClass().getName() + "startAnimationSms() ");
		
		if (animation && video != null && video != null && video.exists()) {
			String videoPath = video.getAbsolutePath();
			
			String displayName = getCallbacks().getDisplayName(theCaller);
			
			Class<?> adPlugin = null;
			
			// The plugin is looked up only when GlobalStatics.getShowAds is true; otherwise
			// adPlugin stays null and SMSInActivity is used.
			if (GlobalStatics.getShowAds(context))
				adPlugin = getAdvertisingPlugin(context);
			
			Log.log("REPORT",this.getClass().getName() + "startAnimationSms() adPlugin=" + adPlugin);
			
			GlobalStatics.setIncomingSMSData(context, number, displayName, videoPath, true);
			
			if (adPlugin != null) {
				// The ad receives gender, birthday and the status string, in that order, as its
				// display data.
				displayAdvertising(context, adPlugin, GlobalStatics.ADVERT_SMS_TYPE, new String[] {
						Library_callHandler.getGender(theCaller), Library_callHandler.getBirthday(theCaller), 
						Library_callHandler.downloadLatestStatusUpdate(number,context)});
				
			} else {
				Intent out = new Intent(context, SMSInActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
				// context such as this receiver; EXCLUDE_FROM_RECENTS keeps it out of the recent
				// tasks list.
				out.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				Log.log("REPORT",this.getClass().getName() + "startAnimationSms() starting SMSInActivity");
				String status = Library_callHandler.downloadLatestStatusUpdate(number,context);
				out.putExtra("status", status);
				context.startActivity(out);
			}
		} else {
			Log.log("REPORT",this.getClass().getName() + "startAnimationSms() error! Video not displayed!");
			if (video == null)
				Log.log("REPORT",this.getClass().getName() + "startAnimationSms() video is null");
			else
				Log.log("REPORT",this.getClass().getName() + "startAnimationSms() video " + video.getAbsolutePath() + " exists=" + video.exists());
			Log.softCrash();
		}
	}
	
	/**
	 * Returns the loaded class unless the callbacks report advertising disabled, in which case it
	 * returns null; when the class is absent, ClassNotFoundException leaves implClass null, so the
	 * result is also null.
	 */
	private Class<?> getAdvertisingPlugin(final Context context) {
		Class<?> implClass = null;
		
		try {
			implClass = Class.forName("com.mivilor.client.ads.AdsImpl");
			boolean disabled = getCallbacks().isAdvertisingDisabled();
			Log.log("REPORT","getAdvertisingPlugin is disabled " + disabled);
			if (getCallbacks().isAdvertisingDisabled())
				return null;
		} catch(ClassNotFoundException e) {
			Log.log("REPORT","ClassNotFoundException No advertising plugin found");
		}
		
	
		return implClass;
	}
	
	/**
	 * Creates an instance through the no-argument constructor and calls runAd(Context, Integer,
	 * String[]) by reflection; the type is boxed because getMethod matches the declared Integer
	 * parameter, not int. Any failure is only logged, and the finally block calls
	 * disableAdvertising(context, false) whether or not the call succeeded.
	 */
	private void displayAdvertising(Context context, Class<?> implClass, int type, String[] displayData) {
		try {
			Log.log("REPORT",this.getClass().getName() + ".displayAdvertising()");
			
			Object impl = implClass.newInstance();
			Method method = implClass.getMethod("runAd", Context.class, Integer.class, String[].class);
			method.invoke(impl, context, new Integer(type), displayData);
			
		} catch(Exception e) {
			Log.log("REPORT",this.getClass().getName() + ".displayAdvertising() " + e.getMessage());
		} finally {
			getCallbacks().disableAdvertising(context, false);
		}
		
	} 
	
	// Show only when incoming call
	private void startRingtone(Context context, Intent intent) {
		
		// The incoming number comes from the broadcast's EXTRA_INCOMING_NUMBER extra and is saved
		// so doCallBye can read it after the call; a missing extra stores null, which removes the
		// key.
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		setSharedPreferencesString(context, "EXTRA_PHONE_NUMBER", number);
		
		Object 	theCaller = getCallbacks().getContact(number);
		// realPhoneNumber is used only for the status download; the contact and clip lookups use
		// the raw incoming number.
		String 	realPhoneNumber = getCallbacks().getContactNumberAsInContactDb(number);
		
		int assignmentType = getCallbacks().getAssignmentType(theCaller);
		
		// The two checks are separate ifs; contacts of any type other than unassigned or animation
		// trigger nothing at ring time.
		if (assignmentType == AssignmentsDbAdapter.ASSIGNMENT_TYPE_UNASSIGNED) {
			Log.log("REPORT",this.getClass().getName() + "startRingtone() contact is not assigned");
			preparePostCallUnmatchedPopup(context, number);
		}
		
		if (assignmentType == AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION) {	
						
			String status = Library_callHandler.downloadLatestStatusUpdate(realPhoneNumber, context);
			
			File video = null;
			
			ClipData videoData = getCallbacks().getVideo(number ,theCaller);
			
			if (videoData != null)
				video = videoData.getVideo();
			else if (videoData == null && assignmentType != -1) {
				Log.log("REPORT",this.getClass().getName() + "startRingtone() videoData is null");
				Log.softCrash();
				return;
			}
			
			// Before the service starts, a missing clip, a failure in setPatternLockEnabled or an
			// interrupted wait is logged, reported through Log.softCrash and ends the method when
			// assignmentType is not -1.
			if (video != null && video.exists()) {
				try {
					setPatternLockEnabled(false);
				} catch(Exception e) {
					if (assignmentType != -1) {
						Log.log("REPORT",this.getClass().getName() + "startRingtone() " + e.getMessage());
						Log.softCrash();
						return;
					}
				}
				
				Log.log("REPORT",this.getClass().getName() + "startRingtone() patternLockEnabled=" + getPatternLockEnabled());
				// The autolock setting set to 0 here is set back to 1 by cleanupFromRingtone under
				// the same getPatternLockEnabled() check, so the two writes stay paired.
				if (getPatternLockEnabled())
				    android.provider.Settings.System.putInt(context.getContentResolver(), "lock_pattern_autolock",0);
			    
				Log.log("REPORT",this.getClass().getName() + "startRingtone() " + "ScreenReceiver=" + ScreenReceiver.isScreenOn);
				
				// When ScreenReceiver reports the screen off, the thread waits 350 ms before
				// starting the service.
				if (ScreenReceiver.isScreenOn == false) {
					try {
						Thread.sleep(350);
					} catch(InterruptedException e) {
						if (assignmentType != -1) {
							Log.log("REPORT",this.getClass().getName() + "startRingtone() " + e.getMessage());
							Log.softCrash();
							return;
						}
					}
				}
				
				if (Configurator.forceHardCrash()) {
					Log.log("REPORT",this.getClass().getName() + "Force Hard Crash Incoming call--");
					String temp = null;
					temp.toString();
				}
				
				
				
				Intent out = new Intent(context, RingerActivityStarterService.class);
				// All extras of the original broadcast are copied first; the extras added after it
				// replace any copied ones with the same key.
				out.putExtras(intent);
				
				out.putExtra("ClipData", videoData);
				
				out.putExtra("Caller", (android.os.Parcelable)theCaller);
				
				out.putExtra("status", status);
				
				  out.putExtra("RingerType",Library_callHandler.getRingerType());
				Log.log("REPORT",this.getClass().getName() + "startRingtone() Start RingerActivityStarterService");
				context.startService(out);			
			} else {
				Log.log("REPORT","Could not find ringer video to play.");
				Log.log("REPORT",this.getClass().getName() + "startRingtone() " + (video == null ? " video is null" : " video.exists() is false"));
				Log.softCrash();
			}
		}
	}
	
	
	
	/**
	 * Does nothing unless the callbacks report the feature enabled and a non-empty number was
	 * saved by startRingtone or onPreOutgoing. After starting the task it clears the saved number
	 * so a later call end does not reuse it.
	 */
	private void doCallBye(final Context context) {
		
		boolean isEnabled = getCallbacks().isEnabled(context);
		
		if (isEnabled) {
			
			String phoneNumber = getPhoneNumber(context);
		
			if (phoneNumber == null || phoneNumber.equals("") == true)
				return;
			
			Object theCaller = getCallbacks().getContact(phoneNumber);
				
			String  	  displayName 	  = getCallbacks().getDisplayName(theCaller);
			String        gender          = getCallbacks().getGender(theCaller);
			String        birthday        = getCallbacks().getBirthday(theCaller);
			
			doCallbye(context, phoneNumber, displayName, getCallbacks().isFacetonesMatched(theCaller), getCallbacks().getAssignmentType(theCaller), gender,birthday);
			setSharedPreferencesString(context, "EXTRA_PHONE_NUMBER", null);
		}
	}

	/**
	 * Copies the contact details into a new OnRingByeProgressTask and executes it; a fresh task is
	 * needed each time because an AsyncTask instance can be executed only once.
	 */
	private void doCallbye(final Context context, String phoneNumber, final String displayName, boolean isMatched , int assignment, final String gender, final String birthday) {
			OnRingByeProgressTask onRingByeProgressTask = new OnRingByeProgressTask();
			
			onRingByeProgressTask.context     	= context;
			onRingByeProgressTask.displayName 	= displayName;
			onRingByeProgressTask.phoneNumber 	= phoneNumber;
			onRingByeProgressTask.gender      	= gender;
			onRingByeProgressTask.birthday		= birthday;
			onRingByeProgressTask.isMatched		= isMatched;
			onRingByeProgressTask.assignment	= assignment;
			
			onRingByeProgressTask.execute();
	}

	/**
	 * Chooses the post-call action on a worker thread from the fields set by doCallbye.
	 */
	protected class OnRingByeProgressTask extends 
	AsyncTask<Object, Object, Object> {

	   Context              context;
       String				displayName;
       String				gender;
       String				birthday;
       boolean				isMatched;
       String				phoneNumber;
       int                  assignment;

	   @Override
	   protected Void doInBackground(Object... params) {
	       
		   Log.log("REPORT",this.getClass().getName() + "doInBackground() " + "Has facetones is matched " + isMatched 
				   + " assignment " + assignment + " gender " + gender + " birthday " + birthday);
		   
		   // Callers that are not matched and have neither the animation nor the contact
		   // assignment type get RingByeActivity, and only when a non-empty display name exists;
		   // all others take the advertising branch.
		   if (isMatched == false && assignment != AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION && assignment != AssignmentsDbAdapter.ASSIGNMENT_TYPE_CONTACT) {
			 
			   if (displayName != null && displayName.equals("") == false) {
					
					String textString = context.getString(com.obsaria.client.R.string.ringbye_facetones);
		
					// Example: a template "Call with [[contact]] ended" and display name "Office"
					// give "Call with Office ended".
					String displayText = replace(textString, "[[contact]]", displayName);
					
					Intent myIntent = new Intent(context, RingByeActivity.class);
					
					// The three keys are committed before startActivity, so they are in place when
					// the activity starts.
					setSharedPreferencesString(context, "DisplayName", displayName);
					setSharedPreferencesString(context, "DisplayText", displayText);
					setSharedPreferencesString(context, "PhoneNumber", phoneNumber);
		
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 
					context.startActivity(myIntent);
			   }
		   } else {		   
		   
			   // The advertising lookup and call run on a separate thread, so doInBackground
			   // returns without waiting; unlike startAnimationSms, the plugin is looked up before
			   // the show-ads check.
			   new Thread() { 
				   public void run() {

						Class<?> adPlugin = getAdvertisingPlugin(context);
						
						if (adPlugin != null && GlobalStatics.getShowAds(context)) 
							displayAdvertising(context, adPlugin, GlobalStatics.ADVERT_CALL_BYE_TYPE_TEXT, new String[] {
								gender, birthday});
						
				   }
			   }.start();
		   }
		   return null;
	   }
	}

	
	
	/**
	 * Sets lock_pattern_autolock back to 1 when pattern lock is enabled and finishes the ringer
	 * activity; it is called from both onIncall and onPostCall.
	 */
	private void cleanupFromRingtone(Context context) {
		
		if (getPatternLockEnabled())
		 	android.provider.Settings.System.putInt(context.getContentResolver(), "lock_pattern_autolock",1);
		
		Log.log("INFO","HELGA cleanupFromRingtone --> finish()");
		RingerActivity.finishInstance();
	}	
	
	private void cleanupFromIncall (Context context) {
	}
	
	/**
	 * Returns false, while onPreIncoming, onPostCall and onPreOutgoing return true.
	 */
	@Override
	public boolean onIncall() {
		cleanupFromRingtone(getContext());	
		return false;
	}
	
	/**
	 * The number is URI-encoded and appended to PhoneLookup.CONTENT_FILTER_URI. The result is the
	 * first match's _ID, or null when there is no match, the cursor is null, or an exception
	 * occurs (which is logged). The finally block closes the cursor even after the early return.
	 */
	public final Long getContactIdByPhoneLookup(ContentResolver cr, String number) {
		Cursor cursor = null;
		try {
			Uri data = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = cr.query(data, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst())
					return Long.parseLong(cursor.getString(0));
			}
		} catch (Exception e) {
			Log.log("REPORT",this.getClass().getName() + ".getContactIdByPhoneLookup() " + e.getMessage());
		} finally {
			if (cursor != null && cursor.isClosed() == false)
				cursor.close();
		}

		return null;
	}

	/**
	 * Example: ("0123456789", 4) gives substring(6, 10) = "6789". A count larger than the length
	 * makes the start index negative, and substring throws StringIndexOutOfBoundsException.
	 */
	public String getSubstringEnd(String _string, int _numberOfCharsAtEnd) {
		int size = _string.length();
		String ret = _string.substring(size - _numberOfCharsAtEnd, size);

		return ret;
	}

	/**
	 * Mode 0 is MODE_PRIVATE; commit() writes synchronously, so the value is stored before this
	 * returns, and a null data value removes the key.
	 */
	protected static void setSharedPreferencesString(Context context , String key, String data) {
		SharedPreferences prefsObj = context.getSharedPreferences("psprefs", 0);
		if (prefsObj != null) {
		
			SharedPreferences.Editor edit = prefsObj.edit();
			edit.putString(key, data);
			edit.commit();
		}
	}

	/**
	 * Returns the number saved by startRingtone or onPreOutgoing, or null when none is stored or
	 * after doCallBye cleared it.
	 */
	public static String getPhoneNumber(Context context) {
		SharedPreferences prefsObj = context.getSharedPreferences("psprefs", 0);
		return prefsObj.getString("EXTRA_PHONE_NUMBER", null);
	}

	protected static void setSharedPreferencesBoolean(Context context , String key, boolean data) {
		SharedPreferences prefsObj = context.getSharedPreferences("psprefs", 0);
		if (prefsObj != null) {
		
			SharedPreferences.Editor edit = prefsObj.edit();
			edit.putBoolean(key, data);
			edit.commit();
		}
	}
	
	
    /**
     * Minimal alternative to {@link String#replaceAll(String, String)} which
     * preserves unaffected substrings, doesn't use regular expressions and
     * doesn't support backreferences in the replacement string.
     * 
     * @param _text the string to be modified
     * @param _searchStr substring to search for replacements
     * @param _replacementStr replacement substring
     * @return the modified string
     */
    public static String replace(String _text, String _searchStr, String _replacementStr) {
        // Example: replace("a[[c]]b[[c]]", "[[c]]", "X") finds a match at 1 and appends "a" and
        // "X", moves startPos to 6, finds the next match at 7 and appends "b" and "X", then
        // appends the empty tail, giving "aXbX". An empty search string never advances startPos,
        // so the loop would not end; the search string must be non-empty.
        StringBuffer sb = new StringBuffer();
        int searchStringPos = _text.indexOf(_searchStr);
        int startPos = 0;
        int searchStringLength = _searchStr.length();
        while (searchStringPos != -1) {
            sb.append(_text.substring(startPos, searchStringPos)).append(_replacementStr);
            startPos = searchStringPos + searchStringLength;
            searchStringPos = _text.indexOf(_searchStr, startPos);
        }
        sb.append(_text.substring(startPos, _text.length()));
        return sb.toString();
    }
}
