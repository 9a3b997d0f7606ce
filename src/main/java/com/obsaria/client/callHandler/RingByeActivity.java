/*
 * Shows a post-call prompt built from the call details in the PREFS_FILE preferences: the number,
 * the display text and the display name. The root view starts hidden. Each onResume re-reads the
 * number and contact id, then either sends the task to the back when there is no display text, or
 * reveals the prompt unless an opt-out is stored. The prompt offers to open a friend-picker
 * activity with the caller's name and number, to dismiss, or to store an opt-out for this contact
 * or for all calls. It finishes itself after 30 seconds, or on pause once the stored number has
 * changed. A static focus flag lets other classes ask whether the prompt window has focus.
 */
package com.obsaria.client.callHandler;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mivilor.shared.GlobalStatics;

public class RingByeActivity extends Activity {

	private static final String TAG = "RingByeActivity";
    /**
     * Runs the 30-second timeout; finish and onDestroy drop this reference.
     */
    private Handler mHandler = new Handler();
    /**
     * Static, so it holds the last focus change of whichever instance received one.
     */
    private static boolean isFocused = false;
	/**
	 * Preference key for the global opt-out; per-contact opt-outs use the contact id, or the phone
	 * number, as their key.
	 */
	final private static String NEVER_ASK_AGAIN = "neveraskagain";
    private Runnable cancelAnimationTimeTask = new Runnable() {
		@Override
		public void run() {
			finish();
		}
    };
	View mRootView;
	TextView mText;
	String phoneNumber = null;
	String displayName = null;
	String contactId = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.animation_ringbye);
        mRootView = findViewById(R.id.ringbye_root);
        // The click listeners below read phoneNumber, displayName and contactId only when clicked,
        // so they use the values from the latest takeCallNumber and showOnScreenControls.
        takeCallNumber();
      
        Log.i(TAG, "On create called  - " + contactId);
        View button = findViewById(R.id.yes_button);
        if (button != null) {
	        button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent i = new Intent();  
	                // The picker is started by class name within this app's package, and then this
	                // prompt finishes.
	                i.setClassName(getPackageName(), "com.obsaria.client.facetones.FriendPickerActivity");  
	                i.putExtra("DisplayName", displayName);
	                i.putExtra("PhoneNumber", phoneNumber);
	                startActivity(i);
	                finish();
	                Library_callHandler.track_info("POST_CALL", "YES");
	            }
	        });
        }
        button = findViewById(R.id.no_button);
        if (button != null) {
	        button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                finish();
	                Library_callHandler.track_info("POST_CALL", "NOT_NOW");
	            }
	        });
        }
        button = findViewById(R.id.dontask_checkbox_contact);
        if (button != null) {
	        button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	               // Stores true under contactId, for example key "42" for contact 42, or under
	               // the number itself when no contact matched.
	               GlobalStatics.setSharedPreferencesBoolean(RingByeActivity.this, 
	            		   contactId, true);
	               finish();
	               Library_callHandler.track_info("POST_CALL", "NOT_THIS_CONTACT");
	            }
	        });
        }
        button = findViewById(R.id.dontask_checkbox_ever);
        if (button != null) {
	        button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	               GlobalStatics.setSharedPreferencesBoolean(RingByeActivity.this, 
	            		   NEVER_ASK_AGAIN, true);
	               finish();
	               Library_callHandler.track_info("POST_CALL", "NEVER_ASK");
	            }
	        });
        }
        // Kept hidden until onResume decides whether the prompt should be shown.
        mRootView.setVisibility(View.GONE);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	isFocused = hasFocus;
    }
    
    /**
     * Logs and returns the static flag, which is false until a window focus change has been seen.
     */
    public static Boolean hasFocus() {
    	Log.i(TAG, "hasFocus called " + isFocused);
    	return isFocused;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        // Finish when the stored phone number no longer matches the one this activity last took.
        String phoneNo = getSharedPreferences(PhoneStateReceiver.PREFS_FILE, 
        		Context.MODE_PRIVATE).getString("PhoneNumber", null);
        if (phoneNo == null || !phoneNo.equals(phoneNumber)) {
        	finish();
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // A screen brought back for a later call asks about that call's number.
        takeCallNumber();
        // Only show the controls when there is display text to show.
        String displayText = getSharedPreferences(PhoneStateReceiver.PREFS_FILE, 
        		Context.MODE_PRIVATE).getString("DisplayText", null);
        if (displayText == null) {
        	// Moves the whole task to the back without finishing the activity.
        	moveTaskToBack(true);
        } else {        
        	showOnScreenControls();
        }
	}
    
    /**
     * Reads the call's number and its contact's id. If no contact is found, the phone number is
     * the opt-out key, so the opt-out holds for that number alone.
     */
    private void takeCallNumber() {
        phoneNumber = getSharedPreferences(PhoneStateReceiver.PREFS_FILE, 
	    		Context.MODE_PRIVATE).getString("PhoneNumber", null);
        Long id = getContactIdByPhoneLookup(getContentResolver(), phoneNumber);
        contactId = id != null ? String.valueOf(id) : phoneNumber;
    }
    
    private void showOnScreenControls() {
        boolean neverAskAgain = GlobalStatics.getSharedPreferencesBoolean(this, 
        		NEVER_ASK_AGAIN);
        boolean neverAskAgainContact = GlobalStatics.getSharedPreferencesBoolean(this, 
        		contactId);
        Log.d(TAG, "Never ask again ALL was " + neverAskAgain 
        		+ ". Never ask again contactId " 
        		+ contactId + " was " + neverAskAgainContact);
        // Either opt-out finishes the activity before anything is shown.
        if (neverAskAgain || neverAskAgainContact) {
        	finish();
        } else {

        	mRootView.setVisibility(View.VISIBLE);
           // The text is re-read here, so it reflects the preferences at resume time.
           String displayText = getSharedPreferences(PhoneStateReceiver.PREFS_FILE, 
                   Context.MODE_PRIVATE).getString("DisplayText", null);
        	mText = (TextView) findViewById(R.id.displayText);
        	displayName = getSharedPreferences(PhoneStateReceiver.PREFS_FILE, 
                   Context.MODE_PRIVATE).getString("DisplayName", null);

        	// Once the text is set, the timeout task is posted on mHandler.
        	mText.setText(displayText);
        
        	// Go away after 30 seconds.
        	mHandler.postDelayed(cancelAnimationTimeTask, 
        			30 * 1000);
        }
    }
    
    @Override
    public void finish() {
    	// The buttons, the timeout, onPause and the opt-out check all leave through this method,
    	// and each exit clears mHandler first.
    	mHandler = null;
    	super.finish();
    }

    @Override
    public void onDestroy() {
        mHandler = null;
        super.onDestroy();
        Log.i(TAG, "On onDestroy called " + isFocused);
    }
    
    /**
     * Replaces every non-overlapping occurrence of the search string, scanning left to right. For
     * example, replace("a-b-c", "-", "+") gives "a+b+c".
     */
    public static String replace( String _text, String _searchStr, String _replacementStr )
    {
        // String buffer to store the result
        StringBuffer sb = new StringBuffer();
 
        // Search for the first occurrence
        int searchStringPos = _text.indexOf( _searchStr );
        int startPos = 0;
        int searchStringLength = _searchStr.length();
 
        // Iterate to add string
        while (searchStringPos != -1 )
        {
            // Trace for "a-b-c": the match at 1 appends "a+" and moves start to 2, the match at 3
            // appends "b+" and moves start to 4, then no further match leaves "c" for the final
            // append.
            sb.append( _text.substring( startPos, searchStringPos ) ).append( _replacementStr );
            startPos = searchStringPos + searchStringLength;
            searchStringPos = _text.indexOf( _searchStr, startPos );
        }
 
        // Append the rest of the text
        sb.append( _text.substring( startPos,_text.length() ) );
 
        return sb.toString();
    }

	/**
	 * Queries the contacts provider's phone-lookup filter with the URL-encoded number and parses
	 * the first row's _ID. It returns null when no row matches or any exception is thrown, and the
	 * cursor is closed in finally either way.
	 */
	public final Long getContactIdByPhoneLookup(ContentResolver resolver, String number) {
	    Cursor cursor = null;
	    
	    try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
                    Uri.encode(number));
	        cursor = resolver.query(lookupUri, new String[] { ContactsContract.Contacts._ID }, null, null, null);
	        if (cursor != null && cursor.moveToFirst()) {
	            return Long.parseLong(cursor.getString(0));
	        }           
	    } catch(Exception e) {
	        e.printStackTrace();
	    } finally {
	        if ((cursor != null) && (cursor.isClosed() == false)) { 
	            cursor.close();
	        }
	    }
	    return null;
	}

	/**
	 * Wraps Runnables in messages tagged GETTER_CALLBACK and runs them when they are delivered.
	 * Created along with the activity, it is bound to the looper of the thread that constructs the
	 * activity.
	 */
	class GetterHandler extends Handler {
		private static final int GETTER_CALLBACK = 1;

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case GETTER_CALLBACK:
				((Runnable) message.obj).run();
				break;
			}
		}

		public void postGetterCallback(Runnable callback) {
			postDelayedGetterCallback(callback, 0);
		}

		public void postDelayedGetterCallback(Runnable callback, long delayMillis) {
			// Rejecting null here means handleMessage always has a Runnable to run.
			if (callback == null) {
				throw new NullPointerException();
			}
			Message message = Message.obtain();
			message.what = GETTER_CALLBACK;
			message.obj = callback;
			sendMessageDelayed(message, delayMillis);
		}

		public void removeAllGetterCallbacks() {
			// Removes every pending callback at once, since all of them share the same what value.
			removeMessages(GETTER_CALLBACK);
		}
	}

	final GetterHandler tHandler = new GetterHandler();
	
}
