/*
 * Sets up shared state when the process starts. It keeps the application context in a static field
 * for code that has no Context of its own, derives a user agent from the package version name,
 * starts logging and analytics, and installs a crash handler. That handler writes a report file
 * into a facetones folder on external storage, then passes the crash on to the handler that was in
 * place before; getCrashFiles lists those reports. The class also caches two asset fonts and reads
 * an optional ads plugin tag through reflection.
 */
package com.obsaria.client.facetones;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;

import com.mivilor.shared.Configurator;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.FacetonesUID;
import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;
import com.obsaria.client.facetones.facebook.FacebookHandler;
import com.obsaria.client.facetones.model.Settings;
import com.obsaria.client.facetones.util.PhoneFeatures;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class FacebookApplication extends Application implements ApplicationInterface {
    /**
     * Set in onCreate; getContext returns null before that runs.
     */
    private static Context context;

    private static boolean advertisingDisabled = false;

    private static String versionName;

    private static String versionIDForServer;

    private static String userAgent;

    private static final String CRASH_PREFIX = "crash-";

    private static String APPLICATION_DIRECTORY = "/facetones";

    final String clientName = "MivilorFacetones";

    private Typeface regularFont;

    private Typeface boldFont;

    public static Context getContext() {
        return FacebookApplication.context;
    }

    public FacebookApplication() {
    }

    /**
     * Order matters here. The static context and config directory are set first because later
     * steps read them. The advertising tag is resolved before the crash handler is installed, so
     * the handler can capture it as a final value.
     */
    public void onCreate() {

        super.onCreate();

        context = getApplicationContext();
        Configurator.setConfigDir(getFilesDir());

        try {

            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            MivilorUtilities.setApplicationVersionName(versionName);

            versionIDForServer = versionName;

            // Spaces in the version name become underscores, giving "MivilorFacetones/" followed by
            // the version.
            userAgent = (clientName + "/" + versionIDForServer).replace(' ', '_');

        } catch (PackageManager.NameNotFoundException e) {

            // When the package info cannot be found, the user agent falls back to the bare client
            // name with no version.
            assert false;
            userAgent = clientName;
        }

        FacetonesSettings.updateCurrentPackagesData(context, null);

        // Old Facebook matching is cleared only when the Facebook init state is 1. The flag is
        // true when the Mivilor application is not installed.
        if (Settings.getFacebookInitState(this) == Settings.STATE_FACEBOOK_NOT_ACTIVE)
            FacebookContactHandler.cleanOldFacebookMatching(this,
                    !FacetonesSettings.hasMivilorApplication(context));

        Log.log("INFO", "MivilorFacetones #### run " + userAgent);

        // The new log starts with this header: a separator line followed by the version name.
        String strLogHead = "================\n";
        strLogHead += versionIDForServer + "\n";

        Log.setLogDir(APPLICATION_DIRECTORY);
        Log.startNew(context, strLogHead);
        final String advertisingProvider = getAdvertisingTag();

        com.mivilor.shared.Log.log("INFO", "FacebookApplication.onCreate " + context);

        // The previous default handler is captured before it is replaced, so the crash still
        // reaches it after the report is written.
        final Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Writes a crash report file before handing over to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // Builds the report from the user agent, the stack trace, device info, the optional ad
            // provider, the Facetones UID and the in-memory log. It writes the report to a file
            // named crash- plus a generated suffix and .txt, then records an analytics event. Any
            // exception while reporting is swallowed, so the crash is still passed to the previous
            // handler.
            public void uncaughtException(Thread thread, Throwable e) {

                try {
                    // createTempFile generates a unique name, so each crash gets its own file
                    // instead of overwriting an older one.
                    OutputStreamWriter fileWriter = new OutputStreamWriter(
                            new FileOutputStream(File.createTempFile(CRASH_PREFIX, ".txt",
                                    getCrashDirectory())), getCrashEncoding());

                    String crashReport = userAgent + "\n\n";

                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);

                    e.printStackTrace(printWriter);

                    String stack = stringWriter.getBuffer().toString();

                    crashReport += stack;

                    crashReport += "\n";
                    crashReport += PhoneFeatures.getDeviceInfo();
                    crashReport += "\n";

                    if (advertisingProvider != null) {
                        crashReport += "\n";
                        crashReport += "AD PROVIDER : " + advertisingProvider;
                    }
                    crashReport += "\n";

                    crashReport += "PPP : " + FacetonesUID.getFacetonesUID(getContext()) + "\n";

                    crashReport += "Log:\n";
                    crashReport += Log.getLogStack();
                    fileWriter.write(crashReport);

                    String pckName = "\n Fatal Crash  FacebookApplication -- Version Name  :  "
                            + userAgent;
                    FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.CrashReport,
                            FacetonesAnalytics.Action.Hard, pckName);
                    fileWriter.close();

                    android.util.Log.e("", stack);

                } catch (Exception ignore) {
                }

                currentHandler.uncaughtException(thread, e);

            }

        });

        FacetonesAnalytics.start(context, getString(com.obsaria.client.R.string.build_number),
                Configurator.getGoogleAnalyticsDevelopmentAccount());
    }

    @Override
    public void onLowMemory() {
        // Requests a garbage collection before the framework's own low-memory handling.
        System.gc();
        super.onLowMemory();
    }

    public void initialize() {
        android.util.Log.i("FacebookApplication", "#### initialize friendCnt="
                + SocialNetworkProvider.getFriendCount(getContext()));

        // Persistent data is loaded only when no friends are known yet.
        if (FacebookHandler.getFriendCount(getContext()) == 0) {
            FacebookHandler.getPersistentData();
        }
    }

    /**
     * Each font is loaded from assets on first request and cached in its field. If loading fails,
     * DEFAULT_BOLD is returned for both bold and regular requests, and the field stays null so the
     * next call tries again.
     */
    public Typeface getFont(boolean isBold) {
        Typeface font = null;

        try {
            if (isBold) {
                if (boldFont == null)
                    boldFont = Typeface.createFromAsset(getAssets(), "myriadprobold.ttf");
                font = boldFont;
            } else {
                if (regularFont == null)
                    regularFont = Typeface.createFromAsset(getAssets(), "myriadpro.ttf");
                font = regularFont;
            }
        } catch (Exception ignore) {
            font = Typeface.DEFAULT_BOLD;
        }

        return font;
    }

    public File[] getCrashFiles() {
        File[] files = getCrashDirectory().listFiles(new FileFilter() {

            public boolean accept(File file) {

                return file.getName().startsWith(CRASH_PREFIX);
            }

        });

        // listFiles returns null when the directory is missing or cannot be read. An empty array
        // is returned instead, so callers can loop without a null check.
        if (files == null)
            files = new File[0];

        return files;
    }

    private static File getCrashDirectory() {

        // Crash reports live in a facetones folder at the root of external storage.
        return new File(Environment.getExternalStorageDirectory(), "facetones/");
    }

    public Charset getCrashEncoding() {

        return Charset.forName("UTF-8");
    }

    public String getDevicePhoneNumber() {
        return PhoneFeatures.getDevicePhoneNumber(context);
    }

    public static void setAdvertisingDisabled(boolean disabled) {
        advertisingDisabled = disabled;
    }

    public static boolean isAdvertisingDisabled() {
        return advertisingDisabled;
    }

    /**
     * Loads the ads implementation by name, so the app works whether or not that class is present;
     * null means it is absent.
     */
    private Class getAdvertisingPlugin() {
        Class ret = null;
        try {
            ret = Class.forName("com.mivilor.client.ads.AdsImpl");
        } catch (ClassNotFoundException e) {
            // The ads plugin is not part of this build.
        }

        return ret;
    }

    /**
     * Creates the plugin with its no-argument constructor and calls its getTag method by
     * reflection. Any failure, including a missing method or a result that is not a String, yields
     * null.
     */
    private String getAdvertisingTag() {
        String ret = null;
        try {
            Class adsImpl = getAdvertisingPlugin();
            if (adsImpl != null) {
                Object newInstance = adsImpl.newInstance();
                Method getTag = adsImpl.getMethod("getTag");
                ret = (String) getTag.invoke(newInstance);
            }
        } catch (Exception e) {
            // Without a usable ads plugin there is no tag.
        }
        return ret;
    }
}
