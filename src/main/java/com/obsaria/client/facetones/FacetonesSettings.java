/*
 * Caches whether any matching client package is installed, and runs one-time upgrade work when
 * this app's package is replaced. hasMivilorApplication() returns the stored flag. When no flag is
 * stored, it falls back to updateCurrentPackagesData(), which scans the installed packages and
 * stores the answer through saveHasMivilorApplication(). Given an ACTION_PACKAGE_REPLACED intent
 * for a facetones package, updateCurrentPackagesData() first migrates old data, tracks the
 * upgrade, may post an upgrade notification and deletes crash files. The entry points also record
 * the latest Context in a static field, which the upgrade steps use.
 */
package com.obsaria.client.facetones;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.mivilor.shared.Configurator;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;
import com.obsaria.client.facetones.facebook.SessionStore;
import com.obsaria.client.facetones.model.Settings;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * Static helpers for upgrade handling, crash-file cleanup and detecting installed Mivilor client
 * packages.
 */
public class FacetonesSettings extends Settings {
    /**
     * Name prefix that getCrashFiles() matches on.
     */
    private final static String CRASH_PREFIX = "crash-";
    /**
     * Starting string for Mivilor applications.
     */
    private final static String MIVILOR_VMC_PACKAGE_START = "com.mivilor";
    /**
     * Ending String for Mivilor application packages.
     */
    private final static String MIVILOR_VMC_PACKAGE_END = ".client";
    /**
     * An exact package name that also counts as a match, apart from the prefix and suffix rule.
     */
    private final static String MIVILOR_VMC_QA_PACKAGE = "com.vr1ng0123.client";
    
    /**
     * Overwritten by most entry points. updateCurrentPackagesData() passes it, not its own context
     * argument, to the notification and posted-like steps.
     */
    private static Context _context;
    
    // state of installed Mivilor client package in the system particular only com.mivilor.<color>.client
    private static final int MIVILOR_EXIST = 1;
    private static final int MIVILOR_DONT_EXIST = 2;
    
    /**
     * Holds MIVILOR_EXIST or MIVILOR_DONT_EXIST. The constants start at 1 so that the default 0
     * means the packages have not been checked yet.
     */
    private static final String PREF_HAS_MIVILOR_PKG = "has_mivilor_pkg";
    
    
    // Try get state from shared preferences, if absent search system installed applications 
  	public static boolean hasMivilorApplication(Context context) {
  		_context = context;
  		SharedPreferences settings = context.getSharedPreferences("prefs", 0);
  		boolean result;
  		// Read from the "prefs" preferences; a missing key yields 0.
  		int r = settings.getInt(PREF_HAS_MIVILOR_PKG, 0);
  			switch (r) {
  			case 0:// 0 if no preference present, then new variant
  				// A null intent skips all upgrade work, so this only scans the packages and caches
  				// the result. Later calls then land in case 1 or 2.
  				result = updateCurrentPackagesData(context, null);
  				break;
  			case MIVILOR_EXIST: // 1 - true
  				result = true;
  				break;
  			case MIVILOR_DONT_EXIST: // 2 - false
  				result = false;
  				break;
  			default:
  				result = false;
  				break;
  			}
  		return result;
  	}

 // sets hasMivilorApplication state as shared preference
  	public static void saveHasMivilorApplication(Context context, boolean b){
 		// Example: b false stores 2, and b true stores 1.
 		int val = MIVILOR_DONT_EXIST;
 		if( b ) val = MIVILOR_EXIST;
 		setSharedPreferencesInt(context, PREF_HAS_MIVILOR_PKG, val );
 		_context = context;
 	}  	
  	
  	// update data after app update and facetones package
    public static boolean updateCurrentPackagesData(Context context, Intent intent){
    	_context = context;
    	Log.log("DEBUG","---upgrade updateCurrentPackagesData");
    	
    	// is ACTION_PACKAGE_REPLACED Intent
    	if(intent!=null && intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
    		
    		// Logs the same comparison again, so this always prints true.
    		Log.log("DEBUG","Intent.ACTION_PACKAGE_REPLACED="+
    				intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED));
    		
    		// Checked before migration: migrateData() runs only when the database file is absent.
    		File db = context.getDatabasePath("facetones.db");
    		
    		// if updated facetones package
    		Uri uri = intent.getData();
    		// Any other replaced package returns false at once, with no package scan and no change
    		// to the cached flag.
    		if(!uri.toString().contains("facetones"))
    			return false; // not facetones
    		// start
    		if (!db.exists()) {
    			android.util.Log.i("FacetonesApp", "Migrating existing data...");
                // try to migrate data from old facetones.dat file
                FacebookContactHandler.migrateData(context);
            }
    		
    		// start Google Analytics service
        	FacetonesAnalytics.start(context, context.getString(com.obsaria.client.R.string.build_number),
        			Configurator.getGoogleAnalyticsDevelopmentAccount() );    		
        	Log.log("DEBUG","---upgrade updateCurrentPackagesData Settings.setPostedLike false");
        	
    		// Read before writeVersionInfo() below, so this is the version recorded before this
    		// upgrade.
    		String oldVersion = MivilorUtilities.readVersionInfo(context, SocialNetworkProvider.APPLICATION_FOLDER );
    		Log.log("DEBUG","upgrade old version = "+oldVersion);
    		
    		// Stays "0" if the package lookup throws. "0" is non-empty, so that case goes on to
    		// the version comparison rather than the first-install branch.
    		String newVersion = "0";
    		try{
    			newVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    		} catch(Exception e){}
    		// Example: a missing or empty old version counts as a first install, yet it is still
    		// tracked as Upgrade. Otherwise the event is tracked only when the two versions
    		// compare unequal.
    		if(oldVersion==null || oldVersion.length()==0 || newVersion==null || newVersion.length()<=0){
    			// first install
    			FacetonesAnalytics.trackFacetonesApps( FacetonesAnalytics.Action.Upgrade,
    	                  "NO_REFERRER" );
    		} else {
    			// upgrade to a different version
    			if( MivilorUtilities.compareVersions(newVersion, oldVersion) != 0){
    				FacetonesAnalytics.trackFacetonesApps( FacetonesAnalytics.Action.Upgrade,
    		                  "NO_REFERRER" );
    			}
    		}

    		Log.log("DEBUG","oldVersion="+oldVersion+" compareVersions="+MivilorUtilities.compareVersions(oldVersion, "1.37") );
    		// True only when an old version exists and compareVersions(oldVersion, "1.37") is
    		// negative; a null oldVersion gives false.
    		boolean isUpgradeFromPreGoPro = oldVersion != null &&  
    		 MivilorUtilities.compareVersions(oldVersion, "1.37")<0 ; 
    		
    		Log.log("DEBUG","upgrade isUpgradeFromPreGoPro = "+isUpgradeFromPreGoPro);
    		if(isUpgradeFromPreGoPro){
    			notifyOnUpgradeFromPreGoProVersion(_context);
    		}
    		// Runs after the old version has been read and compared above.
    		MivilorUtilities.writeVersionInfo(context, SocialNetworkProvider.APPLICATION_FOLDER);
    		
    		// set Post like state
    		if( MivilorUtilities.compareVersions(newVersion, "1.39")==0 )
            	Settings.setPostedLike(_context, false);
    		
	    	 // delete all crash-* files
            android.util.Log.d("TEST","getCrashFiles "+getCrashFiles().length);
            // Each getCrashFiles() call lists the directory again, so the check, the loop and each
            // log line scan it separately. The return value of delete() is ignored.
            if(getCrashFiles().length>0){
		        for (File file : getCrashFiles()) {
		        	android.util.Log.d("TEST","getCrashFiles  Isabell "+getCrashFiles().length);
		            file.delete();
		        }
            }
    	}
    	
    	// Reached for a null intent and for facetones upgrades. Caching the result lets later
    	// hasMivilorApplication() calls skip this scan.
    	boolean hasMivilor = hasMivilorInInstalledPackages(context);
    	saveHasMivilorApplication(context, hasMivilor );
    	return hasMivilor;
    }
    
    // upgrade from pre GoPro version
    public static void notifyOnUpgradeFromPreGoProVersion(Context context) {
    	Log.log("DEBUG","upgrade notifyOnUpgradeFromPreGoProVersion");
    	// Marks the session expired and clears the stored session before the user is told about
    	// the upgrade.
    	Settings.setFacebookExpired(context, true );
    	
    	SessionStore.clear(context);
    	
    	String statusbarTitle = context.getString(R.string.upgraded_to_go_pro_title);
		String statusbarText = context.getString(R.string.upgraded_to_go_pro_text);
        CharSequence from = statusbarTitle;
        CharSequence message = statusbarText;
        Notification notification = new Notification(com.obsaria.client.R.drawable.bg_notifiction_icon_top_trey, statusbarTitle,
                System.currentTimeMillis());
        
        PendingIntent contentIntent = null; 
        // The content intent is still null at this point; it is set on the notification further
        // down.
        notification.setLatestEventInfo(context, from, message, contentIntent);
        
		// With SINGLE_TOP and CLEAR_TOP, tapping the notification reuses a running MatcherActivity
		// instead of stacking a new one.
		Intent notificationIntent = new Intent(context, MatcherActivity.class);		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
       
        
        notification.contentIntent = contentIntent;
        
        // Plays the default sound, and the notification removes itself once tapped.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;        
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so a second upgrade notification replaces the first rather than adding
        // another.
        manager.notify(Settings.UPGRADE_NOTIFICATION, notification);      
	}
    
    public static File[] getCrashFiles() {
        File[] files = getCrashDirectory().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith(CRASH_PREFIX);
            }
        });
        // listFiles() returns null when the directory is missing or cannot be read. An empty array
        // lets callers use length without a null check.
        if (files == null) {
            files = new File[0];
        }
        return files;
    }
    
    private static File getCrashDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "facetones/");
    }
    
    private static boolean hasMivilorInInstalledPackages( Context context ){
    	_context = context;
    	boolean output = false;
        // The loop stops at the first matching package name.
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            final String packageName = packageInfo.packageName;
           if(isMivilorPackage(packageName)){
        	   output = true;
        	   break;
           }
            
        }
        return output;
    }
    
    
    /**
     * Determine if the supplied package is a Mivilor package.
     * @param packageName
     * @return {@code true} if it is a Mivilor package, {@code false} otherwise
     */
    private static boolean isMivilorPackage(String packageName) {
    	// Example: "com.mivilor.red.client" matches by prefix and suffix, while
    	// "com.mivilor.red.client.beta" does not because of its trailing text.
    	if( packageName.startsWith(MIVILOR_VMC_PACKAGE_START) && 
    			packageName.endsWith(MIVILOR_VMC_PACKAGE_END) ){
    		return true;
    	}else if( packageName.equals(MIVILOR_VMC_QA_PACKAGE) ){
    		return true;
    	}
    	
        return false;
    }

}
