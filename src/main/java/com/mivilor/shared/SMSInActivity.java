package com.mivilor.shared;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obsaria.client.R;

import java.io.File;

/**
 * 
 * Activity to show the teaser to an incoming SMS
 * 
 *
 */
public class SMSInActivity extends Activity implements StatusNotifierCallback
{
	private static final int TIMEOUT = 17000;
	    
	/**
	 * Kept so Runnables inside this class can pass the activity itself, since "this" there is the
	 * Runnable.
	 */
	private SMSInActivity activityInstance = null;
	
	protected AnimationSession animationSession;
	private TextView callerInfo;
	protected String status = "";
	protected String caller;
	protected String callerName;
	protected String callerAddress;
	
	private static final int SMS_ACTIVITY = 1; 
	
	public Handler mHandler;
	public Runnable cancelAnimationTimeTask;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.log("REPORT", getClass().getName() + ".onCreate()");
		caller = null;
		callerName = null;
		callerAddress = null;
		
		super.onCreate(savedInstanceState);
		// check if the parameters contain any information about the status
		if (getIntent().hasExtra("status")) {
			status = getIntent().getStringExtra("status");
		}
		init();
		
		// Created after init(); loadCallerInfo runs from onResume, which always follows onCreate,
		// so the timeout can be scheduled.
		mHandler = new Handler();
		cancelAnimationTimeTask = new Runnable() {
			public void run() {
				finish();
			}
		};
	}
	
    
	protected void loadCallerInfo()
	{
		StringBuilder sbCaller = new StringBuilder();
		StringBuilder sbCallerName = new StringBuilder();
		StringBuilder sbCallerAddress = new StringBuilder();
		
		GlobalStatics.getIncomingSMSData(this, sbCaller, sbCallerName, sbCallerAddress);
		boolean newCaller = false;
		// caller persists across onResume. The same sender again leaves the running animation and
		// timeout alone; a different sender restarts both.
		if (caller != null)
		{
			if (sbCaller.toString().compareTo(caller) != 0)
			{
				newCaller = true;
			} else {
				newCaller = false;
			}
		} else {
			Log.log("REPORT", getClass().getName() + ".loadCallerInfo() caller=null");
		}

		if ((caller == null) || (newCaller))
		{
			caller = sbCaller.toString();
			callerName = sbCallerName.toString();
			callerAddress = sbCallerAddress.toString();
			
			// set a timeout to stop the animation
			// if the user don't do anything within a given time
			if (mHandler != null) {
				// drop any pending timeout, there should only be one
				mHandler.removeCallbacks(cancelAnimationTimeTask);
				// schedule the timeout again
				mHandler.postDelayed(cancelAnimationTimeTask, TIMEOUT);
			}
			
			initCaller(newCaller);
		}
	}

    
	private void init()
	{
		activityInstance = this;
		
		setUpDeviceSpecificContent();
		
		Window window = getWindow();
		// NOT_TOUCH_MODAL lets touches outside this top-gravity window reach whatever is behind
		// it. The added flags show it over the lock screen and wake the screen.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.addFlags(
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setGravity(Gravity.TOP);
		
	}

	
	private void initCaller(boolean newCaller)
	{
		if (handleDisplay(true, newCaller) == true)
		{
			View readSMS = findViewById(R.id.read_sms);
			if (readSMS != null) {
				readSMS.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Open the SMS console
						new Thread() {
							public void run() {
		    					int id;
				        		id = findConversationID(caller);
				        		// Only a positive thread id opens the conversation; with no match
				        		// the activity stays up until the timeout.
				        		if (id > 0)
				        		{
									Intent defineIntent = new Intent(Intent.ACTION_VIEW);
									String url = "content://mms-sms/conversations/" + id;
									defineIntent.setData(Uri.parse(url));
									defineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									
									SMSInActivity.this.startActivityForResult(defineIntent, SMS_ACTIVITY);
									// remove call to cancelAnimationTimeTask when the user press read SMS
									if (mHandler != null) {
										mHandler.removeCallbacks(cancelAnimationTimeTask);
									}
									// finish stops the animation and recycles its pictures, which the UI
									// thread draws.
									runOnUiThread(new Runnable() {
										public void run() {
											finish();
										}
									});
				        		}
							}
						}.start();
					}
				});
			}
			callerInfo = (TextView) findViewById(R.id.sms_from);
			callerInfo.setText(callerName);
			
			View cancelCall = findViewById(R.id.hide_ringerout);
			if (cancelCall != null) {
				cancelCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// remove call to cancelAnimationTimeTask when the user chose to press hide
						if (mHandler != null) {
							mHandler.removeCallbacks(cancelAnimationTimeTask);
						}
						SMSInActivity.this.finish();
					}
				});
			}
			
			// define the status text view
			TextView statusView = (TextView) findViewById(R.id.status);
			// is the parameters contain any status information?
			if ((status == null) || (status.length() == 0))
			{
				Log.log("REPORT", "Update: StatusNotifier.get().register" + status);
				// request the status registry to notify as soon as possible the widget
				StatusNotifier.get().register(this, caller);
			} else {
				// we have a status, just set it
				if (statusView != null) {
					Log.log("REPORT", "Update: nameView.setText() " + status);
					statusView.setText(MivilorUtilities.U2U(status));
				}
			}
			
			initialiseAd();
		}
    }


	public void initialiseAd() {
	}
	
    
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.log("REPORT", getClass().getName() + ".onResume()");
		
		GlobalStatics.setIsPlayingSMSAnimation(this, true);

		loadCallerInfo();
	}
	
	@Override
	public void onLowMemory()
	{
		Log.log("REPORT", getClass().getName() + ".onLowMemory()");
		finish();
	}
	
	

	/**
	 * 
	 * Load the animation.
	 * @param handleAnimationOnly whether or not the animation is handled by this call or if a smooth takeover is attempted
	 * @param newCaller indicate that this is a new caller (if different caller when not hide call has been pressed)
	 * @return whether or not to handle animation
	 */
	public boolean handleDisplay(boolean handleAnimationOnly, boolean newCaller)
	{
		Log.log("REPORT", getClass().getName() + ".handleDisplay() handleAnimationOnly=" + handleAnimationOnly + " newCaller=" + newCaller);
		// not sure we should set this twice
		GlobalStatics.setIsPlayingSMSAnimation(this, true);

		// callerAddress, as filled by getIncomingSMSData, is used as the animation file path.
		File video = new File(callerAddress);
		{
			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
			ImageManipulation nextView = (ImageManipulation) findViewById(R.id.view1);
			ImageManipulation curView = (ImageManipulation) findViewById(R.id.view2);
			
			// The previous session is stopped and its bitmaps recycled before a new one takes over
			// the same views.
			if (animationSession != null)
			{
				animationSession.keepShowingAnimations = false;
				animationSession.recycle();
			}
			animationSession = new AnimationSession(this, viewFlipper, nextView, curView, true);
			animationSession.kickOffAnimation(video);
		}
		FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Animation, FacetonesAnalytics.Action.IncomingSMS, new Integer(animationSession.noOfPics).toString());
		return true;
	}
	
	
	
	public int findConversationID(String phone) {
		int ret = -1;
		Uri uri = Uri.parse("content://sms/inbox");
		ContentResolver content_resolver = getContentResolver();
		if (content_resolver != null) {
			Cursor c = content_resolver.query(uri, null, null, null, null);
			startManagingCursor(c);
			if (c.moveToFirst()) {
				// Scans the whole inbox in provider order and returns the first exact,
				// case-insensitive address match. Numbers are not normalized here, unlike in
				// StatusNotifier.
				for (int i = 0; i < c.getCount(); i++) {
					String number = c.getString(c.getColumnIndexOrThrow("address"));
					if (phone.compareToIgnoreCase(number) == 0)
					{
						if (c.isClosed())
						{
							return ret;
						}
						ret = c.getInt(c.getColumnIndexOrThrow("thread_id"));
						return ret;
					}
					c.moveToNext();
				}
			}
			// close cursor when needed.
			if (c != null && !c.isClosed()) {
				stopManagingCursor(c);
				c.close();
			}
		}
		return ret;
	}
	

    
	
	@Override
	public void finish()
	{
		Log.log("REPORT", getClass().getName() + ".finish()");
		// Also cleared in onDestroy, so the flag drops even if finish is bypassed.
		GlobalStatics.setIsPlayingSMSAnimation(this, false);
		
		// stop the running animation
		if (animationSession != null) {
			animationSession.keepShowingAnimations = false;
		}

		recyclePictures();

		super.finish();
	}
	
	
	protected void setUpDeviceSpecificContent()
	{
		setContentView(R.layout.smsin);
		
		Log.log(Log.LEVEL_INFO, "JORDAN SMS_ACTIVITY setUpDeviceSpecificContent");
	}
	
	public boolean isForOutgoingCall()
	{
		return true;
	}
	 
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		Log.log("REPORT", getClass().getName() + ".onDestroy()");
		GlobalStatics.setIsPlayingSMSAnimation(this, false);
		super.onDestroy();
	}
	
	
	
	// recycle pictures if necessary, avoid out of memeory exceptions
	public void recyclePictures()
	{
		if (animationSession != null)
			animationSession.recycle();
	}

	@Override
	public void onDone(final String status)
	{
		if ( (status != null) && (status.length() > 0))
		{
			// onDone may arrive on another thread, so view changes are posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run()
				{
					Log.log("REPORT", "onDone status="+ status);
					TextView statusView = (TextView) findViewById(R.id.status);
					if (statusView != null)
					{
						statusView.setText(MivilorUtilities.U2U(status));
						StatusNotifier.get().unregister(activityInstance, caller);
					}
				}
			});	
		}
	}
}
