/*
 * The phone's hidden telephony service (a device stand-in): under Robolectric
 * TelephonyManager.getITelephony() gives null; this shadow gives a service that answers
 * isRinging/isOffhook from the shadow's call state (shadowOf(tm).setCallState(...)), and whose
 * answerRingingCall/endCall move that state as the phone would. Used through host.PhoneRunner.
 */
package host;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowPhoneTelephonyManager extends ShadowTelephonyManager {

	/** Told of the call state changes the telephony service makes itself (answer, end). */
	public interface CallStateListener {
		void onCallStateChanged(int state);
	}

	private static CallStateListener listener;

	public static void setCallStateListener(CallStateListener l) {
		listener = l;
	}

	@Implementation
	protected static ITelephony getITelephony() {
		return new Telephony();
	}

	static ShadowPhoneTelephonyManager phone() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return Shadow.extract(tm);
	}

	static void move(int state) {
		if (listener != null) {
			listener.onCallStateChanged(state);
		} else {
			phone().setCallState(state);
		}
	}

	static class Telephony implements ITelephony {
		public boolean isRinging() {
			return phone().getCallState() == TelephonyManager.CALL_STATE_RINGING;
		}

		public boolean isOffhook() {
			return phone().getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
		}

		public boolean endCall() {
			if (phone().getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				return false;
			}
			move(TelephonyManager.CALL_STATE_IDLE);
			return true;
		}

		public void answerRingingCall() {
			if (isRinging()) {
				move(TelephonyManager.CALL_STATE_OFFHOOK);
			}
		}

		/**
		 * Does nothing here; the platform's telephony service brings up the in-call screen.
		 */
		public void showCallScreen() {
		}
	}
}
