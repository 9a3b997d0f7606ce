/*
 * Process-wide registry, keyed by normalized phone number, that pairs a status for a number with a
 * callback waiting for it. Whichever arrives first creates the entry: notify stores a status and
 * calls any registered callback, and register stores the callback.
 */
package com.mivilor.shared;

import java.util.HashMap;

public class StatusNotifier {

	private HashMap<String, StatusData> statusMap = new HashMap<String, StatusData>();

	/**
	 * An entry starts with either a callback or a status; notify can later add a status to an
	 * entry that holds a callback.
	 */
	private class StatusData {
		StatusNotifierCallback callback = null;
		String status = null;

		StatusData(StatusNotifierCallback cb) {
			callback = cb;
		}

		StatusData(String s) {
			status = s;
		}
	}

	/* Static 'instance' method */
	public static synchronized StatusNotifier get() {
		if (_instance == null) {
			_instance = new StatusNotifier();
		}

		return _instance;
	}

	public synchronized String getLatestStatus(String phone_number) {
		String ret = null;
		phone_number = MivilorUtilities.normalizePhoneNumber(phone_number);

		if (statusMap.containsKey(phone_number)) {
			ret = statusMap.get(phone_number).status;
		}
		return ret;
	}

	/* Package-private constructor, use get() */
	StatusNotifier() {

	}

	/* Static variable reference of single_instance of type Singleton */
	private static StatusNotifier _instance = null;

	public synchronized void register(StatusNotifierCallback cb, String phone_number) {
		android.util.Log.i("RingerActivity", "Update: StatusNotifier().register");

		phone_number = MivilorUtilities.normalizePhoneNumber(phone_number);
		// Replaces any entry for the number, so a status stored by an earlier notify is lost and
		// getLatestStatus returns null until the next notify.
		statusMap.put(phone_number, new StatusData(cb));
	}

	public synchronized void unregister(StatusNotifierCallback cb, String phone_number) {
		android.util.Log.i("RingerActivity", "Update: StatusNotifier().unregister");

		phone_number = MivilorUtilities.normalizePhoneNumber(phone_number);
		// Removes the entry for the number only while it is cb's; a null cb removes it whatever
		// callback was registered.
		StatusData data = statusMap.get(phone_number);
		if (cb == null || (data != null && data.callback == cb)) {
			statusMap.remove(phone_number);
		}
	}

	public synchronized void notify(String status, String phone_number) {

		phone_number = MivilorUtilities.normalizePhoneNumber(phone_number);

		if (statusMap.containsKey(phone_number)) {

			statusMap.get(phone_number).status = status;

			StatusNotifierCallback cb = statusMap.get(phone_number).callback;
			if (cb != null) {
				// Runs on the thread that called notify while this object's lock is held; the
				// callback stays registered and is called again on every later notify until it is
				// unregistered.
				cb.onDone(status);
			}

		} else {
			statusMap.put(phone_number, new StatusData(status));
		}
	}
}
