/*
 * Adds an AdMob banner to the SMS display screen of its parent class. onCreate takes gender,
 * birthday and status from the launch intent, then applies the same rule as the call-bye ad: if
 * the previous ad was left through, it resets the stored flag and closes without loading.
 * getPreferences keys the file by activity class, so these flags are separate from the call-bye
 * flags. Failures here only log and no close timers exist. Leaving through the ad also stops the
 * parent's animations and recycles its pictures.
 */
package com.mivilor.client.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mivilor.shared.Configurator;
import com.mivilor.shared.SMSInActivity;

/*
 * SMSInAdsActivity: extends SMSInActivity, and only the parts related to
 * Ads management are handled here.
 */
public class SMSInAdsActivity extends SMSInActivity implements AdListener {

	/**
	 * Preference key written in onCreate with the inverse of the dismissed flag.
	 */
	private static final String INVOKE_ON_DISMISS = "invokeondismiss";
	/**
	 * Dismissed flag; true after a dismiss and false after the user leaves through the ad.
	 */
	private static final String WAS_DISMISSED = "wasdismissed";
	static String TAG = "SMSInActivity";
	AdView ad = null;

	LinearLayout adviewLayout;
	public int type;
	boolean wasDestroyed;
	Drawable backgroundBox;
	AdRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Ringer", "SmsInAdsActivity.onCreate");
		String[] params = getIntent().getStringArrayExtra(
				AdsReceiver.CALL_BYE_TYPE_PARAMS);
		// The params array must hold at least three entries: gender, birthday and status.
		String gender = params[0];
		String birthday = params[1];
		// Set before the parent's onCreate runs, so the parent setup can see the status.
		status = params[2];

		// initialiseAd looks up adview_layout_sms, so the parent's onCreate must set a layout that
		// contains it.
		super.onCreate(savedInstanceState);

		SharedPreferences preference = getPreferences(Context.MODE_PRIVATE);
		// Defaults to true, so the first launch with no stored value shows an ad.
		boolean wasDismissed = preference.getBoolean(WAS_DISMISSED, true);
		Log.i(TAG, "On create was previous dismissed " + wasDismissed);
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
		// Example: after a tap-through, this launch resets the flag to true and closes, so the
		// next SMS shows an ad.
		if (wasDismissed) {
			Log.i(TAG, "Previous dismissed - continuing with intialization");
			initialiseAd(gender, birthday);
		} else {
			setWasDismissed(true);
			finish();
		}
	}

	/**
	 * Gender is set only for the exact strings "male" or "female", and the birthday only when
	 * convertDateFormat can parse it.
	 */
	private void initialiseAd(String gender, String birthday) {
		adviewLayout = (LinearLayout) findViewById(R.id.adview_layout_sms);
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

	@Override
	public void onFailedToReceiveAd(Ad receivedAd, AdRequest.ErrorCode errorCode) {
		String errorMsg = "";
		// Guards against a null error code so that the log line cannot throw.
		if (errorCode != null) {
			errorMsg = errorCode.toString();
		}
		Log.i(TAG, "onFailedToReceiveAd " + errorMsg);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "on destroy");
		cleanUp();
		super.onDestroy();
	}

	/**
	 * Runs from finish and again from onDestroy; nulling ad makes the second run skip destroy.
	 */
	private void cleanUp() {
		wasDestroyed = true;
		if (ad != null)
			ad.destroy();
		ad = null;
	}

	@Override
	public void onDismissScreen(Ad dismissedAd) {
		Log.i(TAG, "onDismissScreen");
		setWasDismissed(true);
		finish();
	}

	@Override
	public void onLeaveApplication(Ad leftAd) {
		Log.i(TAG, "onLeaveApplication ad...");
		// mHandler and cancelAnimationTimeTask belong to the parent class; removing the task keeps
		// the screen from closing on its timer while the user is away.
		if (mHandler != null && cancelAnimationTimeTask != null) {
			mHandler.removeCallbacks(cancelAnimationTimeTask);
		}

		mHandler = null;
		setWasDismissed(false);

		if (animationSession != null) {
			// Stops the parent's animation loop and then frees its pictures.
			animationSession.keepShowingAnimations = false;
		}

		recyclePictures();
	}

	@Override
	public void onPresentScreen(Ad presentedAd) {
	}

	@Override
	public void finish() {
		// Releases the banner before the parent's finish runs.
		cleanUp();
		super.finish();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}

	@Override
	public void onReceiveAd(Ad receivedAd) {

		// Only logs; unlike the call-bye ad, the layout does not change when an ad arrives.
		Log.i(TAG, "onReceiveAd - was destroyed " + wasDestroyed);
	}

	private void setWasDismissed(boolean wasDismissed) {
		// called when the ad screen is dismissed, when the user leaves the
		// application, or when a pending dismissal is reset

		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE)
				.edit();

		// commit writes synchronously, so the next onCreate reads the new value.
		editor.putBoolean(WAS_DISMISSED, wasDismissed);
		editor.commit();
	}

}
