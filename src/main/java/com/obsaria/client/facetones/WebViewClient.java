/*
 * Keeps link navigation inside the same WebView and, when asked, clicks the first link of the next
 * page that finishes loading.
 */
package com.obsaria.client.facetones;

import android.graphics.Bitmap;
import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {
	private boolean click = false;

	/**
	 * Returning true after loadUrl keeps the link in this view; about:blank returns false so the
	 * WebView loads it itself.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = true;
		if (url.equals("about:blank")) {
			ret = false;
		} else {
			view.loadUrl(url);
		}
		return ret;
	}

	@Override
	public void onPageFinished(final WebView view, String url) {
		super.onPageFinished(view, url);
		// The flag is cleared before the script runs, so each setClickAfterLoad(true) causes at
		// most one click.
		if (click) {
			click = false;
			view.loadUrl("javascript:var evt = document.createEvent('MouseEvents'); evt.initMouseEvent('click');document.getElementsByTagName('A').item(0).dispatchEvent(evt);");
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	public void setClickAfterLoad(boolean click) {
		this.click = click;
	}
}
