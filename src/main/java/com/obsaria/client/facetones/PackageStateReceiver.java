/*
 * Logs each received broadcast intent and passes the context and intent to
 * FacetonesSettings.updateCurrentPackagesData.
 */
package com.obsaria.client.facetones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PackageStateReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context,Intent intent) {
		Log.i("PackageStateReceiver", "#### PackageStateReceiver.onReceive " + intent);
		
		FacetonesSettings.updateCurrentPackagesData(context, intent);
	}
}
