/*
 * Supplies one identifier per install. The first call reads it from the bundle preferences, or
 * creates a random UUID and stores it there; later calls return the cached copy without touching
 * storage.
 */
package com.mivilor.bundle;

import android.content.Context;

import java.util.UUID;

public class MivilorUID {
	
    private static final String KEY_MivilorUID = "MivilorUID";
    private String _UID = null;

    private static MivilorUID _instance = null;

	public static String getMivilorUID(final Context context) {
		if(_instance == null){
			_instance = new MivilorUID(context);
		}
		
		return _instance._UID;
	}
	
	private MivilorUID(final Context ctx){
		_UID = getPersistentUID(ctx);
		
		// Null means nothing was stored yet, so a new UUID is saved to survive restarts.
		if (_UID == null) {
			// Generate a random UUID
			_UID = UUID.randomUUID().toString();

			storePersistentUID(ctx);
		}
	}

    private void storePersistentUID(final Context ctx) {
        BundleSharedPrefs.init(ctx).putString(KEY_MivilorUID, _UID);	
    }
    
    private String getPersistentUID(final Context ctx) {
    	return BundleSharedPrefs.init(ctx).getString(KEY_MivilorUID);
    }
}
