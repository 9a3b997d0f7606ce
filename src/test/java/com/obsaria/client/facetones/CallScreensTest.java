package com.obsaria.client.facetones;

import static com.obsaria.client.facetones.CallPhone.ALICE;
import static com.obsaria.client.facetones.CallPhone.CAROL;
import static com.obsaria.client.facetones.CallPhone.DAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.mivilor.shared.StatusNotifier;
import com.obsaria.client.callHandler.RingByeActivity;
import com.obsaria.client.callHandler.RingerActivityStarterService;

import host.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;

/**
 * Jobs 10 to 14 and the Mivilor switch: the phone's own events (host.Device) reach the manifest's
 * receivers, and the screens the app opens are read off the phone's screen.
 */
@RunWith(PhoneRunner.class)
@LazyApplication(LazyLoad.ON)
public class CallScreensTest {

	@Test
	public void callFromMatchedContactShowsRingerUntilAnswered() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		phone.device.ring(ALICE);
		String ringer = phone.screen();
		assertTrue(ringer, ringer.startsWith("== AnimationRingerAPI5Activity"));
		assertTrue(ringer, ringer.contains("name \"Alice Walker...\""));
		assertTrue(ringer, ringer.contains("Back from the lake"));
		assertTrue(ringer, ringer.contains("[image: "));
		phone.device.answer();
		assertTrue(phone.screen().startsWith("== phone: in-call screen, call with " + ALICE));
		phone.device.hangUp();
		assertFalse(phone.screen().contains("AnimationRinger"));
	}

	@Test
	public void slidingDeclineOnTheRingerEndsTheCall() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		phone.device.ring(ALICE);
		phone.screen();
		assertTrue(phone.device.slide("Decline"));
		String after = phone.screen();
		TelephonyManager tm = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
		assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.getCallState());
		assertTrue(after, after.startsWith("== CallByeAdsActivity"));
	}

	@Test
	public void ringerShowsAStatusThatCameBeforeItOpened() throws Exception {
		CallPhone phone = new CallPhone();
		phone.match(phone.friend("1001", "Alice", "Walker"), ALICE);
		StatusNotifier.get().notify("(just now): Fresh news", ALICE);
		phone.device.ring(ALICE);
		String ringer = phone.screen();
		assertTrue(ringer, ringer.contains("status \"(just now): Fresh news\""));
	}

	@Test
	public void hardKeyPhoneGetsTheRingerWithoutSlideWidget() throws Exception {
		ShadowBuild.setModel("HTC Magic");
		CallPhone phone = new CallPhone().withAlice();
		phone.device.ring(ALICE);
		String ringer = phone.screen();
		assertTrue(ringer, ringer.startsWith("== AnimationRingerActivity"));
	}

	@Test
	public void outgoingCallToMatchedContactShowsRingbackUntilItEnds() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		phone.device.dial(ALICE);
		// The ringback screen comes a second after the in-call screen.
		phone.device.pass(2);
		String ringback = phone.screen();
		assertTrue(ringback, ringback.startsWith("== RingerOutActivity"));
		assertTrue(ringback, ringback.contains("name_ringerout \"Alice Walker...\""));
		assertTrue(ringback, ringback.contains("Back from the lake"));
		phone.device.hangUp();
		assertFalse(phone.screen().contains("RingerOutActivity"));
	}

	@Test
	public void callWithUnmatchedContactEndsInRingByeWhoseYesStoresThePick() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		phone.friend("1003", "Yuki", "Tanaka");
		phone.device.ring(CAROL);
		phone.device.answer();
		phone.device.hangUp();
		String bye = phone.screen();
		assertTrue(bye, bye.startsWith("== RingByeActivity"));
		assertTrue(bye, bye.contains("Carol Reyes"));
		assertTrue(phone.device.tap("yes_button"));
		assertTrue(phone.screen().startsWith("== FriendPickerActivity"));
		assertTrue(phone.device.tap("Yuki"));
		phone.screen();
		assertTrue(phone.device.tap("donematchpicker_button"));
		phone.screen();
		long carol = new ContactHandler().getContactID(phone.app, CAROL);
		assertEquals("1003", FacebookContactHandler.getFacebookPictureData(phone.app, (int) carol));
	}

	@Test
	public void outgoingAndIncomingCallsWithUnmatchedContactEachEndInOneRingByePrompt() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		// During an outgoing call the prompt waits behind the in-call screen and is reused at the end.
		phone.device.dial(CAROL);
		assertTrue(phone.screen().startsWith("== phone: in-call screen"));
		phone.device.hangUp();
		assertTrue(phone.screen().startsWith("== RingByeActivity"));
		assertTrue(phone.device.tap("no_button"));
		String after = phone.screen();
		assertFalse(after, after.contains("RingByeActivity"));
		phone.device.ring(CAROL);
		phone.device.answer();
		phone.device.hangUp();
		assertTrue(phone.screen().startsWith("== RingByeActivity"));
		assertTrue(phone.device.tap("no_button"));
		after = phone.screen();
		assertFalse(after, after.contains("RingByeActivity"));
	}

	@Test
	public void promptWaitingBehindACallOpensOnceAndLeavesTheMainThreadFree() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		final int[] prompts = { 0 };
		phone.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) {
				prompts[0] += a instanceof RingByeActivity ? 1 : 0;
			}
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		final Thread main = Thread.currentThread();
		final boolean[] slept = { false };
		Thread watch = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					StackTraceElement[] at = main.getStackTrace();
					for (StackTraceElement e : at) {
						slept[0] |= at[0].getMethodName().equals("sleep") && e.getClassName().startsWith(RingerActivityStarterService.class.getName());
					}
					try {
						sleep(10);
					} catch (InterruptedException x) {
						return;
					}
				}
			}
		};
		watch.start();
		phone.device.dial(CAROL);
		phone.device.pass(3);
		watch.interrupt();
		assertTrue(phone.screen().startsWith("== phone: in-call screen"));
		assertEquals(1, prompts[0]);
		assertFalse("the main thread slept", slept[0]);
		phone.device.hangUp();
		assertTrue(phone.screen().startsWith("== RingByeActivity"));
	}

	@Test
	public void shortCallAfterACallWithAStrangerEndsInItsOwnRingByePrompt() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		phone.friend("1003", "Yuki", "Tanaka");
		phone.device.dial("+1 555 0199");
		phone.device.pass(3);
		phone.device.hangUp();
		phone.screen();
		phone.device.ring(DAN);
		phone.device.answer();
		phone.device.hangUp();
		assertTrue(phone.screen().contains("Dan Moore"));
		assertTrue(phone.device.tap("yes_button"));
		assertTrue(phone.screen().startsWith("== FriendPickerActivity"));
		assertTrue(phone.device.tap("Yuki"));
		phone.screen();
		assertTrue(phone.device.tap("donematchpicker_button"));
		phone.screen();
		long dan = new ContactHandler().getContactID(phone.app, DAN);
		assertEquals("1003", FacebookContactHandler.getFacebookPictureData(phone.app, (int) dan));
	}

	@Test
	public void callWithMatchedContactEndsInAdWhileAdsAreOn() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		phone.device.ring(ALICE);
		phone.screen();
		phone.device.hangUp();
		String ad = phone.screen();
		assertTrue(ad, ad.startsWith("== CallByeAdsActivity"));
		assertTrue(ad, ad.contains("hide_adbutton [button]"));
		assertTrue(ad, ad.contains("get_pro_adbutton [button]"));
	}

	@Test
	public void smsFromMatchedContactWhileLockedShowsSmsScreen() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		phone.device.lock(true);
		phone.device.sms("+15550101", "See you");
		String sms = phone.screen();
		assertTrue(sms, sms.startsWith("== SMSInAdsActivity"));
		assertTrue(sms, sms.contains("sms_from \"Alice Walker\""));
		assertTrue(sms, sms.contains("Back from the lake"));
		assertTrue(sms, sms.contains("read_sms"));
		assertTrue(phone.device.tap("read_sms"));
		Thread.sleep(500);
		String read = phone.screen();
		assertTrue(read, read.contains("opens another app: android.intent.action.VIEW content://mms-sms/conversations/1"));
	}

	@Test
	public void hideClosesTheSmsScreenAfterItsAdWasTapped() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		phone.device.lock(true);
		phone.device.sms("+15550101", "See you");
		phone.screen();
		assertTrue(phone.device.tap("Ad ADMOB_PUBLISHER_ID"));
		assertTrue(phone.screen().contains("opens another app: android.intent.action.VIEW"));
		assertTrue(phone.device.tap("hide_ringerout"));
		assertFalse(phone.screen().contains("SMSInAdsActivity"));
	}

	@Test
	public void mivilorClientPackageTurnsTheRingerOffUntilRemoved() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		phone.device.install("com.mivilor.blue.client");
		phone.device.ring(ALICE);
		assertTrue(phone.screen().contains("in-call screen, ringing"));
		phone.device.hangUp();
		phone.device.remove("com.mivilor.blue.client");
		phone.device.ring(ALICE);
		assertTrue(phone.screen().startsWith("== AnimationRingerAPI5Activity"));
	}
}
