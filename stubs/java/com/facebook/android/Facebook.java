/*
 * Stand-in for the Facebook SDK's session and Graph client (outside code that can't be had here).
 * Sign-in is Facebook's service and is not rebuilt: authorize signs the user in at once and answers
 * the calling activity the way the Facebook app answers a single sign-on request (onActivityResult
 * with the request code, RESULT_OK and the access_token/expires_in extras). Requests go over HTTP to
 * the graph base, which the "facebook_server:" setting of Configurator can point at a local server.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mivilor.shared.Configurator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";
	/** A signed-in session lasts 60 days. */
	private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private int authActivityCode;
	private DialogListener authDialogListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle());
	}

	/**
	 * graphPath is a Graph path ("me") or a full URL. The parameters go in the query string with
	 * the access token and format=json; the body is returned whatever the HTTP status.
	 */
	public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
		// A path starting with http is used whole here; the SDK always puts graphPath under the
		// graph base.
		String url = graphPath.startsWith("http") ? graphPath : GRAPH_BASE_URL + graphPath;
		StringBuilder query = new StringBuilder();
		if (!parameters.containsKey("format")) {
			parameters.putString("format", "json");
		}
		// The token goes in whenever one is set, even if it has expired, where the SDK adds it
		// only for a valid session.
		if (accessToken != null) {
			parameters.putString(TOKEN, accessToken);
		}
		for (String key : parameters.keySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, "UTF-8")).append("=")
					.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(Configurator.getFacebookUrl(url) + query).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		try {
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Signs in and posts the Facebook app's answer to the activity's onActivityResult on the main
	 * thread; the activity hands it back through authorizeCallback.
	 */
	public void authorize(final Activity activity, String[] permissions, final int activityCode, DialogListener listener) {
		authActivityCode = activityCode;
		authDialogListener = listener;
		// The permissions are ignored here, and the token is a fixed one built from the app id.
		final Intent answer = new Intent().putExtra(TOKEN, "signed-in-" + appId).putExtra(EXPIRES, String.valueOf(SESSION_SECONDS));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(activity, activityCode, Activity.RESULT_OK, answer);
				} catch (Exception e) {
					authDialogListener.onError(new DialogError(e.toString()));
				}
			}
		});
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != authActivityCode || authDialogListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(TOKEN) != null) {
			setAccessToken(data.getStringExtra(TOKEN));
			// An expires_in of "0" gives an expiry of now here, where the SDK reads "0" as a
			// session that never ends.
			setAccessExpires(System.currentTimeMillis() + Long.parseLong(data.getStringExtra(EXPIRES)) * 1000L);
			authDialogListener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("error") != null) {
			authDialogListener.onError(new DialogError(data.getStringExtra("error")));
		} else {
			authDialogListener.onCancel();
		}
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
