/*
 * Launches an ad activity for a given ad type and converts birthdays into the form the ad request
 * takes. runAd maps the type to an activity class through getClassToInvoke, puts the type and the
 * string parameters into intent extras under the same key strings the activities read back, and
 * starts the activity in a new task. convertDateFormat is a static helper used by both ad
 * activities. broadcastIntent schedules an intent as a one-shot broadcast half a second later
 * through AlarmManager.
 */
package com.mivilor.client.ads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mivilor.shared.GlobalStatics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * AdsImpl
 * 
 * Builds and launches activities with provided settings
 */

public class AdsImpl {
	/**
	 * Intent extra keys; the activities read them through AdsReceiver's constants, which hold the
	 * same strings, so both sets must stay equal.
	 */
	protected static final String CALL_BYE_TYPE = "CallByeType";
	protected static final String CALL_BYE_TYPE_PARAMS = "CallByeTypeParams";
	protected static final String CLASS_TO_INVOKE = "ClassToInvoke";

	private static String TAG = "AdMob";

	public void runAd(Context context, Integer type, String[] params) {
		Log.i("Ringer", "runAd");
		
		Intent myIntent = new Intent(context, getClassToInvoke(type));
		
		// A null type throws a NullPointerException when it is unboxed for the class lookup above.
		myIntent.putExtra(CALL_BYE_TYPE, type.intValue());
		myIntent.putExtra(CALL_BYE_TYPE_PARAMS, params);
		// Needed because startActivity from a Context that is not an Activity, such as a
		// receiver's context, throws without FLAG_ACTIVITY_NEW_TASK.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Log.i("Ringer", "runAd broadcastIntent");
		context.startActivity(myIntent);
	}

	@SuppressWarnings("unused")
	private void broadcastIntent(Context context, Intent myIntent) {
		// Create a pending intent to be scheduled
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				myIntent, PendingIntent.FLAG_ONE_SHOT);
		// Calculate the checking time (0.5s from now)
		Calendar cal = Calendar.getInstance();
		// Fire time is 500 ms after the current wall-clock time.
		cal.add(Calendar.MILLISECOND, 500);

		// Get the AlarmManager reference and set it to launch
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake a sleeping device, so the broadcast may
		// arrive late.
		alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
	}

	/**
	 * ADVERT_CALL_BYE_TYPE_TEXT selects CallByeAdsActivity and ADVERT_SMS_TYPE selects
	 * SMSInAdsActivity; any other value gives null.
	 */
	private Class<?> getClassToInvoke(int type) {
		System.out.println("$$$$ TYPE Received " + type);
		if (type == GlobalStatics.ADVERT_CALL_BYE_TYPE_TEXT) {
			return com.mivilor.client.ads.CallByeAdsActivity.class;
		} else if (type == GlobalStatics.ADVERT_SMS_TYPE) {
			return com.mivilor.client.ads.SMSInAdsActivity.class;
		}
		return null;
	}

	public String getTag() {
		return TAG;
	}

	/**
	 * Parses two-digit month, day and year and returns an eight-digit year-month-day string; null,
	 * empty or unparseable input returns null. The two-digit year falls in the window from 80
	 * years before to 20 years after now, and parsing is lenient, so a month of 13 rolls into the
	 * next year.
	 */
	public static String convertDateFormat(String inputDate) {
		String outputDate = null;
		if ((inputDate != null) && !inputDate.equals("")) {
			SimpleDateFormat sdfSource = new SimpleDateFormat("MM/dd/yy");

			Date date;
			try {
				date = sdfSource.parse(inputDate);

				// target format expected by the ad request
				SimpleDateFormat sdfDestination = new SimpleDateFormat(
						"yyyyMMdd");

				// Formatting the date
				outputDate = sdfDestination.format(date);
			} catch (ParseException e) {
			}
		}

		return outputDate;
	}

}
