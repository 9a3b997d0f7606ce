/*
 * Shows an AdMob banner after a call in a centred window with a transparent background. onCreate
 * reads the type and the gender and birthday parameters, builds the layout and timers for the text
 * type, and then checks a stored flag. If the previous ad was left through rather than dismissed,
 * it resets the flag and closes without loading, so showing alternates. Two delayed tasks close
 * the window: one after 5 seconds unless onReceiveAd cancels it, and one after 30 seconds unless
 * onLeaveApplication cancels it. finish and onDestroy both release the banner through cleanUp.
 */
package com.mivilor.client.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mivilor.shared.Configurator;
import com.mivilor.shared.FacetonesAnalytics;

import java.lang.reflect.Method;

/*
 * CallByeAdsActivity: Launches the AdMob Call on Bye Ad when the call is finished.
 */

public class CallByeAdsActivity extends Activity implements AdListener {

	static final String ADMOB_ID = "ADMOB_PUBLISHER_ID";
	static final String ADMOB_ID_SAMSONITE = "ADMOB_PUBLISHER_ID_2";
	/**
	 * Preference key written in onCreate; it holds the inverse of the stored dismissed flag.
	 */
	private static final String INVOKE_ON_DISMISS = "invokeondismiss";
	/**
	 * Read only for the intent type; when true the activity closes at once.
	 */
	private static final String NEVER_ASK_AGAIN = "neveraskagain";
	/**
	 * Stored flag that drives the skip-every-other-launch rule; it is true after a dismiss and
	 * false after the user leaves through the ad.
	 */
	private static final String WAS_DISMISSED = "wasdismissed";
	/**
	 * Default type used when the launch intent carries no type extra.
	 */
	private static int CALL_BYE_TEXT = 1;
	@SuppressWarnings("unused")
	private static int CALL_BYE_TEXT_WITH_INTENT = 2;
	static String TAG = "AdMob";

	AdView ad = null;

	LinearLayout adviewLayout;
	public int type;
	boolean wasDestroyed;
	Drawable backgroundBox;
	AdRequest request;

	/**
	 * Static, so it holds the focus of whichever instance changed focus most recently; hasFocus
	 * exposes it without an instance.
	 */
	private static boolean isFocused = false;

	// closes the activity after 30 seconds so it does not block other uses
	// of the phone
	private Handler mHandler = new Handler();

	// closes the activity after 5 seconds unless an ad has been received
	private Handler cancelHandler = new Handler();

	@SuppressWarnings("unused")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		isFocused = hasFocus;
	}

	/**
	 * Closes the window 30 seconds after setupCallTypeText posts it on mHandler.
	 */
	private Runnable cancelAnimationTimeTask = new Runnable() {
		@Override
		public void run() {
			CallByeAdsActivity.this.finish();
		}
	};

	/**
	 * Closes the window 5 seconds after posting unless onReceiveAd removes it first.
	 */
	private Runnable cancelTimeTask = new Runnable() {
		@Override
		public void run() {
			CallByeAdsActivity.this.finish();
		}
	};

	public class MyPhoneStateListener extends PhoneStateListener {
		@Override
		/**
		 * Called when the state of the device's call changes.
		 * 
		 * @param state
		 *            The state of the device's call. E.g.
		 *            {@link TelephonyManager#CALL_STATE_IDLE}.
		 * @param incomingNumber
		 *            A string containing the number of the incoming call as it
		 *            was reported by the {@link PhoneStateListener
		 *            #onCallStateChanged(int, String)} callback. If the
		 *            incoming call number was withheld, an empty string. If the
		 *            phone is not currently ringing, null.
		 */
		public void onCallStateChanged(int state, String incomingNumber) {
			// Reads the state from TelephonyManager rather than the state argument; a ringing
			// phone closes the ad window.
			TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "CallByeAdsActivity.onCreate");

		super.onCreate(savedInstanceState);
		// The window stays transparent until onReceiveAd swaps in backgroundBox.
		getWindow().setGravity(Gravity.CENTER);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		backgroundBox = getResources().getDrawable(R.drawable.ft_ads_bgr_box);
		type = getIntent().getIntExtra(AdsReceiver.CALL_BYE_TYPE,
				CALL_BYE_TEXT);
		String[] params = getIntent().getStringArrayExtra(
				AdsReceiver.CALL_BYE_TYPE_PARAMS);
		// The launch intent must carry a params array with gender at index 0 and birthday at index
		// 1.
		String gender = params[0];
		String birthday = params[1];
		Log.i(TAG, "on Create with gender " + gender + " birthday " + birthday);
		// Any type other than the two known ones returns here without loading an ad.
		if (type == CALL_BYE_TEXT) {
			setupCallTypeText(params);
		} else if (type == CALL_BYE_TEXT_WITH_INTENT) {
			SharedPreferences preference = getPreferences(Context.MODE_PRIVATE);
			boolean neverAskAgain = preference
					.getBoolean(NEVER_ASK_AGAIN, false);
			if (neverAskAgain) {
				// the user has checked the never show again box, so just finish
				// the operation
				finish();
				return;
			}
			setupCallTypeTextIntent(params);
		} else {
			return;
		}

		// Now determine whether we SHOULD invoke the Ad upon dismiss
		SharedPreferences preference = getPreferences(Context.MODE_PRIVATE);
		// Defaults to true, so the first launch with no stored value shows an ad.
		boolean wasDismissed = preference.getBoolean(WAS_DISMISSED, true);
		Log.i(TAG, "Was previous dismissed " + wasDismissed);
		boolean invokeOnDismiss = true;
		if (wasDismissed == false) {
			// the user left the application through the previous ad
			invokeOnDismiss = true;
		} else {
			invokeOnDismiss = false;
		}

		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE)
				.edit();
		editor.putBoolean(INVOKE_ON_DISMISS, invokeOnDismiss);
		editor.commit();

		// Example: if the last ad was tapped through, the flag is false, so this launch only sets
		// it back to true and closes, and the next launch shows an ad again.
		if (wasDismissed) {
			Log.i(TAG, "Previous dismissed - continuing with intialization");
			initialiseAd(gender, birthday);
		} else {
			setWasDismissed(true);
			finish();
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "CallByeAdsActivity.onResume");
		super.onResume();
	}

	/**
	 * Needs setContentView to have run so adview_layout exists. Gender is set only for the exact
	 * strings "male" or "female", and the birthday only when convertDateFormat can parse it.
	 */
	private void initialiseAd(String gender, String birthday) {
		adviewLayout = (LinearLayout) findViewById(R.id.adview_layout);

		// prepare a request for dispatch
		request = new AdRequest();

		ad = new AdView(this, AdSize.BANNER, Configurator.getAdmobAccountId());

		adviewLayout.addView(ad);

		if (gender != null) {
			if (gender.equals("male")) {
				request.setGender(AdRequest.Gender.MALE);
			} else if (gender.equals("female")) {
				request.setGender(AdRequest.Gender.FEMALE);
			}
		}
		String birthdate = AdsImpl.convertDateFormat(birthday);
		if (birthdate != null) {
			request.setBirthday(birthdate);
		}
		
		String testDeviceId = Configurator.getAdmobTestDeviceId();
		if ((testDeviceId != null) && !testDeviceId.equals("")) {
			Log.i(TAG, "Test device id " + testDeviceId);
			request.addTestDevice(testDeviceId);
		}
		
		ad.loadAd(request);
		ad.setAdListener(this);
	}

	/**
	 * Inflates the call-bye layout, makes the hide button close the window, and wires the upgrade
	 * button to billing only when the billing class can be loaded, hiding it otherwise.
	 */
	private void setupCallTypeText(String[] params) {
		setContentView(R.layout.callbye);
		View silence = findViewById(R.id.hide_adbutton);
		if (silence != null) {
			silence.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		Button go_Pro_btn = (Button) findViewById(R.id.get_pro_adbutton);
		final Class<?> billPlugin = getBillingPlugin(this);
		if (billPlugin != null) {
			if (go_Pro_btn != null) {
				go_Pro_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i(TAG, "go_Pro_btn pressed!!");
						invokeBilling(CallByeAdsActivity.this, billPlugin);
						finish();
					}
				});
			}
		} else {
			go_Pro_btn.setVisibility(View.GONE);
		}
		// 30000 ms on mHandler and 5000 ms on cancelHandler; onReceiveAd cancels only the 5-second
		// one.
		mHandler.postDelayed(cancelAnimationTimeTask, 30000); // in milliseconds
		cancelHandler.postDelayed(cancelTimeTask, 5000); // in milliseconds

	}

	/**
	 * Logs an analytics event, creates the billing class through its no-argument constructor, and
	 * calls its runBilling(Context, String[]) by reflection with two empty strings. Any exception
	 * is caught and ignored.
	 */
	private void invokeBilling(Context context, Class<?> billingClass) {
		try {
			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.GoPro,
					FacetonesAnalytics.Action.RemoveAds, "AD_POPUP");
			Object pluginInstance = billingClass.newInstance();
			Class<?>[] paramTypes = { Context.class, String[].class };
			Method billingImpl = billingClass.getMethod("runBilling",
					paramTypes);
			String params[] = { "", "" };
			billingImpl.invoke(pluginInstance, context, params);
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the billing class by name and returns null when it is not on the classpath, which
	 * hides the upgrade button.
	 */
	private Class<?> getBillingPlugin(Context context) {
		Class<?> billingImpl = null;
		try {
			billingImpl = Class.forName("com.mivilor.client.facetones.billing.BillingImpl");
		} catch (Exception e) {
			Log.i(TAG, "Millennial Ad clicked, new browser launched"
					+ e.getMessage() + e.toString());
		}
		return billingImpl;
	}

	private void setupCallTypeTextIntent(String[] params) {
	}

	@Override
	public void onFailedToReceiveAd(Ad receivedAd, AdRequest.ErrorCode errorCode) {
		Log.i(TAG, "onFailedToReceiveAd " + errorCode.toString());
		// isShown is false when the layout or any ancestor is not visible or not attached to a
		// window.
		if (!adviewLayout.isShown()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "on destroy");
		cleanUp();
		super.onDestroy();
	}

	/**
	 * Runs from finish and again from onDestroy; the null check on ad makes the second run skip
	 * destroy. wasDestroyed makes onReceiveAd skip its UI changes.
	 */
	private void cleanUp() {
		wasDestroyed = true;
		mHandler = null;
		cancelHandler = null;

		if (ad != null) {
			ad.destroy();
			ad = null;
		}
	}

	@Override
	public void onDismissScreen(Ad dismissedAd) {
		Log.i(TAG, "onDismissScreen called. Finishing...");
		// A dismiss sets the flag to true, so the next launch shows an ad.
		setWasDismissed(true);
		finish();
	}

	@Override
	public void onLeaveApplication(Ad leftAd) {
		Log.i(TAG, "onLeaveApplication ad...");
		// Setting the flag to false makes the next launch skip its ad once.
		setWasDismissed(false);

		setVisible(false);
		// Stops the 30-second close so the hidden activity stays alive while the user is away.
		if (mHandler != null && cancelAnimationTimeTask != null) {
			mHandler.removeCallbacks(cancelAnimationTimeTask);
		}
		mHandler = null;
	}

	@Override
	public void finish() {
		// Releases the banner before the activity closes, whether a timer, a button or an ad
		// callback called finish.
		cleanUp();
		super.finish();
	}

	@Override
	public void onPresentScreen(Ad presentedAd) {
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * @return true if the activity's window currently has focus
	 */
	
	public static Boolean hasFocus() {
		return isFocused;
	}

	@Override
	public void onReceiveAd(Ad receivedAd) {

		Log.i(TAG, "onReceiveAd - was destroyed " + wasDestroyed);
		// Removes the 5-second close; nulling both fields makes a later call skip the removal.
		if (cancelHandler != null && cancelTimeTask != null) {
			cancelHandler.removeCallbacks(cancelTimeTask);

		}
		cancelTimeTask = null;
		cancelHandler = null;
		// Shows the boxed background, the button row and both buttons only once an ad has arrived.
		if (!wasDestroyed) {

			CallByeAdsActivity.this.getWindow().setBackgroundDrawable(
					backgroundBox);

			LinearLayout ll = (LinearLayout) findViewById(R.id.buttonLayout);
			ll.setVisibility(View.VISIBLE);

			Button silence = (Button) findViewById(R.id.hide_adbutton);
			if (silence != null) {
				silence.setVisibility(View.VISIBLE);
			}
			Button go_Pro_btn = (Button) findViewById(R.id.get_pro_adbutton);
			if (go_Pro_btn != null) {
				go_Pro_btn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * commit writes synchronously, so the next onCreate reads the new value.
	 */
	private void setWasDismissed(boolean wasDismissed) {
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE)
				.edit();

		editor.putBoolean(WAS_DISMISSED, wasDismissed);
		editor.commit();
	}
}
