/*
 * Starts RingByeActivity in a new task for each broadcast received, copying the broadcast's data
 * and type into the start intent.
 */
package com.obsaria.client.callHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RingByeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Intent startIntent = new Intent(context, RingByeActivity.class);
    	startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startIntent.fillIn(intent, Intent.FILL_IN_DATA);
    	context.startActivity(startIntent);
    }
}
