/*
 * Holds a status text with its timestamp and contact id. toString(Context) returns an empty status
 * as is, and otherwise prefixes it as "(relative time): status" when the utility returns a
 * relative time.
 */
package com.obsaria.client.facetones.facebook;

import android.content.Context;

import com.mivilor.shared.MivilorUtilities;

public class FacebookStatus {
	public String status = "";
	public long	statusTimestamp = 0;
	public String	contactId;
	public FacebookStatus() {}
	public FacebookStatus(String status, long timestamp) {
		this.status = status;
		this.statusTimestamp = timestamp;
	}
	
	public String toString(Context context) {
		String text = status;
		if (text.length() > 0) {
			String ts = MivilorUtilities.timeMillis2RelativeString(statusTimestamp, context);
			if (ts != null) {
				text = "(" + ts + "): " + status;
			}
		}
		return text;
	}
}
