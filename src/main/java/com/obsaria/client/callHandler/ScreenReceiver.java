/*
 * Tracks whether the screen is on, using a static flag that ACTION_SCREEN_OFF clears and
 * ACTION_SCREEN_ON sets; any other action leaves it unchanged.
 */
package com.obsaria.client.callHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivilor.shared.Log;

public class ScreenReceiver extends BroadcastReceiver {
  /**
   * Starts true before any screen broadcast has arrived.
   */
  public static boolean isScreenOn = true;

  public void onReceive(Context context, Intent intent) {
	  Log.log("DEBUG", "#### Received intent for screen receiver");  
    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
    	Log.log("DEBUG", "#### ScreenReceiver receive ACTION_SCREEN_OFF");
    	isScreenOn = false;
    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
    	Log.log("DEBUG", "#### ScreenReceiver receive ACTION_SCREEN_ON");    	
    	isScreenOn = true;
    }
  }
}
