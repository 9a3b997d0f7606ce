/*
 * Builds diagnostic text: one helper labels the device's line-one phone number, the other lists
 * each public field of Build and Build.VERSION.
 */
package com.obsaria.client.facetones.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

public class PhoneFeatures {

	public static String getDevicePhoneNumber(Context context) {

		String phoneNumber = null;

		if (null != context) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (null != telephonyManager)
				phoneNumber = telephonyManager.getLine1Number();
		}
		// A null context, missing telephony service or unknown number all end here as an empty
		// string, so the prefix is always returned.
		if (null == phoneNumber)
			phoneNumber = "";
		return "PHONE NO (?): " + phoneNumber;
	}

	public static String getDeviceInfo() {
		StringBuilder strb = new StringBuilder();
		Class<?>[] allDeviceInfoClasses = new Class[] { android.os.Build.class,
				android.os.Build.VERSION.class };

		for (Class<?> deviceClass : allDeviceInfoClasses) {
			for (Field field : deviceClass.getFields()) {
				try {
					// Passing null reads each field without an instance. A field that raises an
					// access or argument error is skipped, and the rest are still listed.
					strb.append(field.getName() + ": "
							+ field.get(null).toString() + "\n");
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}
		return strb.toString();
	}
}
