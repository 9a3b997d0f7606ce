package com.mivilor.shared;

/**
 * StatusNotifier.notify invokes this while holding its lock, so implementations should return
 * quickly.
 */
public interface StatusNotifierCallback {
	
	/**
	 * The callback is called when the status is available, this can also be called from another thread
	 * @param status
	 */
	void onDone(String status);
}
