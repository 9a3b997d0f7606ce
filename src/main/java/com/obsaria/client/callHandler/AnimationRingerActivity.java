/*
 * Base ringer activity that plays a picture animation for an incoming call and shows the caller's
 * name and status. onCreate checks shouldShowRinger, then lets setUpDeviceSpecificContent
 * (overridden by device subclasses) set the layout. It then fills in caller data, starts the
 * animation through handleDisplay and wires up the silence button. While isFinished is false,
 * onPause relaunches the activity to keep it in front; finish sets the flag and runs
 * CleanupForFinish.
 */
package com.obsaria.client.callHandler;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.mivilor.shared.AnimationSession;
import com.mivilor.shared.Configurator;
import com.mivilor.shared.GlobalStatics;
import com.mivilor.shared.ImageManipulation;
import com.mivilor.shared.Log;
import com.mivilor.shared.StatusNotifier;
import com.mivilor.shared.StatusNotifierCallback;
import com.mivilor.shared.MivilorUtilities;

import java.io.File;
import java.io.Serializable;

public class AnimationRingerActivity extends RingerActivity implements StatusNotifierCallback 
{
	protected AnimationSession animationSession;
	/**
	 * Status text shown under the name; it starts from the intent's "status" extra and is replaced
	 * by StatusNotifier's latest status when one exists.
	 */
	protected String status = "";
	/**
	 * Set by handleDisplay from the clip data; decides whether the silence button mutes the ring
	 * stream or the music stream.
	 */
	boolean isAnimation = false;
	/**
	 * Set by handleDisplay; when it is true and a number is known, onDestroy asks for the caller's
	 * photos to be synced.
	 */
	boolean performRealUserSync =false;
	/**
	 * Incoming number from the intent; also the key used to register and unregister with
	 * StatusNotifier.
	 */
	private String number = null;

	private  static String TAG = "RingerActivity";
	@Override
	public void setUpDeviceSpecificContent() {
		setContentView(R.layout.animation_ringer);
		
		Log.log("INFO", "AnimationRingerActivity  setUpDeviceSpecificContent");
		
		setKeyguardLock();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		isFocused = hasFocus;
	}

	public static Boolean hasFocus() {

		return instance != null ? instance.isFocused : false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses that return true from isForOutgoingCall skip all incoming setup, including
		// publishing instance.
		if(isForOutgoingCall())
			return;
		
		if(getIntent().hasExtra("status"))
		{
			status = getIntent().getStringExtra("status");
			if(status == null)
				status = "";
		}
		Log.log("INFO", "AnimationRingerActivity onCreate "+ " Status ::: " + status);
		// Publishes this activity as the shared instance used by hasFocus, finishInstance and
		// onDone, and clears isFinished so that onPause brings it back to the front.
		instance = this;
		isFinished = false;
		try {
			boolean shouldDisplayRinger = shouldShowRinger();
			Log.log("INFO", "AnimationRingerActivity onCreate shouldDisplayRinger="+shouldDisplayRinger);
			if (shouldDisplayRinger) {
				
				// The layout must be set before prepareCallerData and handleDisplay, because both
				// look up views by id.
				setUpDeviceSpecificContent();
				
				number = getIntent().getStringExtra("incoming_number");
				Serializable caller = getIntent().getSerializableExtra("Caller");
				prepareCallerData(caller, number);
				
				if(Configurator.forceSoftCrash()) {
					Log.log("REPORT", getClass().getName() + "Force Soft Crash Preview--");
					CharSequence text = "Forced Soft Crash Generated";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(this, text, duration);
					toast.show();
					
					Log.softCrash();
				}
				
				// With no usable animation clip there is nothing to show, so the ringer closes.
				if(!handleDisplay(false)) {
					android.util.Log.d(TAG, "#### RingerActivity onCreate Could not find ringer video to play.");
					finish();
				} else {
					Library_callHandler.track_info("ANIMATION", "Incoming", new Integer(animationSession.getNoOfPics()).toString());
					
					android.util.Log.i(TAG, "#### calling prepareCallerData ");
					final View silence = findViewById(R.id.silence);
					// Hides the silence button when the ringer began already silenced; a layout
					// without the button is tolerated.
					if(silence != null) {
						if(ResidentService.wasInitiallySilenced())	        				
							silence.setVisibility(View.GONE);
						
					}

                    if(silence != null){
					    silence.setOnClickListener(new View.OnClickListener() {
						    public void onClick(View v) {
							    // Volume goes to zero on the ring stream for animation clips and
							    // on the music stream otherwise; the button is then disabled, so
							    // it acts only once.
							    if (isAnimation) {
								    AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
								    audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
							    } else {
								    AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
								    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
							    }
							    silence.setEnabled(false);
							    Library_callHandler.info("Mivilor ringer silenced by user.");
						    }
					    });
                    }


				}
			} else if (!shouldDisplayRinger) {
				Log.log("INFO", "AnimationRingerActivity finish   shouldDisplayRinger = "+shouldDisplayRinger);
				finish();
			}
		} catch(Exception e) {
			// Any failure during setup closes the ringer instead of leaving a half-built screen.
			Log.log("REPORT", getClass().getName() + " onCreate " + e);
			finish();
		}
	}

	public boolean isForOutgoingCall() {
		return false;
	}
	
	public boolean handleDisplay(boolean handleAnimationOnly) {
	 	boolean result = false;
		Library_callHandler.ClipData extra = getIntent().getParcelableExtra("ClipData");
		File video = null;
		// Both flags are reset on every call, so values from an earlier clip never carry over when
		// the ClipData extra is missing.
		isAnimation = false;
		performRealUserSync=false;
		if(extra != null){
			android.util.Log.d(TAG,"#### handleDisplay videoData not null");
			video = extra.getVideo();
			isAnimation = extra.isAnimation();
			performRealUserSync = extra.performRealUserSync();
		}else
			android.util.Log.d(TAG,"#### handleDisplay videoData is null");
		
		android.util.Log.d(TAG,"#### video "+video + " isAnimation "+isAnimation);
		
		// Returns true only when the clip data names an existing file and marks it as an
		// animation; the AnimationSession is given the flipper and both image views and started on
		// that file.
		if(video != null && video.exists() && isAnimation) {
		    ViewFlipper viewFlipper;
		    ImageManipulation view1;
		    ImageManipulation view2;
			viewFlipper = (ViewFlipper)findViewById(R.id.viewflipper);
			view1 = (ImageManipulation)findViewById(R.id.view1);
			view2 = (ImageManipulation)findViewById(R.id.view2);
			android.util.Log.d(TAG,"#### handleDisplay kickOffAnimation");
			animationSession = new AnimationSession(this, viewFlipper, view1, view2, true);
			animationSession.kickOffAnimation(video);
			result = true;
		}
		return result;
	}
	
	public void prepareCallerData(Object caller, String number) {
		TextView nameView = (TextView)findViewById(R.id.name);
		android.util.Log.i(TAG,"#### prepareCallerData ");


		String displayName = null;

		// The name falls back to the number, then to R.string.unknown; for example, a null caller
		// with a null number shows the unknown text, while a found name is shown with "..."
		// appended.
		if(caller != null)
			displayName = Library_callHandler.getDisplayName(caller, AnimationRingerActivity.this);

			if(displayName != null && displayName.length() > 0) {
				nameView.setText(displayName + "...");
			} else {
				nameView.setText(number != null ? number : getString(R.string.unknown));
			}
		
			android.util.Log.i(TAG,"#### prepareCallerData displayName="+displayName);
			
		TextView statusView = (TextView)findViewById(R.id.status);
		String latestStatus = StatusNotifier.get().getLatestStatus(number);
		// With no cached status the activity registers for updates, and onDone fills the text
		// later; otherwise the cached status replaces the intent's value.
		if (latestStatus == null || latestStatus.length() == 0) {
			android.util.Log.i("RingerActivity", "Update: StatusNotifier.get().register"+status);
			StatusNotifier.get().register(this, number);
		} else
			status = latestStatus;
		if (statusView != null ) {
			android.util.Log.i("RingerActivity", "Update: nameView.setText() "+status);
			statusView.setText(MivilorUtilities.U2U(status));
		}
	}

	@Override 
	protected void onResume() {
		super.onResume();
		Log.log("INFO", "AnimationRingerActivity onResume");
		if (keyguardLock != null) {
			keyguardLock.disableKeyguard();
		}
	}

	/*
	 * While the ringer is not finished, bring it back to the front when it gets paused;
	 * otherwise restore the keyguard and restart the resident service.
	 */
	@Override 
	public void onPause() {
		super.onPause();
		Log.log("INFO", "AnimationRingerActivity onPause");
		if(!isFinished) {
			// REORDER_TO_FRONT brings the existing activity back instead of stacking a new copy.
			Intent intent = new Intent(this,this.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			GlobalStatics.setIncomingSMSData(this,"","","",false);
			startActivity(intent);
		} else {
			Library_callHandler.info("onPause -- Mivilor ringer finished or hidden.");
			if (keyguardLock != null) {
	            keyguardLock.reenableKeyguard();
	        }
			this.startService(new Intent(this, ResidentService.class));
		}
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
		StatusNotifier.get().unregister(this, number);
		
		Log.log("INFO", "AnimationRingerActivity onDestroy");
		
		//-- Clean up for onFinish --
		android.util.Log.i(TAG,"onDestroy");
		// CleanupForFinish also runs from finish, so it can run twice; the caught unregister
		// errors keep the second pass from failing.
		CleanupForFinish();
		if(performRealUserSync && number!=null)
		{
			android.util.Log.i(TAG, "Before Library_callHandler.syncPhotos");
			Library_callHandler.syncPhotos(getApplicationContext(), number);
		}
	}

	/**
	 * Static entry for closing the ringer from elsewhere; when no instance exists it only logs.
	 */
	public static void finishInstance() {
		if(instance != null) {
			Library_callHandler.info("Finishing ringer activity.");
			instance.finish();
			
			Log.log("INFO", "AnimationRingerActivity finishInstance instance != null --> finish()");
		} else { 
			Log.log("INFO", "AnimationRingerActivity finishInstance instance == null --> !finish()");
			
			Library_callHandler.info("Ringer didn't need to be finished because it wasn't active.");
		}
	}

	@Override
	public void finish() {
		Log.log("INFO", "AnimationRingerActivity finish()");
		// isFinished must be set before super.finish, so the onPause that follows re-enables the
		// keyguard and restarts ResidentService instead of relaunching the ringer.
		isFinished = true;
		CleanupForFinish();
		super.finish();
	}
	
	public void recyclePictures() {
		if (animationSession != null)
			animationSession.recycle();
	}

	/**
	 * Callback from StatusNotifier; a null or empty status is ignored and the listener stays
	 * registered.
	 */
	public void onDone(final String status) {
		if ( status != null && status.length() > 0) {
			// must run on the UI thread to access ui components
			runOnUiThread(new Runnable(){
				public void run(){
					android.util.Log.i("RingerActivity", "onDone status="+status);
					TextView statusView = (TextView)findViewById(R.id.status);
					statusView.setText(MivilorUtilities.U2U(status));
					// Stop listening for further status updates
					StatusNotifier.get().unregister((AnimationRingerActivity) RingerActivity.instance, number);
				}
			});
		}
	}
	
	public void CleanupForFinish() {
		if(broadcastsHandler != null) {
			try {
				// unregisterReceiver throws when the receiver is not registered; the catch lets
				// cleanup carry on.
				unregisterReceiver(broadcastsHandler);
			} catch (Exception e) { }
		}
		if(broadcastsHandlerOnClose != null) {
			try {
			    unregisterReceiver(broadcastsHandlerOnClose);
			} catch (Exception e) { }
		}     	
    	
		// Stop the animation and hide the ringer right away
		if (animationSession != null) {
			animationSession.keepShowingAnimations = false;
		}
		setVisible( false );
		// The focused view is cleared, disabled and set to GONE, so it takes no further input
		// while the activity closes.
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			focusedView.clearFocus();
			focusedView.setEnabled(false);
			focusedView.dispatchWindowVisibilityChanged(View.GONE);
			focusedView.setVisibility( View.GONE ); 
		}

		// Outgoing-call subclasses never open the native call screen from here.
		if (!isForOutgoingCall() && shouldShowNativeCallScreen()){
			showInCallScreen();
		}
		recyclePictures();
	}
}
