/*
 * Provides one random id per installation. The first call in a process loads the id from
 * BundleSharedPrefs under "FacetonesUID", or, if none is stored, creates a random UUID and stores
 * it; every later call returns the cached value. getFacetonesUID is synchronized, so concurrent
 * first calls cannot create two ids.
 */
package com.mivilor.shared;

import android.content.Context;

import com.mivilor.bundle.BundleSharedPrefs;

import java.util.UUID;

public class FacetonesUID {
	private static final String KEY_FacetonesUID = "FacetonesUID";
	private static FacetonesUID _instance = null;
	private String _UID = null;

	public static synchronized String getFacetonesUID(Context context) {
		if (_instance == null) {
			_instance = new FacetonesUID(context);
		}

		return _instance._UID;
	}

	private FacetonesUID(Context ctx) {
		_UID = getPersistentUID(ctx);
		if (_UID == null) {
			_UID = UUID.randomUUID().toString();
			storePersistentUID(ctx);
		}
	}

	private void storePersistentUID(Context ctx) {
		BundleSharedPrefs prefs = BundleSharedPrefs.init(ctx);
		prefs.putString(KEY_FacetonesUID, _UID);
	}

	private String getPersistentUID(Context ctx) {
		BundleSharedPrefs prefs = BundleSharedPrefs.init(ctx);
		return prefs.getString(KEY_FacetonesUID);
	}

}
