/*
 * Declaration of the phone's hidden telephony service as the call handler uses it (a device part):
 * android-all 15's ITelephony lacks these methods, and javac takes this one first.
 */
package com.android.internal.telephony;

public interface ITelephony {
	boolean isRinging();

	boolean isOffhook();

	boolean endCall();

	void answerRingingCall();

	void showCallScreen();
}
