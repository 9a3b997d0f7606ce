/*
 * Hands a URL from its intent to whatever handles ACTION_VIEW, and sets window flags so the launch
 * can appear over the lock screen.
 */
package com.obsaria.client.callHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/*
 * Opens the URL passed in the "SmsUrl" extra and finishes right away.
 */
public class DummyActivity extends Activity {
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window wind = getWindow();
		wind.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		wind.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Show-when-locked, turn-screen-on and dismiss-keyguard let the launch work on a locked,
		// dark device; the cleared dim flag means nothing is darkened behind it.
		wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
		
		Bundle extras = getIntent().getExtras();
        // Requires extras that hold an "SmsUrl" string.
        String smsUrl = extras.getString("SmsUrl");
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(smsUrl));
        startActivity(viewIntent);
        finish();
        return;
	}
}
