/*
 * Declaration of the phone's hidden telephony service as the call handler uses it (a device part):
 * android-all 15's ITelephony lacks these methods, and javac takes this one first.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Not an IInterface, unlike the platform's AIDL interfaces.
 */
public interface ITelephony {
	boolean isRinging() throws RemoteException;

	boolean isOffhook() throws RemoteException;

	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	void showCallScreen() throws RemoteException;
}
