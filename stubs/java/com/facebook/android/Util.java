/* Stand-in for the Facebook SDK's JSON helpers (outside code that can't be had here). SKELETON */
package com.facebook.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	public static JSONObject parseJson(String response) throws JSONException {
		return new JSONObject(response);
	}

	public static JSONArray parseJsonArray(String response) throws JSONException {
		return new JSONArray(response);
	}
}
