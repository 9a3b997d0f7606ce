/*
 * Receives a broadcast, URL-decodes its "referrer" extra, logs it and sends it to analytics as
 * referrer details.
 */
package com.obsaria.client.facetones.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.Log;

import java.net.URLDecoder;

public class FacetonesAnalyticsReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any failure, such as a missing extra making the decode throw, is only logged, so the
		// receiver never crashes.
		try {
			String referrer = URLDecoder.decode(intent
					.getStringExtra("referrer"));

			Log.log("INFO",
					"GoogleAnalytics: installation event recieved, referrer "
							+ referrer);
			FacetonesAnalytics.trackFacetonesApps(
					FacetonesAnalytics.Action.ReferrerDetails, referrer);
		} catch (Exception e) {
			Log.log("ERROR", e.getMessage());
		}
	}
}
