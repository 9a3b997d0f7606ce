/*
 * Wraps one private preferences file in a lazily created singleton, shared by the handler's flags
 * and the stored UID. Each put commits synchronously, and the getters return null or false for
 * unset keys.
 */
package com.mivilor.bundle;

import android.content.Context;
import android.content.SharedPreferences;

public class BundleSharedPrefs {
	private SharedPreferences _prefs;
	
	private static BundleSharedPrefs _instance = null;
	private static final String PREFS_FILE = "bundlePrefs";
	
	private BundleSharedPrefs(Context ctx){
		_prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}
	
	public static BundleSharedPrefs init(Context ctx){
		// Only the first context is used; later calls return the same instance.
		if(_instance == null){
			_instance= new BundleSharedPrefs(ctx);
		}
		
		return _instance;
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}

	public String getString(String key){
		return _prefs.getString(key, null);
	}
	
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public boolean getBoolean(String key){
		return _prefs.getBoolean(key, false);
	}
	
}
