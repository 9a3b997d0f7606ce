/*
 * Video ringer variant that differs only by loading the video_ringermb200 layout before setting
 * the keyguard lock.
 */
package com.obsaria.client.callHandler;

import com.mivilor.shared.Log;

public class VideoRingerMB200Activity extends VideoRingerActivity {
  @Override
  public void setUpDeviceSpecificContent() {
    setContentView(R.layout.video_ringermb200);
    Log.log("INFO", "ISABELLA RingerMB200Activity setUpDeviceSpecificContent");

    setKeyguardLock();
    }
}
