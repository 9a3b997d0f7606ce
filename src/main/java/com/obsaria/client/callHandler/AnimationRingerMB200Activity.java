/*
 * Device variant of the animation ringer that only swaps in its own layout and sets the keyguard
 * lock.
 */
package com.obsaria.client.callHandler;

import com.mivilor.shared.Log;

public class AnimationRingerMB200Activity extends AnimationRingerActivity{
@Override
public void setUpDeviceSpecificContent() {
	setContentView(R.layout.animation_ringermb200);
	Log.log("INFO", "ISABELLA RingerMB200Activity setUpDeviceSpecificContent");
	setKeyguardLock();
}
}
