/*
 * Base activity for the ringer screens shown during a call, with subclasses supplying the layout,
 * display handling, cleanup and caller data. Answering and rejecting go through the hidden
 * ITelephony interface, fetched by reflection, or through fake headset hook media-button
 * broadcasts. When no headset is connected, a fake headset plug broadcast is sent first, and a
 * BroadcastsHandler reacts to it with the next step. For an answer the chain is: fake plug,
 * ANSWER_TYPE handler, simulateAnswer, fake unplug, CLOSE_DISPLAY_TYPE handler, then finish and
 * show the native in-call screen. The wasHandled and wasCloseHandled flags make each of those last
 * steps fire once.
 */
package com.obsaria.client.callHandler;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.mivilor.shared.Log;

import java.lang.reflect.Method;

public abstract class RingerActivity extends Activity {
	/**
	 * Used only by the android.util.Log calls in the exception paths.
	 */
	private static String TAG = RingerActivity.class.getSimpleName();
	/**
	 * Set by the first simulateAnswer or simulateHangup call; after that both return without
	 * broadcasting, so each activity sends at most one media-button event.
	 */
	private boolean wasHandled;
	/**
	 * Kept on the outer activity rather than in a handler, so the close step runs once even across
	 * several BroadcastsHandler instances.
	 */
	private boolean wasCloseHandled;
	/**
	 * Mirrors the window focus reported by onWindowFocusChanged and is read through hasFocus.
	 */
	public boolean isFocused = false;

	public boolean isFinished = false;
	public String number = null;
	/**
	 * Read by hasFocus, finishInstance and the subclass status callback; nothing shown here
	 * assigns it.
	 */
	public static RingerActivity instance = null;
	public KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Only creates the lock object and stores it; nothing here disables the keyguard with it.
	 */
	protected void setKeyguardLock() {
		keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock("Mivilor");
	}

	/**
	 * Returns the package prefix with its trailing dot. For example,
	 * "com.obsaria.client.callHandler.RingerActivity" minus "RingerActivity" gives
	 * "com.obsaria.client.callHandler.".
	 */
	public static String getClassName() {
		String simpleName = RingerActivity.class.getSimpleName();
		String pathName = RingerActivity.class.getName();
		int endIndex =pathName.indexOf(simpleName);
		
		return pathName.substring(0, endIndex);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		isFocused = hasFocus;
	}

	/**
	 * Returns false when no instance is set, otherwise the last focus state that instance
	 * received.
	 */
	public static Boolean hasFocus() {
		return instance != null ? instance.isFocused : false;
	}

    /**
     * Calls the overridden finish, so the subclass cleanup also runs when the screen is closed
     * from outside.
     */
    public static void finishInstance() {
    	if(instance != null) {
    		RingerActivity.instance.finish();
    		Log.log("INFO", "RingerActivity finishInstance instance != null --> finish()");
    	} else
    		Log.log("INFO", "RingerActivityfinishInstance instance == null --> !finish()");
    	
    }
    

	@Override
	public void finish() {
		Log.log("INFO", "RingerActivity finish()");
		isFinished = true;

		// Subclass cleanup runs before the framework finish, while the activity and its views
		// still exist.
		CleanupForFinish();
		
		super.finish();
	}

	// Reaches the hidden ITelephony interface through reflection
	private ITelephony LoadITelephony() {
		ITelephony telephony = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Resolves the concrete runtime class, because getDeclaredMethod finds only methods
			// declared in that exact class and not inherited ones.
			Class telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
			Method methodGetITelephony = telephonyManagerClass.getDeclaredMethod("getITelephony");
			// Needed because getITelephony is not public.
			methodGetITelephony.setAccessible(true);
			Object objectITelephony = methodGetITelephony.invoke(telephonyManager);
			telephony = (ITelephony) objectITelephony;
		} catch (Exception e) {
		}
		
		// Any reflection failure leaves this null, and every caller then skips the telephony call;
		// for example, hangUpCall does nothing on non-flagged devices.
		return telephony;
	}

	/**
	 * Devices flagged isRejectKeyDoubleClickDevice reject through the headset path, others through
	 * endCall, and through the headset path when endCall throws a remote or security error.
	 */
	void hangUpCall() {
		if (PhoneState.isRejectKeyDoubleClickDevice) {
			Log.log("INFO", "RingerActivity hangupPhoneHeadsethook");
			hangupPhoneHeadsethook();
		} else {
			ITelephony phoneServ = LoadITelephony();
			// With no ITelephony this branch does nothing and has no headset fallback.
			if (phoneServ != null) {
				try {
					Log.log("INFO", "RingerActivity phoneServ.endCall()");
					phoneServ.endCall();
				} catch (RemoteException e) {
					hangupPhoneHeadsethook();
				} catch (SecurityException se) {
					hangupPhoneHeadsethook();
				}
			}
		}
	}

	/**
	 * Picks the answer path by platform. For example, API 8 on any maker except huawei uses
	 * answerRingingCall, while API 8 on huawei or API 9 and up uses the headset path. A
	 * SecurityException from answerRingingCall also falls back to the headset path.
	 */
	protected void answerCall() {
		int api = PhoneState.getSDKVersion();
		// Lower-casing lets "Huawei" and "HUAWEI" both match.
		String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		if (api < 9 && !manufacturer.contains("huawei")) {
			ITelephony phoneServ = LoadITelephony();
			if (phoneServ != null) {
				try {
					phoneServ.answerRingingCall();
					Log.log("INFO", "RingerActivity ITelephony answerRingingCall "+manufacturer);
				} catch (RemoteException e) {
				} catch (SecurityException e) {
					answerPhoneHeadsethook();
				}
			}
		} else {
			answerPhoneHeadsethook();
			Log.log("INFO", "RingerActivity answerPhoneHeadsethook "+manufacturer);
		}
	}

	/**
	 * True while ringing or off-hook; false when the service is missing or the query throws.
	 */
	boolean shouldShowNativeCallScreen() {
		boolean retVal = false;
		ITelephony phoneServ = LoadITelephony();
		if (phoneServ != null) {
			try {
				retVal = phoneServ.isRinging() || phoneServ.isOffhook();
			} catch (RemoteException e) {
			} catch (SecurityException e) {
			}
		}
		return retVal;
	}

	/**
	 * True only for a ringing call with no call off-hook, so a call waiting behind an active call
	 * gives false.
	 */
	protected boolean shouldShowRinger() {
		boolean retVal = false;
		ITelephony phoneServ = LoadITelephony();
		if (phoneServ != null) {
			try {
				retVal = phoneServ.isRinging() && !phoneServ.isOffhook();
			} catch (RemoteException e) {
			} catch (SecurityException e) {
			}
		}
		return retVal;
	}

	abstract public void setUpDeviceSpecificContent();
	
	/**
	 * Receives the fake ACTION_HEADSET_PLUG broadcasts, and the type chosen at construction
	 * decides which step of the answer, reject or close chain runs.
	 */
	final class BroadcastsHandler extends BroadcastReceiver {
		static final int ANSWER_TYPE 	     = 1;
		static final int HANGUP_TYPE  	     = 2;
		static final int CLOSE_DISPLAY_TYPE  = 3;
		/**
		 * Per handler, so the answer handler acts on only the first plug broadcast it receives,
		 * even if more arrive.
		 */
		boolean wasAnswered = false;          
		
		int type;
		
		public BroadcastsHandler(int type)  {
			super();
			this.type = type;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			switch(type) {
			case ANSWER_TYPE:
				if(!wasAnswered) {
					simulateAnswer(true);
					wasAnswered = true;
					Log.log("INFO", "RingerActivity  BroadcastsHandler  ----- simulateAnswer -- was Answered");
				}
						
				break;
			case HANGUP_TYPE:
				Log.log("INFO", "RingerActivity HANGUP_TYPE ");
				// Runs on every broadcast, but the wasHandled guard in simulateHangup limits it to
				// one effective reject.
				simulateHangup(true);
				
				break;			
				
			case CLOSE_DISPLAY_TYPE:
				if(!wasCloseHandled) {
					wasCloseHandled = true;
					// The ringer finishes first, then the native in-call screen is brought up.
					finish();
	
					showInCallScreen();
					Log.log("INFO", "RingerActivity CLOSE_DISPLAY_TYPE ");
				}
				
				break;							
			}
		
		}
		
	}
	
	/**
	 * Holds the most recent answer or hangup handler; a later registration replaces the reference.
	 */
	BroadcastsHandler broadcastsHandler;
	BroadcastsHandler broadcastsHandlerOnClose;
	
	/**
	 * With a wired or Bluetooth SCO headset, a hook press answers directly. Otherwise a fake plug
	 * is sent first, and its ANSWER_TYPE handler then calls simulateAnswer(true).
	 */
	private void answerPhoneHeadsethook() {
		try {
			
		    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			if (audioManager.isWiredHeadsetOn()||audioManager.isBluetoothScoOn()){
				simulateAnswer(false);
				Log.log("INFO", "RingerActivity  simulateAnswer");     		
    		} else {	
                Log.log("INFO", "RingerActivity  HeadphonePlugTask");  				
                // Posted to the handler's thread to run after the current work, not inline.
                handler.post(new Runnable() {
					public void run() {
						plugHeadset();
					}
					
	   		    });
    		}
				
		  
		} catch (Exception e) {
			android.util.Log.i(TAG, "RingerActivity answerPhoneHeadsethook EXCEPTION " + e.getMessage());
		}
	}
	
	
	/**
	 * Created during field initialisation, so it is bound to the thread that constructs the
	 * activity.
	 */
	Handler handler = new Handler();
	
	private void plugHeadset() {
		// Registered before the broadcast is sent, so this receiver is in place to get it.
		broadcastsHandler = new BroadcastsHandler(BroadcastsHandler.ANSWER_TYPE);
		registerReceiver(broadcastsHandler, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));
		Intent headsetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
		headsetPluggedIntent
		.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		headsetPluggedIntent.putExtra("state", 1); // 0 = unplugged, 1 = plugged
		headsetPluggedIntent.putExtra("name", "Headset");
		sendOrderedBroadcast(headsetPluggedIntent, null);
		Log.log("INFO", "RingerActivity  plugHeadset");
		
	}
	
	/**
	 * On reject-key devices, or with a headset connected, a long press is sent at once. Otherwise
	 * a fake unplug is broadcast, and its HANGUP_TYPE handler then calls simulateHangup(true).
	 */
	private void hangupPhoneHeadsethook() {

		try {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			if (PhoneState.isRejectKeyDoubleClickDevice || audioManager.isWiredHeadsetOn()||audioManager.isBluetoothScoOn()){
				simulateHangup(false);
			} else {
                broadcastsHandler = new BroadcastsHandler(
                        BroadcastsHandler.HANGUP_TYPE);

                registerReceiver(broadcastsHandler, new IntentFilter(
                        Intent.ACTION_HEADSET_PLUG));

                
                Intent headsetUnpluggedIntent = new Intent(
                        Intent.ACTION_HEADSET_PLUG);

                headsetUnpluggedIntent
                        .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                headsetUnpluggedIntent.putExtra("state", 0); // 0 = unplugged, 1 = plugged
                headsetUnpluggedIntent.putExtra("name", "Headset");
                sendOrderedBroadcast(headsetUnpluggedIntent, null);
                Log.log("INFO", "RingerActivity !PhoneState.isRejectKeyDoubleClickDevice");
            }
        } catch (Exception e) {
            android.util.Log.i(TAG, "RingerActivity answerPhoneHeadsethook EXCEPTION " + e.getMessage());
        }
    }

	// Answers by faking a headset hook button release
	private void simulateAnswer(boolean wasHeadsetEnabled) {
		if (!wasHandled) {
			wasHandled = true;
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			// Only a key-up event is sent, with no matching key-down.
			mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
					KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			// Only receivers holding CALL_PRIVILEGED get this broadcast.
			getBaseContext().sendOrderedBroadcast(mediaButtonIntent,
					"android.permission.CALL_PRIVILEGED");
			
			// When the answer came through a fake plug, a fake unplug follows on the handler, and
			// its close handler ends the ringer.
			if (wasHeadsetEnabled)
				handler.post(new Runnable() {

					@Override
					public void run() {
						unplugHeadset();
						
					}
					
				});

		}
		
	
	}
	
	/**
	 * Registers the CLOSE_DISPLAY_TYPE handler before broadcasting the unplug, so that handler
	 * finishes this activity and shows the in-call screen.
	 */
	private void unplugHeadset() {
		   System.out.println("#### UNPLUG HEADSET");
		   broadcastsHandlerOnClose = new BroadcastsHandler(BroadcastsHandler.CLOSE_DISPLAY_TYPE);

		   registerReceiver(broadcastsHandlerOnClose, new IntentFilter(
					Intent.ACTION_HEADSET_PLUG));

			Intent headsetUnpluggedIntent = new Intent(
					Intent.ACTION_HEADSET_PLUG);

			headsetUnpluggedIntent
					.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			headsetUnpluggedIntent.putExtra("state", 0); // 0 = unplugged, 1 = plugged
			headsetUnpluggedIntent.putExtra("name", "Headset");

			sendOrderedBroadcast(headsetUnpluggedIntent, null);
			Log.log("INFO", "RingerActivity unplugHeadset ");
			
	}
	
	// Rejects by faking a long press on the headset hook button
	private void simulateHangup(boolean wasHeadsetEnabled) {
		if (!wasHandled) {
			wasHandled = true;
			android.util.Log.i("RingerActivity", "RingerActivity" + " SLIDE TO REJECT " + "simulateHangup wasHeadsetEnabled "+wasHeadsetEnabled);
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_HEADSETHOOK);
			// changeFlags returns a copy of the down event carrying FLAG_LONG_PRESS.
			KeyEvent longPressEvent = KeyEvent.changeFlags(downEvent,KeyEvent.FLAG_LONG_PRESS);
			mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, longPressEvent);
			getBaseContext().sendOrderedBroadcast(mediaButtonIntent,"android.permission.CALL_PRIVILEGED");

			// Unlike the answer path, the unplug here runs immediately rather than being posted.
			if (wasHeadsetEnabled)
				unplugHeadset();
		}
	}

	/**
	 * Any failure, or a missing service, leaves the current screen as it is.
	 */
	void showInCallScreen() {
		ITelephony phoneServ = LoadITelephony();
		if (phoneServ != null) {
			try {
				phoneServ.showCallScreen();
			} catch (RemoteException e) {
			} catch (SecurityException e) {
			}
		}
	}

	abstract public boolean handleDisplay(boolean handleAnimationOnly);

	abstract public void CleanupForFinish();

	abstract public void prepareCallerData(Object caller,
			String number);

	/**
	 * Back is consumed, so it cannot dismiss the ringer. Volume and mute keys set the music stream
	 * to 0 and then still get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_MUTE) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Flags of 0 show no volume UI and play no sound.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				Library_callHandler.info("Mivilor ringer silenced by user.");
			}
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Silences in the same way on key release and never consumes the event.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_MUTE) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			Library_callHandler.info("Mivilor ringer silenced by user.");
		}
		return super.onKeyUp(keyCode, event);
	}
}
