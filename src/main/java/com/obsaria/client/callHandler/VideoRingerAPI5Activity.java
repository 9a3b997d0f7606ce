/*
 * Shows the video ringer with a sliding tab widget: the left handle answers the call and the right
 * handle declines it. The base onCreate calls setUpDeviceSpecificContent, which loads the layout,
 * pins the window to the top, styles both tabs and registers this activity as the trigger
 * listener. When a handle is released, onTrigger fades the widget out and then answers or hangs
 * up. If a wired or Bluetooth SCO headset is on, it also finishes the ringer and shows the in-call
 * screen. On decline, that also needs PhoneState.isRejectKeyDoubleClickDevice to be false.
 */
package com.obsaria.client.callHandler;

import android.content.Context;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.android.internal.widget.SlidingTab;
import com.mivilor.shared.Log;

public class VideoRingerAPI5Activity extends VideoRingerActivity implements SlidingTab.OnTriggerListener {

  /**
   * Length of the widget's fade-out in milliseconds.
   */
  private static final int IN_CALL_WIDGET_TRANSITION_TIME = 250;
  private SlidingTab mIncomingCallWidget;

  @Override
  public void setUpDeviceSpecificContent() {
    setContentView(R.layout.video_ringerapi5);
    setKeyguardLock();

    Log.log("INFO", "ISABELLA RingerAPI5Activity setUpDeviceSpecificContent");

    Window window = getWindow();
    window.setGravity(Gravity.TOP);
    // FLAG_NOT_TOUCH_MODAL passes touches outside this top-anchored window on to the windows
    // behind it.
    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    // The layout's incomingCallWidget view must be a SlidingTab, or this cast fails.
    mIncomingCallWidget = (SlidingTab) findViewById(R.id.incomingCallWidget);
    
    mIncomingCallWidget.setLeftTabResources(
            R.drawable.ic_jog_dial_answer,
            R.drawable.jog_tab_target_green,
            R.drawable.jog_tab_bar_left_answer,
            R.drawable.jog_tab_left_answer);
    mIncomingCallWidget.setRightTabResources(
            R.drawable.ic_jog_dial_decline,
            R.drawable.jog_tab_target_red,
            R.drawable.jog_tab_bar_right_decline,
            R.drawable.jog_tab_right_decline);
    mIncomingCallWidget.setLeftHintText(R.string.slide_to_answer_hint);
    mIncomingCallWidget.setRightHintText(R.string.slide_to_decline_hint);
    // Without this registration onTrigger is never called.
    mIncomingCallWidget.setOnTriggerListener(this);
    mIncomingCallWidget.setVisibility(View.VISIBLE);
    
    }

  @Override
  public void onTrigger(View v, final int whichHandle) {
    final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // This is true only when neither a wired headset nor Bluetooth SCO is active.
    boolean noHeadset = !audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothScoOn();

    switch (whichHandle) {
      case SlidingTab.OnTriggerListener.LEFT_HANDLE:
        // Slide Answer
        hideIncomingCallWidget();
        Log.log("INFO", "ISABELLA  onTrigger answerCall");
        answerCall();
        // With a headset the ringer closes at once; without one, this branch leaves the activity
        // open.
        if (!noHeadset) {
          finish();
          showInCallScreen();
        }
        break;
      case SlidingTab.OnTriggerListener.RIGHT_HANDLE:
        // Slide  Decline
        hideIncomingCallWidget();
        Log.log("INFO", "ISABELLA  onTrigger hangUpCall");
        hangUpCall();
        // On devices flagged isRejectKeyDoubleClickDevice, a decline never finishes the ringer
        // here, even with a headset.
        if (!noHeadset && !PhoneState.isRejectKeyDoubleClickDevice) {
          finish();
          showInCallScreen();
        }
        break;
    }
   
    }

  @Override
  public void onGrabbedStateChange(View v, int grabbedState) {
    }

  private void hideIncomingCallWidget() {
    // A fade starts only if the widget is visible and not already animating, so a repeated trigger
    // during the 250 ms fade doesn't restart it.
    if(mIncomingCallWidget.getVisibility() == View.VISIBLE && mIncomingCallWidget.getAnimation() == null) {
      AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
      anim.setDuration(IN_CALL_WIDGET_TRANSITION_TIME);
      anim.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {}
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationEnd(Animation animation) {
          // Without fillAfter an AlphaAnimation snaps the view back to full opacity, so the widget
          // is hidden explicitly once the fade ends.
          mIncomingCallWidget.clearAnimation();
          mIncomingCallWidget.setVisibility(View.GONE);
        }
      });
      mIncomingCallWidget.startAnimation(anim);
    }
  }
}
