/*
 * Shows an incoming-call ringer with a sliding tab: dragging the left handle answers and dragging
 * the right handle declines. The parent onCreate calls setUpDeviceSpecificContent, which builds
 * this layout and registers the activity as the tab's trigger listener. onTrigger then fades the
 * tab out and, depending on whether a headset is connected, may also finish the ringer and bring
 * up the in-call screen.
 */
package com.obsaria.client.callHandler;

import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.android.internal.widget.SlidingTab;
import com.mivilor.shared.Log;

public class AnimationRingerAPI5Activity extends AnimationRingerActivity implements SlidingTab.OnTriggerListener {
	/**
	 * Fade-out length in milliseconds used by hideIncomingCallWidget.
	 */
	private static final int IN_CALL_WIDGET_TRANSITION_TIME = 250;
	private SlidingTab mIncomingCallWidget;

	@Override
	public void setUpDeviceSpecificContent() {
		setContentView(R.layout.animation_ringerapi5);
		setKeyguardLock();
		
		Log.log("INFO", "ISABELLA RingerAPI5Activity setUpDeviceSpecificContent");
		
		Window wind = getWindow();
		// Pins the window to the top of the screen; FLAG_NOT_TOUCH_MODAL lets touches outside this
		// window reach the windows behind it.
		wind.setGravity(Gravity.TOP);
		wind.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		
		mIncomingCallWidget = (SlidingTab)findViewById(R.id.incomingCallWidget);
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
        // Without this registration no drag reaches onTrigger, so the call could not be answered
        // or declined from the tab.
        mIncomingCallWidget.setOnTriggerListener(this);
        mIncomingCallWidget.setVisibility(View.VISIBLE);
	}

	public void onTrigger(final View v, final int whichHandle) {
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// True only when neither a wired headset nor Bluetooth SCO audio is active.
		final boolean noHeadset = !(audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn());
		
        switch (whichHandle) {
            case SlidingTab.OnTriggerListener.LEFT_HANDLE:
            	hideIncomingCallWidget();
            	Log.log("INFO", "ISABELLA  onTrigger answerCall");
            	answerCall();
            	// With a wired headset plugged in, noHeadset is false, so the ringer closes at
            	// once; without a headset it stays up after answering.
            	if(!noHeadset){
        			finish();
        			showInCallScreen();
        		}
                break;
            case SlidingTab.OnTriggerListener.RIGHT_HANDLE:
            	hideIncomingCallWidget();
            	Log.log("INFO", "ISABELLA  onTrigger hangUpCall");
            	hangUpCall();
            	// Declining closes the ringer only when a headset is connected and
            	// PhoneState.isRejectKeyDoubleClickDevice is false.
            	if(!(noHeadset || PhoneState.isRejectKeyDoubleClickDevice)){
        			finish();
        			showInCallScreen();
        		}
                break;
        }
	}

	public void onGrabbedStateChange(final View v, final int grabbedState) {
	}

    private void hideIncomingCallWidget() {
        // Skips the fade when the tab is already hidden or an animation is still running, so a
        // second trigger does not restart it.
        if (mIncomingCallWidget.getVisibility() == View.VISIBLE && mIncomingCallWidget.getAnimation() == null) {
            final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(IN_CALL_WIDGET_TRANSITION_TIME);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(final Animation animation) {
                }

                public void onAnimationRepeat(final Animation animation) {
                }

                public void onAnimationEnd(final Animation animation) {
                    // Clearing the finished animation makes getAnimation return null again for the
                    // check above.
                    mIncomingCallWidget.clearAnimation();
                    mIncomingCallWidget.setVisibility(View.GONE);
                }
            });
            mIncomingCallWidget.startAnimation(anim);
        }
    }
}
