/*
 * Stand-in for AdMob's banner (an ad service, not rebuilt here): a plain view that shows a banner
 * text. loadAd answers later on the main looper, so a listener set right after loadAd hears it.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private AdListener _listener;
	private boolean _ready;
	private boolean _destroyed;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setMinimumWidth(size.width);
		setMinimumHeight(size.height);
		setText("Ad " + adUnitId);
	}

	public void setAdListener(AdListener listener) {
		_listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (_destroyed) {
					return;
				}
				_ready = true;
				if (_listener != null) {
					_listener.onReceiveAd(AdView.this);
				}
			}
		});
	}

	public boolean isReady() {
		return _ready;
	}

	public void destroy() {
		_destroyed = true;
		_listener = null;
	}
}
