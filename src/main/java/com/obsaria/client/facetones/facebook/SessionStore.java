package com.obsaria.client.facetones.facebook;

import android.content.Context;

/** SKELETON: keeps the Facebook session across starts. */
public class SessionStore {
	public static void clear(Context context) {
	}
}
