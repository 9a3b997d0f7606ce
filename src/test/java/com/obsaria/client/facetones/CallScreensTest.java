/*
 * Drives the call, SMS and package screens end to end. Each test builds a CallPhone, stores
 * matched friends, and feeds the phone's own events through the device: ring, dial, answer, hang
 * up, SMS, install and remove. It then asserts on the text returned by screen(). The front screen
 * prints first as "== " plus its name, and views follow by id with their text, so startsWith
 * checks which screen is in front and contains checks its content. A few tests instead call
 * StatusNotifier, AnimationSession or the analytics classes directly, or send broadcasts to the
 * manifest's receivers.
 */
package com.obsaria.client.facetones;

import static com.obsaria.client.facetones.CallPhone.ALICE;
import static com.obsaria.client.facetones.CallPhone.CAROL;
import static com.obsaria.client.facetones.CallPhone.DAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ViewFlipper;

import com.mivilor.bundle.MivilorAnalytics;
import com.mivilor.shared.AnimationSession;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.ImageManipulation;
import com.mivilor.shared.StatusNotifier;
import com.mivilor.shared.StatusNotifierCallback;
import com.obsaria.client.callHandler.RingByeActivity;
import com.obsaria.client.callHandler.RingerActivityStarterService;

import host.PhoneRunner;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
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
		// withAlice gives the ringer a matched contact, a name, pictures and a stored status to
		// show.
		CallPhone phone = new CallPhone().withAlice();
		phone.device.ring(ALICE);
		String ringer = phone.screen();
		assertTrue(ringer, ringer.startsWith("== AnimationRingerAPI5Activity"));
		// The expected name ends with three dots, which is how the ringer prints it.
		assertTrue(ringer, ringer.contains("name \"Alice Walker...\""));
		assertTrue(ringer, ringer.contains("Back from the lake"));
		assertTrue(ringer, ringer.contains("[image: "));
		phone.device.answer();
		// After answering, the phone's own in-call screen must be in front; after hanging up, no
		// ringer may remain on the screen.
		assertTrue(phone.screen().startsWith("== phone: in-call screen, call with " + ALICE));
		phone.device.hangUp();
		assertFalse(phone.screen().contains("AnimationRinger"));
	}

	@Test
	public void slidingDeclineOnTheRingerEndsTheCall() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		phone.device.ring(ALICE);
		phone.screen();
		// slide reports whether the Decline slide was found and performed.
		assertTrue(phone.device.slide("Decline"));
		String after = phone.screen();
		TelephonyManager tm = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
		// Declining must leave the telephony state idle, not merely close the ringer.
		assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.getCallState());
		assertTrue(after, after.startsWith("== CallByeAdsActivity"));
	}

	@Test
	public void ringerShowsAStatusThatCameBeforeItOpened() throws Exception {
		CallPhone phone = new CallPhone();
		phone.match(phone.friend("1001", "Alice", "Walker"), ALICE);
		// The status is sent before any ringer exists, yet the ringer opened afterwards is
		// expected to print it under the status label.
		StatusNotifier.get().notify("(just now): Fresh news", ALICE);
		phone.device.ring(ALICE);
		String ringer = phone.screen();
		assertTrue(ringer, ringer.contains("status \"(just now): Fresh news\""));
	}

	@Test
	public void statusReachesTheNewScreenAfterTheOldOneUnregisters() throws Exception {
		// The phone is created only so the app is booted; the notifier is then used directly,
		// without the device.
		new CallPhone();
		final String[] shown = new String[2];
		StatusNotifierCallback oldScreen = new StatusNotifierCallback() {
			public void onDone(String status) {
				shown[0] = status;
			}
		};
		StatusNotifierCallback newScreen = new StatusNotifierCallback() {
			public void onDone(String status) {
				shown[1] = status;
			}
		};
		StatusNotifier.get().register(oldScreen, ALICE);
		StatusNotifier.get().register(newScreen, ALICE);
		// Both callbacks are registered for the same number; unregistering the older one must
		// leave the newer one registered, so the notify reaches only newScreen.
		StatusNotifier.get().unregister(oldScreen, ALICE);
		StatusNotifier.get().notify("(just now): Fresh news", ALICE);
		assertEquals(null, shown[0]);
		assertEquals("(just now): Fresh news", shown[1]);
	}

	@Test
	public void slideshowShowsTheAlbumPictureBesideTheAnimatedProfilePicture() throws Exception {
		CallPhone phone = new CallPhone();
		phone.friend("1001", "Alice", "Walker");
		File dir = new File(SocialNetworkProvider.getCollectionCacheVideoDir() + "1001");
		// Copying the profile picture as Anim_profile_1001.jpg adds an animated profile picture
		// beside the album picture, so the folder now holds three files.
		Files.copy(new File(dir, "Profile_1001.jpg").toPath(), new File(dir, "Anim_profile_1001.jpg").toPath());
		AnimationSession slideshow = new AnimationSession(null, null, null, null, false);
		// Of those three files, exactly two are expected to become slideshow pictures at 200 by
		// 200.
		assertTrue(slideshow.importDrawables(dir, 200, 200));
		assertEquals(2, slideshow.getNoOfPictures());
		// Two calls in a row must return different objects, which shows the slideshow moves
		// between its two pictures.
		assertNotSame(slideshow.nextPicture(), slideshow.nextPicture());
	}

	@Test
	public void slideshowGoesOnWhenItsStepRunsBeforeTheTimerWaits() throws Exception {
		CallPhone phone = new CallPhone();
		phone.friend("1001", "Alice", "Walker");
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ViewFlipper flipper = new ViewFlipper(screen);
		ImageManipulation first = new ImageManipulation(screen), second = new ImageManipulation(screen);
		flipper.addView(first);
		flipper.addView(second);
		// The flipper and the two views give the session real views to swap on a real activity.
		AnimationSession slideshow = new AnimationSession(screen, flipper, first, second, false);
		// waitLock is private, so it is taken by reflection to let the test hold the lock itself.
		Field waitLock = AnimationSession.class.getDeclaredField("waitLock");
		waitLock.setAccessible(true);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The UI thread runs the first step before the timer thread gets to wait for it.
		synchronized (waitLock.get(slideshow)) {
			// Because this runs inside the lock, the timer thread cannot wait on waitLock until
			// the block ends.
			slideshow.kickOffAnimation(new File(SocialNetworkProvider.getCollectionCacheVideoDir() + "1001"));
			// Sleeps until the session posts its first step to the main looper; idle() then runs
			// that step while the lock is still held.
			while (main.isIdle()) {
				Thread.sleep(10);
			}
			main.idle();
		}
		// The timer sleeps the delay the step gave, then posts the next step.
		for (int i = 0; i < 500 && main.isIdle(); i++) {
			Thread.sleep(10);
		}
		// The slideshow is stopped so that no further steps follow; the assertion only needs the
		// step already queued.
		slideshow.keepShowingAnimations = false;
		// A task queued on the main looper shows the timer went on, even though the step ran
		// before the timer started waiting.
		assertFalse(main.isIdle());
	}

	@Test
	public void hardKeyPhoneGetsTheRingerWithoutSlideWidget() throws Exception {
		// The model is set before the phone boots; with it, the ringer opened is
		// AnimationRingerActivity rather than AnimationRingerAPI5Activity.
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
		// Friend 1003 is stored but matched to no contact, so the friend picker can offer it.
		phone.friend("1003", "Yuki", "Tanaka");
		// CAROL's contact has no matched friend, so the call ends in the RingBye prompt instead of
		// an ad.
		phone.device.ring(CAROL);
		phone.device.answer();
		phone.device.hangUp();
		String bye = phone.screen();
		assertTrue(bye, bye.startsWith("== RingByeActivity"));
		assertTrue(bye, bye.contains("Carol Reyes"));
		yesStoresYukiFor(phone, CAROL);
	}

	/** Yes on the RingBye prompt, then Yuki in the friend picker: the pick is stored for the number's contact. */
	private static void yesStoresYukiFor(CallPhone phone, String number) throws Exception {
		assertTrue(phone.device.tap("yes_button"));
		assertTrue(phone.screen().startsWith("== FriendPickerActivity"));
		assertTrue(phone.device.tap("Yuki"));
		// Calling screen() between taps lets each tap's screen change settle before the next tap.
		phone.screen();
		assertTrue(phone.device.tap("donematchpicker_button"));
		phone.screen();
		// getContactID returns a long, which is narrowed to int for the lookup; the stored friend
		// id for that contact must then be 1003.
		long contact = new ContactHandler().getContactID(phone.app, number);
		assertEquals("1003", FacebookContactHandler.getFacebookPictureData(phone.app, (int) contact));
	}

	@Test
	public void outgoingAndIncomingCallsWithUnmatchedContactEachEndInOneRingByePrompt() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		// During an outgoing call the prompt waits behind the in-call screen and is reused at the end.
		phone.device.dial(CAROL);
		assertTrue(phone.screen().startsWith("== phone: in-call screen"));
		phone.device.hangUp();
		assertTrue(phone.screen().startsWith("== RingByeActivity"));
		// Declining the first prompt must not suppress later ones: the incoming call that follows
		// has to open a prompt again.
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
		// Counts resumes of RingByeActivity; exactly one resume during the call means the waiting
		// prompt opened once.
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
		// The test thread runs the main looper here, so the watcher samples this thread's stack.
		final Thread main = Thread.currentThread();
		final boolean[] slept = { false };
		Thread watch = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					StackTraceElement[] at = main.getStackTrace();
					for (StackTraceElement e : at) {
						// Every 10 ms the sample is flagged when its top frame is a method named
						// sleep and some frame belongs to RingerActivityStarterService or a class
						// whose name begins with it.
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
		// Three seconds of device time pass while the watcher samples the main thread.
		phone.device.pass(3);
		// The watcher exits through its isInterrupted check or through the InterruptedException
		// thrown from its sleep.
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
		// This number is not in the address book, so the first call is with a stranger and lasts
		// three seconds.
		phone.device.dial("+1 555 0199");
		phone.device.pass(3);
		phone.device.hangUp();
		phone.screen();
		phone.device.ring(DAN);
		phone.device.answer();
		phone.device.hangUp();
		// The second call, short and with DAN's unmatched contact, must open a prompt for DAN;
		// yesStoresYukiFor then checks the pick is stored for DAN's contact.
		assertTrue(phone.screen().contains("Dan Moore"));
		yesStoresYukiFor(phone, DAN);
	}

	@Test
	public void callWithMatchedContactEndsInAdWhileAdsAreOn() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		// No setting is changed, so the phone's default ad state decides what follows the call.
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
		// The sender number has no spaces or plus-sign grouping, yet it must still resolve to
		// ALICE's matched contact and status.
		phone.device.sms("+15550101", "See you");
		String sms = phone.screen();
		assertTrue(sms, sms.startsWith("== SMSInAdsActivity"));
		assertTrue(sms, sms.contains("sms_from \"Alice Walker\""));
		assertTrue(sms, sms.contains("Back from the lake"));
		assertTrue(sms, sms.contains("read_sms"));
		assertTrue(phone.device.tap("read_sms"));
		// Half a second of real time passes so the tap's work can launch the VIEW intent before
		// the screen is read.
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
		// Tapping the ad opens another app; hide_ringerout must then still close the SMS screen.
		assertTrue(phone.device.tap("Ad ADMOB_PUBLISHER_ID"));
		assertTrue(phone.screen().contains("opens another app: android.intent.action.VIEW"));
		assertTrue(phone.device.tap("hide_ringerout"));
		assertFalse(phone.screen().contains("SMSInAdsActivity"));
	}

	@Test
	public void mivilorClientPackageTurnsTheRingerOffUntilRemoved() throws Exception {
		CallPhone phone = new CallPhone().withAlice();
		// While this package is installed, an incoming call shows only the phone's own ringing
		// screen; removing it brings back the app's ringer.
		phone.device.install("com.mivilor.blue.client");
		phone.device.ring(ALICE);
		assertTrue(phone.screen().contains("in-call screen, ringing"));
		phone.device.hangUp();
		phone.device.remove("com.mivilor.blue.client");
		phone.device.ring(ALICE);
		assertTrue(phone.screen().startsWith("== AnimationRingerAPI5Activity"));
	}

	@Test
	public void analyticsStartedAgainAfterAStopTrackPackageUpdatesAsUpdates() throws Exception {
		CallPhone phone = new CallPhone();
		phone.device.install("com.mivilor.blue.client");
		phone.screen();
		// Both analytics stop before the broadcasts, so the package events arrive while no tracker
		// is running.
		MivilorAnalytics.stop();
		FacetonesAnalytics.stop();
		// An update of the package: removed and added again, both marked as replacing.
		for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
			Intent update = new Intent(action, Uri.fromParts("package", "com.mivilor.blue.client", null));
			update.putExtra(Intent.EXTRA_REPLACING, true);
			phone.app.sendBroadcast(update);
		}
		// Analytics is restarted and one refresh event is tracked; the package events are expected
		// in the same log afterwards.
		FacetonesAnalytics.start(phone.app, "1", null);
		FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.General, FacetonesAnalytics.Action.Refresh, "");
		phone.screen();
		StringBuilder sent = new StringBuilder();
		// Sent hits are read back from the log lines tagged GoogleAnalyticsTracker.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			sent.append(item.msg).append("\n");
		}
		// The first install must be logged as NEW and the replacing pair as UPDATE; the removal
		// carried EXTRA_REPLACING, so no MIVILOR_REMOVED may appear.
		assertTrue(sent.toString(), sent.toString().contains("|MIVILOR_INSTALLED|package%3Acom.mivilor.blue.client|0|NEW/"));
		assertTrue(sent.toString(), sent.toString().contains("|MIVILOR_INSTALLED|package%3Acom.mivilor.blue.client|0|UPDATE/"));
		assertFalse(sent.toString(), sent.toString().contains("MIVILOR_REMOVED"));
		assertTrue(sent.toString(), sent.toString().contains(" GENERAL/REFRESH/"));
	}

	@Test
	public void updateFromAVersionBeforeGoProSignsOutAndTellsTheUser() throws Exception {
		CallPhone phone = new CallPhone();
		File dir = new File(Environment.getExternalStorageDirectory(), SocialNetworkProvider.APPLICATION_FOLDER);
		dir.mkdirs();
		// Writes 1.9 into the version file in the application folder, so the replace broadcast
		// finds that older version there.
		FileWriter version = new FileWriter(new File(dir, "version"));
		version.write("1.9");
		version.close();
		phone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", phone.app.getPackageName(), null)));
		phone.screen();
		// Once the broadcast has settled, a notification with id 2 must be posted.
		assertNotNull(shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
	}
}
