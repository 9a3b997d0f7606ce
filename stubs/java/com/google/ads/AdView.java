/*
 * Stand-in for AdMob's banner (an ad service, not rebuilt here): a plain view that shows a banner
 * text. loadAd answers later on the main looper, so a listener set right after loadAd hears it. A tap
 * on a loaded banner leaves the app as the ad service does: the listener hears onLeaveApplication
 * and the advertiser's page is handed to the phone.
 */
package com.google.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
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
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!_ready || _destroyed) {
					return;
				}
				if (_listener != null) {
					_listener.onLeaveApplication(AdView.this);
				}
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://advertiser.example/"))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
	}

	public void setAdListener(AdListener listener) {
		_listener = listener;
	}

	/**
	 * Unlike AdMob, nothing is fetched and the request is ignored: every load succeeds, so
	 * onFailedToReceiveAd is never heard.
	 */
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
