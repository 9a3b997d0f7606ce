/*
 * Tests sign-in and friend sync against a GraphServer started on a JSON graph and the sample
 * address book. Each test writes a config that points facebook_server at that server, signs in
 * through FacebookHandler using a SignInScreen activity and a recording Screen listener, and then
 * starts FacetonesSyncService as the app does and waits for it. Assertions read what the listener
 * recorded, the Facebook init state in Settings, stored friend folders and pictures, matching, and
 * statuses. Helpers build changed graphs from the sample, poll for files written on other threads,
 * and count timer threads.
 */
package com.obsaria.client.facetones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.obsaria.client.facetones.facebook.FacebookHandler;
import com.obsaria.client.facetones.model.Settings;

import host.ContactsStandIn;
import host.GraphServer;
import host.PhoneRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Sign-in, friend sync with automatic matching and statuses, through FacetonesSyncService and
 * FacebookHandler, against the Graph stand-in and the sample address book.
 */
@RunWith(PhoneRunner.class)
public class FacebookSyncTest {

	/** The screen that asks for the sign-in: it hands the answer back as MatcherActivity does. */
	public static class SignInScreen extends Activity {
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Hands the sign-in result to the provider so that authorize can finish.
			SocialNetworkProvider.getInstance().authorizeCallback(requestCode, resultCode, data);
		}
	}

	/** Records what the provider tells the screen. */
	static class Screen implements SocialNetworkListener {
		/**
		 * These fields are written by provider callbacks and read by the test after it waits;
		 * volatile makes the writes visible across threads, and -1 means not reported yet.
		 */
		volatile String error;
		volatile boolean cancelled;
		volatile int automatches = -1;
		volatile int done = -1;
		public void onDone(int friendsCount) { done = friendsCount; }
		public void onLoginSuccess() {}
		public void onBack() {}
		public void onMessage(String message) {}
		public void onErrorMessage(String e) { error = e; }
		public void onDownloadFinished() {}
		public void onConnectionError() { error = "connection"; }
		public void onCancelError() { cancelled = true; }
		public void onLoadingData(ArrayList<SocialNetworkData> contactsData) {}
		public void onMatchingData(boolean result, int all, int unmatched) {}
		public void onOtherContactsMatching(ArrayList<SocialNetworkData> m, Hashtable<String, String> c, int all, boolean f) {}
		public void onSyncFinished(int matched) { automatches = matched; }
	}

	private Application app;
	private GraphServer graph;
	private final Screen screen = new Screen();

	@Before
	public void bootPhone() throws Exception {
		// External storage is marked mounted before any test writes friend folders or files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		ContactsStandIn.install(new File("stubs/sample/contacts.txt"));
	}

	@After
	public void stopGraph() {
		// graph is still null when a test never signed in.
		if (graph != null) {
			graph.stop();
		}
	}

	/** The sample graph with friends' fields changed: friend index, key, value, ... */
	private static File sampleWith(Object... changes) throws Exception {
		org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(new File("stubs/sample/graph.json").toPath()), "UTF-8"));
		// changes are read three at a time as friend index, key and value. For example, (0,
		// "drop", 1, 1, "middle_name", "Lee") sets friend 0's drop to 1 and friend 1's middle_name
		// to Lee; the index must be an Integer and the key a String, or the casts throw.
		for (int i = 0; i < changes.length; i += 3) {
			json.getJSONArray("friends").getJSONObject((Integer) changes[i]).put((String) changes[i + 1], changes[i + 2]);
		}
		// The result goes to a new temp file, so the shared sample graph stays unchanged.
		File file = File.createTempFile("graph", ".json");
		FileWriter w = new FileWriter(file);
		w.write(json.toString());
		w.close();
		return file;
	}

	private FacebookHandler signIn(File graphJson) throws Exception {
		graph = GraphServer.start(graphJson);
		// The config in the app's files folder is written before the handler is fetched and
		// authorized, pointing it at this test's server.
		FileWriter config = new FileWriter(new File(app.getFilesDir(), "config"));
		config.write("facebook_server: " + graph.url() + "\n");
		config.close();
		FacebookHandler fb = (FacebookHandler) SocialNetworkProvider.getInstance(FacebookHandler.class, app);
		fb.setViewHandlerInstance(Robolectric.buildActivity(SignInScreen.class).setup().get(), screen);
		assertFalse(fb.isSessionValid());
		assertTrue(fb.authorize(app));
		// Running the main looper lets the authorization complete, after which the session must be
		// valid.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fb.isSessionValid());
		return fb;
	}

	/** Starts the sync service as MatcherActivity and AlarmReceiver do, and waits for it. */
	private void sync(int mode) throws Exception {
		// start only queues an intent; the test takes that intent and runs the service's create
		// and startCommand itself with start id 1.
		FacetonesSyncService.start(app, mode, FacetonesSyncService.STATE_FB_REFRESH);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(FacetonesSyncService.class, started).create().startCommand(0, 1);
		waitForSync();
	}

	private void waitForSync() throws Exception {
		// Polls every 50 ms, up to 400 times or about 20 seconds, before asserting the sync has
		// stopped.
		for (int i = 0; i < 400 && FacetonesSyncService.isRunning(); i++) {
			Thread.sleep(50);
		}
		assertFalse("sync still running", FacetonesSyncService.isRunning());
	}

	private static String[] files(String snId, final String prefix) throws Exception {
		File dir = new File(SocialNetworkProvider.getCollectionCacheVideoDir() + snId);
		String[] names = new String[0];
		// Album pictures come on threads of their own.
		for (int i = 0; i < 200 && names.length == 0; i++, Thread.sleep(50)) {
			String[] found = dir.list(new FilenameFilter() {
				public boolean accept(File d, String name) {
					return name.startsWith(prefix);
				}
			});
			names = found == null ? names : found;
		}
		return names;
	}

	@Test
	public void syncMatchesTwoContactsStoresPicturesAndStatuses() throws Exception {
		signIn(new File("stubs/sample/graph.json"));
		sync(FacetonesSyncService.MODE_SYNC_MANUAL);

		assertEquals(null, screen.error);
		// Two of the five friends match contacts automatically; 1003 stays unmatched.
		assertEquals(2, screen.automatches);
		assertEquals(Settings.STATE_FACEBOOK_INITIALIZED, Settings.getFacebookInitState(app));
		assertEquals(5, SocialNetworkProvider.getFriends().size());
		for (String id : new String[] { "1001", "1002" }) {
			assertTrue(new File(SocialNetworkProvider.getCollectionCacheVideoDir() + id, "info.txt").exists());
			assertEquals(1, files(id, "Profile_").length);
			assertTrue(files(id, "Anim_profile_").length > 0);
			assertTrue(SuggestionsHelper.hasMatching(app, id));
		}
		// The first line of info.txt holds first and last name followed by empty fields, separated
		// by semicolons.
		assertEquals("Alice;Walker;;", new java.util.Scanner(new File(SocialNetworkProvider.getCollectionCacheVideoDir() + "1001", "info.txt")).nextLine());
		assertFalse(SuggestionsHelper.hasMatching(app, "1003"));
		// Scheduled syncs: the regular and the daily alarm.
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		// The downloaded status must be stored under both numbers of the matched contact.
		FacebookHandler.downloadStatus("1001", app);
		assertEquals("Back from the lake, sunburnt and happy", FacebookStatusDb.getInstance(app).fetchStatus("+1 555 0101").status);
		assertEquals("Back from the lake, sunburnt and happy", FacebookStatusDb.getInstance(app).fetchStatus("555 0111").status);
		assertTrue(com.mivilor.shared.StatusNotifier.get().getLatestStatus("+1 555 0101").contains("sunburnt"));
		assertTrue(FacebookHandler.fetchLatestUpdate("+1 555 0101", app).contains("sunburnt"));
	}

	@Test
	public void meWithoutIdEndsInSignInError() throws Exception {
		File graphJson = File.createTempFile("graph", ".json");
		FileWriter w = new FileWriter(graphJson);
		// The me object has a name but no id.
		w.write("{\"me\": {\"name\": \"Sam Owner\"}, \"friends\": []}");
		w.close();
		FacebookHandler fb = signIn(graphJson);
		sync(FacetonesSyncService.MODE_SYNC_MANUAL);

		// A missing id must report ID_MISSING, report a cancel, drop the session and set the init
		// state back to not active.
		assertEquals("ID_MISSING", screen.error);
		assertTrue(screen.cancelled);
		assertFalse(fb.isSessionValid());
		assertEquals(Settings.STATE_FACEBOOK_NOT_ACTIVE, Settings.getFacebookInitState(app));
	}

	@Test
	public void scheduledSyncLeavesOutNewFriendsWithoutGluingIds() throws Exception {
		FacebookHandler fb = signIn(new File("stubs/sample/graph.json"));
		// Friends stored by an earlier sync; 1003 is new to a scheduled sync and is left out.
		for (String id : new String[] { "1001", "1002", "1004", "1005" }) {
			// Placeholder names are stored first, so the later check for 1004 shows the sync
			// replaced them with the graph's values.
			SocialNetworkData friend = SocialNetworkData.createSocialNetworkData(id, "Old", "Name", "");
			new File(SocialNetworkProvider.getCollectionCacheVideoDir() + id).mkdirs();
			fb.storeTextualInfo(friend);
		}
		sync(FacetonesSyncService.MODE_SYNC_AUTO);

		ArrayList<String> ids = new ArrayList<String>();
		for (SocialNetworkData friend : SocialNetworkProvider.getFriends()) {
			ids.add(friend.getSocialNetworkId());
		}
		assertTrue(ids.toString(), ids.contains("1004"));
		// Four friends means 1003, which had not been stored before, was left out of the scheduled
		// sync.
		assertEquals(ids.toString(), 4, ids.size());
		assertNotNull(SocialNetworkProvider.getTextualInfo("1004"));
		assertEquals("Olga", SocialNetworkProvider.getTextualInfo("1004")[0]);
	}

	@Test
	public void networkErrorInABatchLoadsTheWholeBatchAgainWithMiddleNames() throws Exception {
		// The user query of the only batch (1001..1005) breaks off once.
		signIn(sampleWith(0, "drop", 1, 1, "middle_name", "Lee"));
		sync(FacetonesSyncService.MODE_SYNC_MANUAL);
		assertEquals("connection", screen.error);

		// The next sync takes up the failed batch (all five friends) from its first id.
		sync(FacetonesSyncService.MODE_SYNC_MANUAL);
		assertEquals(2, screen.automatches);
		assertEquals(5, SocialNetworkProvider.getFriends().size());
		// The middle name comes only from the batch that was loaded again.
		assertEquals("Lee", SocialNetworkProvider.getTextualInfo("1002")[SocialNetworkProvider.INDEX_MIDDLE_NAME]);
	}

	@Test
	public void repeatedSyncsKeepOneStatusTimer() throws Exception {
		signIn(new File("stubs/sample/graph.json"));
		sync(FacetonesSyncService.MODE_SYNC_MANUAL);
		int timers = timerThreads();
		sync(FacetonesSyncService.MODE_SYNC_MANUAL);
		// A short sleep gives any new timer thread time to start before the count.
		Thread.sleep(200);
		assertEquals(timers, timerThreads());
	}

	/**
	 * Counts live threads whose names begin with Timer-, the default thread name of
	 * java.util.Timer.
	 */
	private static int timerThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			n += t.isAlive() && t.getName().startsWith("Timer-") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void pictureLoadDuringASyncLeavesTheSyncRunning() throws Exception {
		FacebookHandler fb = signIn(new File("stubs/sample/graph.json"));
		FacetonesSyncService.start(app, FacetonesSyncService.MODE_SYNC_MANUAL, FacetonesSyncService.STATE_FB_REFRESH);
		Robolectric.buildService(FacetonesSyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// A picture load is started while the sync service is running; the intent it starts, if
		// any, is run as a second command with start id 2.
		FacetonesSyncService.loadFriendProfilePictures(app, fb, SocialNetworkData.createSocialNetworkData("1001", "Alice", "Walker", ""));
		Intent pictures = shadowOf(app).getNextStartedService();
		if (pictures != null) {
			Robolectric.buildService(FacetonesSyncService.class, pictures).create().startCommand(0, 2);
		}
		waitForSync();

		assertEquals(2, screen.automatches);
		// The sync must still report its two matches and end with PROCESS_FB_REFRESH in onDone.
		assertEquals(FacetonesSyncService.PROCESS_FB_REFRESH, screen.done);
	}
}
