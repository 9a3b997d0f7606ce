/*
 * Builds the phone that the call and SMS screen tests drive. The constructor boots a Device on the
 * sample contacts file, captures everything it prints in a byte buffer, and marks the initial
 * analytics as sent. friend and match store and link a synced friend the way a sync would, and
 * withAlice chains them for the ALICE number together with a stored status. screen lets pending
 * work settle and returns only the text printed since its previous call.
 */
package com.obsaria.client.facetones;

import android.app.Application;

import com.obsaria.client.facetones.facebook.FacebookStatus;
import com.obsaria.client.facetones.model.Settings;

import host.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone with the app on it for the call and SMS screen tests: host.Device booted on the
 * sample address book after a finished first sync, friends stored as the sync stores them.
 */
class CallPhone {
	static final String ALICE = "+1 555 0101", CAROL = "+1 555 0103", DAN = "+1 555 0104";

	/**
	 * Collects everything the device prints; screen() resets it, so each read holds only the
	 * latest settle and show.
	 */
	final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	/**
	 * The print stream is created with auto-flush on, so printed lines reach the buffer before
	 * screen() converts it to text.
	 */
	final Device device = new Device(new PrintStream(shown, true));
	final Application app;

	CallPhone() throws Exception {
		device.boot(new File("stubs/sample/contacts.txt"), null);
		app = RuntimeEnvironment.getApplication();
		Settings.setInitAnalyticsSent(app, true);
	}

	/** Stores a synced friend: info.txt, a profile and an album picture. */
	SocialNetworkData friend(String snId, String first, String last) throws Exception {
		SocialNetworkData friend = SocialNetworkData.createSocialNetworkData(snId, first, last, "");
		// The folder path is the cache directory string with the id appended and no separator
		// added; the tests build the same string wherever they look for a friend's folder.
		File dir = new File(SocialNetworkProvider.getCollectionCacheVideoDir() + snId);
		dir.mkdirs();
		SocialNetworkProvider.getInstance(com.obsaria.client.facetones.facebook.FacebookHandler.class, app).storeTextualInfo(friend);
		// The profile picture is named Profile_<id>.jpg and the album picture <id>_1.jpg; both are
		// copied from the app's assets.
		copy("demo_anim_pics/demo_pic1.jpg", new File(dir, "Profile_" + snId + ".jpg"));
		copy("demo_anim_pics/demo_pic2.jpg", new File(dir, snId + "_1.jpg"));
		friend.setProfilePicName("Profile_" + snId + ".jpg");
		return friend;
	}

	/** Matches the friend with the contact holding the number, as the sync's automatic matching does. */
	void match(SocialNetworkData friend, String number) {
		// Element 0 of the returned array is taken as the lookup key of the contact holding the
		// number.
		String[] contact = FacebookContactHandler.getLookupKeyByPhoneLookup(app.getContentResolver(), number);
		ArrayList<SocialNetworkData> matched = new ArrayList<SocialNetworkData>();
		// The friend merged with a contact entry built from that key forms the single matched pair
		// that gets inserted.
		matched.add(SocialNetworkData.mergeTwo(friend, SocialNetworkData.createContactData(contact[0], "")));
		FacebookContactHandler.insertFacebookMatchingData(app, matched, null, false, "1");
	}

	/** Alice Walker's contact matched with friend 1001, her pictures and status stored. */
	CallPhone withAlice() throws Exception {
		match(friend("1001", "Alice", "Walker"), ALICE);
		FacebookStatusDb.getInstance(app).addStatus(ALICE, new FacebookStatus("Back from the lake", System.currentTimeMillis()));
		return this;
	}

	/** What the phone prints once it has settled: what happened, then what its screen shows. */
	String screen() throws Exception {
		// Clearing the buffer first keeps earlier output out of the returned text.
		shown.reset();
		device.settle();
		device.show();
		return shown.toString();
	}

	private void copy(String asset, File to) throws Exception {
		InputStream in = app.getAssets().open(asset);
		FileOutputStream out = new FileOutputStream(to);
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		out.close();
		in.close();
	}
}
