/*
 * Shows a Facebook page in a WebView and makes the user sign in to Facebook before touches reach
 * it. The view is built on the application context but keeps the supplied Activity for
 * authorization, so any other kind of context is rejected. Touches pass to the page only while the
 * session is valid. Otherwise a touch starts authorization, and further touches are ignored until
 * it ends. After a successful sign-in, the token and its expiry are saved to the default shared
 * preferences and the page is loaded again.
 */
package com.obsaria.client.facetones;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class Like extends WebView {

    /**
     * Must be set through setApplicationKey before the first touch, because onTouchEvent uses it
     * without a null check.
     */
    private Facebook facebook = null;
    private String uri = "";
    /**
     * True while authorization is running. It is cleared by the error, cancel and complete
     * callbacks, and on every window focus change.
     */
    private boolean initializing = false;
    private WebViewClient client = new WebViewClient();
    private Activity activity = null;

    public Like(Context context) {
        // The WebView is built on the application context, while initialize keeps the Activity
        // itself for authorization.
        super(context.getApplicationContext());
        initialize(context);
    }

    public Like(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        initialize(context);
    }

    public Like(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
        initialize(context);
    }


  /**
   * @param applicationKey application key from the developers.facebook.com/apps
   * @param facebook Facebook API object
   */
    public Like setApplicationKey(String applicationKey, Facebook facebook) {
        // Only the Facebook object is stored; returns this so calls can be chained.
        this.facebook = facebook;
        return this;
    }

    /**
     * @param uri URI to like for. e.g. "http://developers.facebook.com"
     */
    public Like setUriToLike(String uri){
        this.uri = uri;
        return this;
    }

    /**
     * call this function when you desire to actually load the Like control, e.g. on button click
     */
    public void load() {
        loadForLikeUrl();
    }

    private void initialize(Context context) throws IllegalArgumentException {
        // A null context or a non-Activity context fails here, before any WebView setting is
        // applied.
        if (context == null || !(context instanceof Activity)) {
            throw new IllegalArgumentException("You must use Activity as FacebookLike context");
        }
        this.activity = (Activity)context;
        // Colour 0 is fully transparent, so the host layout shows behind the page.
        setBackgroundColor(0);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAppCacheEnabled(true);
        setFocusable(true);
        // Can take focus from keys, but not from touch.
        setFocusableInTouchMode(false);
        setWebViewClient(client);
    }

    private void loadForLikeUrl() {
    	loadUrl("http://www.facebook.com/exampleapp");
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Any focus change, such as the authorization dialog closing, clears the flag, so touches
        // are accepted again even if no listener callback ran.
        initializing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays false whenever the touch is not passed to the WebView, including while
        // authorization is running.
        boolean handled = false;
        if( !initializing ) {
            if(!facebook.isSessionValid()) {
                initializing=true;
                facebook.authorize(activity, new String[] {}, -1, new Facebook.DialogListener() {
                    public void onFacebookError(FacebookError e) {
                        initializing = false;
                    }

                    public void onError(DialogError e) {
                        initializing = false;
                    }

                    public void onCancel(){
                        initializing = false;
                    }

                    public void onComplete(Bundle values) {
                        // data should be stored in shared prefs
                        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        // Token and expiry are committed before the client is flagged and the page
                        // is loaded again.
                        editor.putString("access_token", facebook.getAccessToken());
                        editor.putLong("access_expires", facebook.getAccessExpires());
                        editor.commit();
                        client.setClickAfterLoad(true);
                        loadForLikeUrl();
                        initializing = false;
                    }
					
					public void onBackKey()
					{
					}

					public void onSSLError()
					{
					}
                });
            } else {
                handled = super.onTouchEvent(ev);
            }
        }
        return handled;
    }
}
