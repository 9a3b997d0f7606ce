/*
 * Broadcast receiver that does nothing on any broadcast; its three key constants are what the ad
 * activities use to read their launch intent.
 */
package com.mivilor.client.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdsReceiver extends BroadcastReceiver {
	protected static final String CALL_BYE_TYPE = "CallByeType";
	protected static final String CALL_BYE_TYPE_PARAMS = "CallByeTypeParams";
	protected static final String CLASS_TO_INVOKE = "ClassToInvoke";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
