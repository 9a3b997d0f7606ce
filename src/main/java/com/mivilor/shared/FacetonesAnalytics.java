/*
 * Sends app events to Google Analytics through one GoogleAnalyticsTracker held in static fields.
 * start must run first: it stores the Context, opens a tracker session under the chosen property
 * id and keeps the build and property id on the single instance. stop ends the session and clears
 * the tracker, so a later start opens a new one. Typed events are mapped from the Category and
 * Action enums to fixed upper-case names and passed to the string form of trackFacetonesEvent,
 * which URL-encodes them, prefixes the label with the persistent id from FacetonesUID and
 * dispatches.
 */
package com.mivilor.shared;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class FacetonesAnalytics {

	public static final String FLURRY_WEB_PROPERTY_ID = "FLURRY_API_KEY";

	static final String ANALYTICS_WEB_PROPERTY_ID = "UA-0000000-1";
	static final String ANALYTICS_WEB_PROPERTY_ID_DEV = "UA-0000000-2";
	static final String ANALYTICS_WEB_PROPERTY_ID_TEST = "UA-0000000-3";
	static final String ANALYTICS_WEB_PROPERTY_ID_YAEL = "UA-0000000-4";

	/**
	 * instance, _context and _tracker are shared by all the static methods; only start sets them,
	 * and only stopTracker clears _tracker.
	 */
	private static FacetonesAnalytics instance = null;
	private static Context _context = null;
	private static GoogleAnalyticsTracker _tracker = null;

	/**
	 * build is sent as the last parameter of installation events; useDevId is used as the property
	 * id when it is not null.
	 */
	protected String build;
	protected String useDevId;

	private FacetonesAnalytics() {
	}

	private FacetonesAnalytics(Context context, String build, String useDevId) {
		_context = context;
		_tracker = GoogleAnalyticsTracker.getInstance();
		String propertyId = getAnalyticsWebPropertyId(useDevId);
		_tracker.startNewSession(propertyId, _context);
		this.build = build;
		this.useDevId = useDevId;
	}

	public static void start(Context context, String build, String useDevId) {
		// A second call while a session is open does nothing, so a different build or property id
		// passed at that point is ignored. After stop, _tracker is null, and a new instance and
		// session are created.
		if (instance == null || _tracker == null) {
			instance = new FacetonesAnalytics(context, build, useDevId);
		}
	}

	public static void stop() {
		stopTracker();
	}

	static Context getContext() {
		return _context;
	}

	static public enum Category {
		Installation,
		General, Animation, Matching, Ads, Suggestions, FBLogin, CrashReport, GoPro
	}

	static public enum Action {
		ReferrerDetails,
		Install, Uninstall, Upgrade, Help, Refresh, AutoRefresh, Incoming, Outgoing, AutoMatching, ManualMatching, NotNow, NotThisContact, NeverAsk, Yes, SeeMore, ShowSuggestions, Done, Next, Downloading, IncomingSMS, Show, Attempt, Soft, Hard, RemoveAds, PurchaseStatus, Refund, BillingNotSupported, Timeout, AdPopupDisplayed, Preview, MainMenu, FacebookInfo
	}

	public static String[] trackFacetonesEvent(Category category,
			Action action, String... params) {
		// Always dispatches immediately.
		return trackFacetonesEvent(true, getCategoryStr(category),
				getActionStr(action), params);
	}

	private static String getCategoryStr(Category category) {
		String s;
		switch (category) {
		case Installation:
			s = "INSTALLATION";
			break;
		case Animation:
			s = "ANIMATION";
			break;
		case Matching:
			s = "MATCHING";
			break;
		case Ads:
			s = "ADS";
			break;
		case Suggestions:
			s = "SUGGESTIONS";
			break;
		case General:
			s = "GENERAL";
			break;
		case FBLogin:
			s = "FB_LOGIN";
			break;
		case CrashReport:
			s = "CRASH_REPORT";
			break;
		case GoPro:
			s = "GO_PRO";
			break;
		// Reached only by a constant added to Category without a matching case here.
		default:
			s = "UNKNOWN";
			break;
		}

		return s;
	}

	private static String getActionStr(Action action) {
		String s;
		switch (action) {
		case ReferrerDetails:
			s = "REFERRER_DETAILS";
			break;
		case Install:
			s = "INSTALL";
			break;
		case Uninstall:
			s = "UNINSTALL";
			break;
		case Upgrade:
			s = "UPGRADE";
			break;
		case Help:
			s = "HELP";
			break;
		case Refresh:
			s = "REFRESH";
			break;
		case AutoRefresh:
			s = "AUTO_REFRESH";
			break;
		case Incoming:
			s = "INCOMING";
			break;
		case Outgoing:
			s = "OUTGOING";
			break;
		case AutoMatching:
			s = "AUTO_MATCHING";
			break;
		case ManualMatching:
			s = "MANUAL_MATCHING";
			break;
		case NotNow:
			s = "NOT_NOW";
			break;
		case NotThisContact:
			s = "NOT_THIS_CONTACT";
			break;
		case NeverAsk:
			s = "NEVER_ASK";
			break;
		case Yes:
			s = "YES";
			break;
		case SeeMore:
			s = "SEE_MORE";
			break;
		case ShowSuggestions:
			s = "SHOW_SUGGESTIONS";
			break;
		case Done:
			s = "DONE";
			break;
		case Next:
			s = "NEXT";
			break;
		case Downloading:
			s = "DOWNLOADING";
			break;
		case IncomingSMS:
			s = "INCOMING_SMS";
			break;
		case Show:
			s = "SHOW";
			break;
		case Attempt:
			s = "ATTEMPT";
			break;
		case Soft:
			s = "SOFT";
			break;
		case Hard:
			// Hard is sent as FATAL, not HARD.
			s = "FATAL";
			break;
		case RemoveAds:
			s = "REMOVE_ADS";
			break;
		case PurchaseStatus:
			s = "PURCHASE_STATUS";
			break;
		case Refund:
			s = "REFUND";
			break;
		case BillingNotSupported:
			s = "BILLING_NOT_SUPPORTED";
			break;
		case Timeout:
			s = "TIMEOUT";
			break;
		case AdPopupDisplayed:
			s = "AD_POPUP_DISPLAYED";
			break;
		case Preview:
			s = "PREVIEW";
			break;
		case MainMenu:
			s = "MAIN_MENU";
			break;
		case FacebookInfo:
			s = "FACEBOOK_INFO";
			break;
		default:
			s = "UNKNOWN";
			break;

		}

		return s;
	}

	public static String[] trackFacetonesEvent(boolean bDispatchNow,
			String strCategory, String action, String... params) {

		// The id is the same for the whole process; FacetonesUID loads it or creates it on first
		// use.
		String strGUID = FacetonesUID.getFacetonesUID(getContext());

		String strAction = "";
		String strParams = "";
		try {

			strCategory = URLEncoder.encode(strCategory, "UTF-8");
			// Action and params use the one-argument URLEncoder.encode, which takes the platform
			// default charset, while the category names UTF-8 explicitly; spaces become "+" either
			// way.
			strAction = URLEncoder.encode(action);
			StringBuffer sb = new StringBuffer();
			String delim = "";
			if (params != null) {
				for (String param : params) {
					// Null params are dropped without leaving an empty slot, and "|" goes only
					// between the values that are kept, e.g. ("a b", null, "c") gives "a+b|c".
					if (param != null) {
						param = URLEncoder.encode(param);
						sb.append(delim);
						sb.append(param);
						delim = "|";
					}
				}
				strParams = sb.toString();
			} else {
				strParams = "";
			}
		} catch (UnsupportedEncodingException e) {
		}

		try {

			// The label always starts with the id and a "|", even with no params, e.g. "id|" for
			// none or "id|a+b|c" for the example above.
			strParams = strGUID + "|" + strParams;
			// The event value is always 0. If start was never called or stop has run, _tracker is
			// null, and the NullPointerException is caught below and only logged.
			_tracker.trackEvent(strCategory, strAction, // Action
					strParams, // Label
					0); // Value

			Log.log("INFO",
					"GoogleAnalytics: " + strCategory + " " + strAction
							+ "  params len " + strParams.length() + " "
							+ strParams + " to applicationID "
							+ getAnalyticsWebPropertyId(instance.useDevId));

		} catch (Exception e) {
			String errStr = e.getMessage();
			Log.log("INFO", "GoogleAnalytics trackEvent exception: " + errStr);
		}

		// The typed overload always passes true; the string form can be told to leave events
		// queued for a later dispatch.
		if (bDispatchNow) {

			// Request immediate dispatching:
			dispatch();
		}

		// Returns exactly what was sent: the id, the encoded category, the action and the full
		// label. If the encoding exception is caught, the action stays empty and the label is just
		// the id and "|".
		return new String[] { strGUID, strCategory, strAction, strParams };
	}

	public static void trackFlurryFacetonesEvent(String[] pairs) {

		String strAction = pairs[1];
		String strParams = pairs[2];

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(strAction, strParams);
	}

	public static void setFlurryCredentials(String userId, String gender) {
	}

	public static void trackFlurryFacetonesApps(String[] pairs) {
	}

	public static void trackFacetonesApps(final Action action,
			final String referrer) {
		// The Build values are read on the calling thread and captured as finals for the runnable.
		final String osVersion = Build.VERSION.RELEASE;
		final String device = Build.MANUFACTURER + " " + Build.MODEL;
		// The work runs on a new thread that is never joined, so this method returns before any
		// event is sent.
		Thread t = new Thread(new Runnable() {
			public void run() {
				String installDate;
				String applicationName;
				PackageManager pmgr = _context.getPackageManager();
				String origin = "";

				try {
					ApplicationInfo f = pmgr.getApplicationInfo(
							_context.getPackageName(), 0);
					applicationName = (String) pmgr.getApplicationLabel(f);
					installDate = String
							.valueOf(new File(f.sourceDir).lastModified());

				} catch (PackageManager.NameNotFoundException e1) {
				}
				String packageName = _context.getPackageName();
				if (packageName != null) {
					// origin is the second dot-separated part of this app's own package name, e.g.
					// "a.b.c" gives "b". It stays empty when the name has fewer than two parts.
					String[] segments = packageName.split("\\.");
					if (segments.length >= 2) {
						origin = segments[1];
					}
				}

				List<ApplicationInfo> apps = pmgr
						.getInstalledApplications(0);
				for (ApplicationInfo f : apps) {

					try {
						// Each installed package whose name contains "facetones" sends its own
						// Installation event. Its params carry this app's package name, origin and
						// build, but that package's label and install time.
						if (f.packageName.indexOf("facetones") != -1) {

							applicationName = (String) pmgr
									.getApplicationLabel(f);
							if (applicationName != null) {
								// The install time is the last-modified time of the package's APK
								// file, in milliseconds since the epoch, written as a decimal
								// string.
								installDate = String.valueOf(new File(
										f.sourceDir).lastModified());

								trackFacetonesEvent(Category.Installation,
										action, packageName, applicationName,
										referrer, osVersion, origin,
										installDate, device, instance.build);
							}
						}
					} catch (Exception e) {
						// A failure for one package, including a null instance, is logged and the
						// loop moves on to the next package.
						String errStr = e.getMessage();
						Log.log("INFO",
								"GoogleAnalytics trackFacetonesApps exception: "
										+ errStr);
					}
				}
				// Each event has already been dispatched through the typed overload; this last
				// call sends anything still queued.
				FacetonesAnalytics.dispatch();
			}
		});
		t.start();
	}

	/**
	 * Pushes queued events out now; a null tracker or a tracker error is only logged.
	 */
	public static void dispatch() {
		try {
			// Request immediate dispatching:
			_tracker.dispatch();

		} catch (Exception e) {
			String errStr = e.getMessage();
			Log.log("INFO", "GoogleAnalytics dispatch exception: " + errStr);
		}
	}

	/**
	 * Clearing _tracker is what lets start create a new session. If stopSession throws, _tracker
	 * stays set and the failure is logged.
	 */
	public static void stopTracker() {
		try {
			if (_tracker != null) {
				_tracker.stopSession();
				_tracker = null;
			}
		} catch (Exception e) {
			String errStr = e.getMessage();
			Log.log("INFO", "GoogleAnalytics stopSession exception: " + errStr);
		}
	}

	private static String getAnalyticsWebPropertyId(String useDevId) {
		// A null useDevId selects ANALYTICS_WEB_PROPERTY_ID; any other value, even an empty one,
		// is used as the property id itself.
		return useDevId == null ? ANALYTICS_WEB_PROPERTY_ID : useDevId;
	}

	/**
	 * Sends the same Matching events as traceBringToFgEvent but marked "Send2bg": Downloading
	 * while downloading, AutoMatching otherwise.
	 */
	public static void traceSendToBgEvent(boolean downloading) {
		if (downloading) {
			trackFacetonesEvent(FacetonesAnalytics.Category.Matching,
					FacetonesAnalytics.Action.Downloading, "Send2bg");
		} else {
			trackFacetonesEvent(FacetonesAnalytics.Category.Matching,
					FacetonesAnalytics.Action.AutoMatching, "Send2bg");
		}
	}

	public static void traceBringToFgEvent(boolean downloading) {
		if (downloading) {
			trackFacetonesEvent(FacetonesAnalytics.Category.Matching,
					FacetonesAnalytics.Action.Downloading, "Bring2fg");
		} else {
			trackFacetonesEvent(FacetonesAnalytics.Category.Matching,
					FacetonesAnalytics.Action.AutoMatching, "Bring2fg");
		}
	}

}
