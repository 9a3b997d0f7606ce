/*
 * Stand-in for Google Analytics' tracker (an outside service that can't be had here): it records the
 * events the app tracks and hands them to the log when they are dispatched.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> _pending = new ArrayList<String>();
	private String _propertyId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String propertyId, Context context) {
		_propertyId = propertyId;
	}

	public void startNewSession(String propertyId, Context context) {
		start(propertyId, context);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		_pending.add(category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * Unlike the real tracker, which sends hits over the network, events only go to the log and
	 * dispatch always reports true.
	 */
	public synchronized boolean dispatch() {
		for (String event : _pending) {
			Log.i(TAG, _propertyId + " " + event);
		}
		_pending.clear();
		return true;
	}

	public void stop() {
		_propertyId = null;
	}

	public void stopSession() {
		stop();
	}
}
