package com.obsaria.client.callHandler;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.mivilor.shared.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Started for each call. It waits for the native in-call screen to be on top, then starts the
 * matching ringer activity.
 */
public class RingerActivityStarterService extends Service {
	private static final String PHONE_PACKAGE = "com.android.phone";
	private static final String PHONE_SCREEN = "InCallScreen";
	private static boolean isFirstVMCRingerIntentSent = false;

	private static boolean ringerActivityFocused = false;
	@Override
	public void onStart(final Intent intent, int startId) {
		// Static flags are reset on every start, so each call begins a fresh wait.
		isFirstVMCRingerIntentSent = false;
		ringerActivityFocused = false;
		final Handler handler= new Handler();
		
		// Polls for up to two seconds until the native in-call screen is on top, then shows the ringer over it
		Thread ringTimeThread = new Thread() {

			@Override
			public void run() {
				// Checks about every 250 ms until 2000 ms have passed, which is roughly eight
				// attempts.
				long now = System.currentTimeMillis();
				do {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ActivityManager activityManager = (ActivityManager) getSystemService(Service.ACTIVITY_SERVICE);
							// Only the topmost task is read. It must be com.android.phone with a
							// class ending in InCallScreen.
							List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
							if (runningTaskInfo == null || runningTaskInfo.size() == 0)
								return;
							ActivityManager.RunningTaskInfo taskInfo = runningTaskInfo.get(0);
							if (taskInfo.topActivity.getPackageName().equals(PHONE_PACKAGE) && 
								taskInfo.topActivity.getClassName().startsWith(PHONE_PACKAGE) && 
								taskInfo.topActivity.getClassName().endsWith(PHONE_SCREEN)	&& 
								!ringerActivityFocused && !isFirstVMCRingerIntentSent) {
								
								Thread.yield();
								if (null != intent) {
									Class<?> targetClass;
									String isRingBye = (String) intent.getSerializableExtra("RingBye");
									
									if (isRingBye != null) {
	                						Log.log("INFO", "RingerActivityStarterService  isRingBye != null");  				
	                						// This wait and the one below are posted to the
	                						// handler, so the main thread does not sleep; the
	                						// screen starts only while the call lasts.
	            							// The RingBye screen is started without copying the
	            							// extras.
	            							Intent VMCRingerIntent = new Intent(RingerActivityStarterService.this, RingByeActivity.class);
	            							VMCRingerIntent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
											handler.postDelayed(new StartDuringCall(VMCRingerIntent), 2000);
									} else {
										Log.log("INFO", "RingerActivityStarterService  isRingBye == null");  						
										long delay = 0;
										if (intent.getSerializableExtra("RingBack") != null) {
											// For outgoing calls, the focus method is pointed at
											// RingerOutActivity before launch, so the later focus
											// check queries it.
											PhoneState.setFocusedMethod(RingerOutActivity.class);
											targetClass = RingerOutActivity.class;
											delay = 1000;
										} else {
											// A missing RingerType defaults to 1.
											int ringerType = intent.getIntExtra("RingerType", Library_callHandler.MivilorApplicationInterface.VIDEO_RINGER);
											targetClass = PhoneState.getRingerClass(ringerType, RingerActivity.getClassName());
										}
										
										Log.log("INFO", "RingerActivityStarterService  startActivity "+targetClass);  
										Intent VMCRingerIntent = new Intent(RingerActivityStarterService.this, targetClass);
										// Copies every extra, including name and number, on to the
										// ringer.
										VMCRingerIntent.putExtras(intent);
										VMCRingerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
										handler.postDelayed(new StartDuringCall(VMCRingerIntent), delay);
									}
									isFirstVMCRingerIntentSent = true;
								}
							}
						}});
					if (isFirstVMCRingerIntentSent) {

						try {
							Thread.sleep(350);
						} catch (InterruptedException e) {

						}
						boolean focused = false;
						try {
							// Static, no-argument method called by reflection. If there is none (the
							// RingBye screen sets none) or the call fails, focused stays false and
							// polling continues until 2 s.
							Method focusMethod = PhoneState.getRingerActivityFocusMethod();
							focused = focusMethod != null && (Boolean)focusMethod.invoke(null, (Object[])null);
						} catch (IllegalAccessException e) {
						} catch (InvocationTargetException e) {
						}

						if (focused) {
							ringerActivityFocused = true;
							return;
						}
					}
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {

					}
				} while (!ringerActivityFocused 
						&& System.currentTimeMillis() - now < 2000);
			}
		};

		ringTimeThread.start();
	}

	/** Starts the screen when its wait is over, unless the call has ended meanwhile. */
	private class StartDuringCall implements Runnable {
		private final Intent screen;

		StartDuringCall(Intent screen) {
			this.screen = screen;
		}

		@Override
		public void run() {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
				startActivity(screen);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
