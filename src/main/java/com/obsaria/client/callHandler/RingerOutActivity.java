/*
 * Outgoing-call screen shown over the dialer. It registers a call-state listener that finishes the
 * screen once the phone is idle, and fills the name from intent extras and the status from
 * StatusNotifier or the "status" extra. Only when handleDisplay(true) succeeds does it wire the
 * hide, cancel and speaker buttons and start a 30 s auto-close. If no status is known yet, it
 * registers with StatusNotifier and shows the status later in onDone. finish and onDestroy both
 * drop the handler and unregister the listener.
 */
package com.obsaria.client.callHandler;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivilor.shared.StatusNotifier;
import com.mivilor.shared.MivilorUtilities;

public class RingerOutActivity extends AnimationRingerActivity {
    @Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Kept so the speaker click handler gets its AudioManager from this activity.
	ringerActivity = this;
	// Registers once per activity; removePhoneListener clears the field.
	if (phoneStateListener == null) {
		phoneStateListener= new MyPhoneStateListener();
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	// Kept as a fallback for when StatusNotifier has no status for the number.
	if (getIntent().hasExtra("status")) {
		status = getIntent().getStringExtra("status");
	}
	setUpDeviceSpecificContent();
		Window window = getWindow();
		// Without a window the screen closes and the layout setup is skipped.
		if (window == null) {
			finish();
		}
		else {
			// set transparency and attributes
	        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        window.setGravity(Gravity.TOP);
	        window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
	        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
	        Display d = wm.getDefaultDisplay();
	        // The layout is forced to the exact display size; a 480x800 display gives 480x800
	        // layout params.
	        int width = d.getWidth();
	        int height = d.getHeight();
	     // Layout per resolution
	        LinearLayout outgoingCallLayout = (LinearLayout) findViewById(R.id.RingerOutLayout);
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			outgoingCallLayout.setLayoutParams(params);
			Log.i("RingerOutActivity", "#### onCreate ");
		    if (getIntent() != null && getIntent().getExtras() != null) {
			
			    displayName = getIntent().getExtras().getString("name");
			    phoneNo = getIntent().getExtras().getString("number");
		    }
		    
		    Log.i("RingerOutActivity", "#### onCreate displayName="+displayName);
		    TextView nameView = (TextView) findViewById(R.id.name_ringerout);
		    if (nameView != null) {
		    	Log.i("RingerOutActivity", "#### onCreate setting name view to "+displayName);
		    	nameView.setText(displayName+"...");
	        }  
			TextView statusView = (TextView) findViewById(R.id.status);			
			// The local status shadows the field, and the field fills in only when the notifier
			// returns null or empty.
			String status = StatusNotifier.get().getLatestStatus(phoneNo);
			if (status == null || status.length() == 0) {				
				status = this.status;
			}
			// With still no status, the screen registers for a later onDone; otherwise it shows
			// the text at once.
			if (status == null || status.length() == 0) {				
			  	Log.i("RingerActivity", "Update: StatusNotifier.get().register" + status);			
	    		StatusNotifier.get().register(this, phoneNo);								
			} else if (statusView != null) {
				Log.i("RingerActivity", "Update: nameView.setText() "+status);
				statusView.setText(MivilorUtilities.U2U(status));
			}
			// The buttons and the auto-close are set up only when the subclass display setup
			// returns true.
			if (handleDisplay(true)) {
		    	Library_callHandler.track_info("ANIMATION", "Outgoing", new Integer(animationSession.getNoOfPics()).toString());
		    	View hideView = findViewById(R.id.hide_ringerout);
		    	if (hideView != null) {
		    		hideView.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View view) {
		    				finish();
		    			}
		    		});
		    	}
				// Closes the screen after 30000 ms unless finish removes the task first.
				mHandler.postDelayed(cancelAnimationTimeTask, 30000);
		    	
		    	View cancel = findViewById(R.id.cancel);
		    	if (cancel != null) {
		    		cancel.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View view) {
		    				// Ends the call before closing the screen.
		    				hangUpCall();
		    				finish();
		    			}
		    		});
		    	}

				final AudioManager audioManager = (AudioManager)ringerActivity.getSystemService(Context.AUDIO_SERVICE);
		    	final View speaker = findViewById(R.id.speaker);
		    	if (speaker != null) {
		    		speaker.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View view) {
		    				// speakerOn starts true, so the first click sets it false, shows
		    				// btn_speaker and turns the speakerphone on; the second click reverses
		    				// all three.
		    				if (speakerOn) {
		    					speakerOn = false;
		    					speaker.setBackgroundResource(R.drawable.btn_speaker);
		    					audioManager.setSpeakerphoneOn(true);
		    				}
		    				else {
		    					speakerOn = true;
		    					speaker.setBackgroundResource(R.drawable.btn_speaker_off);
		    					audioManager.setSpeakerphoneOn(false);
		    				}
		    			}
		    		});
		    	}
			}
	}
	}
	
    
	@Override
	public void finish() {
		// Cancels the pending auto-close. mHandler is then nulled, so a second finish skips this
		// step.
		if (mHandler != null)
			mHandler.removeCallbacks(cancelAnimationTimeTask);
		mHandler = null;
		removePhoneListener();
		super.finish();
	}
	protected String status;
    private Activity ringerActivity;

    /**
     * Ignores the state argument and asks the manager for the current call state; idle closes the
     * screen.
     */
    public class MyPhoneStateListener extends PhoneStateListener {

        public void onCallStateChanged(int state,String incomingNumber) {
        	TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        	int cstate = mgr.getCallState();
    		if (cstate == TelephonyManager.CALL_STATE_IDLE) {
    			finish(); 
    		}
	    }
	}
    
    
    
    @Override
    public void setUpDeviceSpecificContent() {    		
		com.mivilor.shared.Log.log("INFO", "HELGA ringerout setUpDeviceSpecificContent");
		setContentView(R.layout.animation_ringerout);		
    }
    
    @Override
    public boolean isForOutgoingCall() {
    	return true;
    }

    private MyPhoneStateListener phoneStateListener;
    static final String hardSetPhonesMODELNames[] = {"Nexus S"};

    
    
    private Handler mHandler = new Handler();
    
 
	String displayName = "name";
	String phoneNo = "";
	private boolean speakerOn = true;

	private boolean  mute = false;


    /**
     * Posted with a 30 s delay in onCreate and removed in finish.
     */
    private Runnable cancelAnimationTimeTask = new Runnable() {
    	public void run() {
	    	finish();
    	}
    };

	@Override
	public void onDestroy() {
		// Repeats the cleanup so the listener is removed even when the activity is destroyed
		// without going through this finish.
		mHandler = null;
		removePhoneListener();
		super.onDestroy();
	}
	
	/**
	 * LISTEN_NONE unregisters the listener, and nulling the field makes a second call do nothing.
	 */
	private void removePhoneListener() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
		if (phoneStateListener != null)
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		phoneStateListener = null;
	}
	
	@Override
	public void onDone(final String status) {
		if (status != null && status.length() > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
			  		Log.i("RingerActivity", "onDone status=" + status);			
					TextView statusView = (TextView) findViewById(R.id.status);
					statusView.setText(MivilorUtilities.U2U(status));
					StatusNotifier.get().unregister((AnimationRingerActivity)RingerActivity.instance, phoneNo);								
				}
			});
		}
	}


}
