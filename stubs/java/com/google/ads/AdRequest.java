/* Stand-in for AdMob's ad request (an ad service, not rebuilt here): it holds what the app sets. */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public enum Gender { MALE, FEMALE }

	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

	Gender gender;
	String birthday;
	final Set<String> testDevices = new HashSet<String>();

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void addTestDevice(String deviceId) {
		testDevices.add(deviceId);
	}
}
