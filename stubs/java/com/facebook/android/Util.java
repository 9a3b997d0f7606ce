/* Stand-in for the Facebook SDK's JSON helpers (outside code that can't be had here). */
package com.facebook.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	/** As the SDK does, an answer holding an "error" object is thrown as a FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message", "error"));
		}
		return json;
	}

	public static JSONArray parseJsonArray(String response) throws JSONException {
		return new JSONArray(response);
	}
}
