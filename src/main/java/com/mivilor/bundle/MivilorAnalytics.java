package com.mivilor.bundle;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class MivilorAnalytics {

	final static String ANALYTICS_WEB_PROPERTY_ID = "UA-0000000-0";

	private static MivilorAnalytics instance;
	private static Context _context;
	private static GoogleAnalyticsTracker _tracker;
	
	private MivilorAnalytics() {
	}

	private MivilorAnalytics(Context context) {
		_context = context;
		_tracker = GoogleAnalyticsTracker.getInstance();
		_tracker.start(ANALYTICS_WEB_PROPERTY_ID,_context);
	}

	/**
	 * Only the first call, or the first after a stop, creates the tracker; later contexts are
	 * ignored. trackMivilorEvent and dispatch need this called first.
	 */
	public static void start(final Context context) {
		if (instance == null || _tracker == null)
			instance = new MivilorAnalytics(context);
	}

	public static void stop() {
		stopTracker();
	}

	static Context getContext() {
		return _context;
	}

	/** Tracks an event; dispatches it immediately if bDispatchNow is set.
	 * @param category Event category
	 * @param action  Value
	 */
	public static void trackMivilorEvent(boolean bDispatchNow, String category ,String action , String ... additClickIds){
		String strGUID = MivilorUID.getMivilorUID(getContext());
		long timestamp = System.currentTimeMillis();
		String strCategory = category;
		String strAction = "";
		try {
			strCategory = URLEncoder.encode(category, "UTF-8");
			
			StringBuffer sb = new StringBuffer(URLEncoder.encode(action));
			for(String strName : additClickIds){
				if (strName != null) { 
					strName = URLEncoder.encode(strName);
					sb.append('|');
					sb.append(strName);
	    		}
			}
			strAction = sb.toString();
		}
		catch (UnsupportedEncodingException exc) { }
		try{
			String strAll = strGUID + "|" + timestamp + "|" + strCategory + "|" + strAction;
			_tracker.trackEvent("VEVENT", strAll, "", 0);
		}
		catch (Exception exc) {}

		if (bDispatchNow == true)
			dispatch();
	}

	/**
	 * Tracks app start, device info and the installed Mivilor apps.
	 **/
	public static void trackMivilorApps(String strThisApp) {

		trackMivilorEvent(false,"APP_STARTED",strThisApp); 

		trackMivilorEvent(false,"ANDROID_VERSION", android.os.Build.VERSION.RELEASE); 
		trackMivilorEvent(false,"HANDSET_TYPE", android.os.Build.MODEL); 

		dispatch();		

		new Thread(new Runnable() {
		     public void run() {
			// Report the installed Mivilor apps and their package file times on a background thread
			PackageManager pmgr = _context.getPackageManager();
			List<ApplicationInfo> list = pmgr.getInstalledApplications(0);
			for (ApplicationInfo pack : list) {
				try {
	 				if (pack.packageName.startsWith("com.mivilor")) {
						String label = (String)pmgr.getApplicationLabel(pack);
						if (label != null) {
							// File.lastModified gives 0 when the file can't be read.
							String fileTime = String.valueOf((new File(pack.sourceDir)).lastModified());
							trackMivilorEvent(false,"MIVILOR_INSTALLED_AT", label, pack.packageName, fileTime);
						}
					}
	 			}
	 			catch (Exception exc) {}
			}
			dispatch();
		     }
		}).start();
	}

	/**
	 * Dispatches events now
	 **/
	public static void dispatch() {
		try {
			_tracker.dispatch();
		}
		catch (Exception e) {}

	}

	public static void stopTracker() {
		try {
			if(_tracker!=null){
				_tracker.stop();
				// Clearing the field makes repeated calls no-ops.
				_tracker = null;
			}
		}
		catch (Exception e) {}

	}

}
