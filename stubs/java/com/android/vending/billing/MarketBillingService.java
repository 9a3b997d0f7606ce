/*
 * Stand-in for the store app's billing service on the phone (the store is not rebuilt here).
 * It answers unpaid: billing is supported, a purchase request is taken and then answered
 * "user cancelled" with no purchase, and restoring finds nothing. It never makes a purchase by
 * itself: only a test's own call (answerPurchased, notifyPurchaseState) makes it answer one.
 * Answers come later on the main looper, as the store's broadcasts would.
 * Numbers: response 0 ok, 1 user cancelled, 3 billing unavailable; state 0 purchased,
 * 1 cancelled, 2 refunded.
 */
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class MarketBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int PURCHASED = 0;

	/** The store's broadcasts to the app. */
	public interface Listener {
		void onResponseCode(long requestId, int responseCode);

		void onPurchaseStateChanged(int purchaseState, String productId, long purchaseTime,
				String developerPayload);
	}

	private static boolean _billingSupported = true;
	private static boolean _answerPurchased = false;
	private static final Set<String> _owned = new HashSet<String>();
	private static Listener _listener;
	private static long _nextRequestId = 1;

	public static int checkBillingSupported(Listener listener) {
		_listener = listener;
		return _billingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** Returns the request id, or -1 when billing is unavailable. */
	public static long requestPurchase(final Listener listener, final String productId,
			final String developerPayload) {
		_listener = listener;
		if (!_billingSupported) {
			return -1;
		}
		final long requestId = _nextRequestId++;
		post(new Runnable() {
			public void run() {
				if (!_answerPurchased) {
					listener.onResponseCode(requestId, RESULT_USER_CANCELED);
					return;
				}
				_owned.add(productId);
				listener.onResponseCode(requestId, RESULT_OK);
				listener.onPurchaseStateChanged(PURCHASED, productId, System.currentTimeMillis(),
						developerPayload);
			}
		});
		return requestId;
	}

	/** Returns the request id, or -1 when billing is unavailable. */
	public static long restoreTransactions(final Listener listener) {
		_listener = listener;
		if (!_billingSupported) {
			return -1;
		}
		final long requestId = _nextRequestId++;
		post(new Runnable() {
			public void run() {
				for (String productId : new HashSet<String>(_owned)) {
					listener.onPurchaseStateChanged(PURCHASED, productId, System.currentTimeMillis(),
							null);
				}
				listener.onResponseCode(requestId, RESULT_OK);
			}
		});
		return requestId;
	}

	// --- Calls made only by tests ---

	/** From now on a purchase request is paid. */
	public static void answerPurchased() {
		_answerPurchased = true;
	}

	public static void setBillingSupported(boolean supported) {
		_billingSupported = supported;
	}

	/** The store tells the app, unasked, that an item changed state (e.g. a refund). */
	public static void notifyPurchaseState(final int purchaseState, final String productId) {
		if (purchaseState == PURCHASED) {
			_owned.add(productId);
		} else {
			_owned.remove(productId);
		}
		post(new Runnable() {
			public void run() {
				if (_listener != null) {
					_listener.onPurchaseStateChanged(purchaseState, productId,
							System.currentTimeMillis(), null);
				}
			}
		});
	}

	public static void reset() {
		_billingSupported = true;
		_answerPurchased = false;
		_owned.clear();
		_listener = null;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
