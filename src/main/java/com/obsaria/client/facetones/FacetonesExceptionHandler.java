/*
 * Handles uncaught exceptions. It logs the trace, writes a crash report to a temporary file under
 * external storage, records a crash analytics event, opens the fatal-error activity and kills the
 * process. The report holds a user-agent built from the package version name, the stack trace, the
 * Build and Build.VERSION fields, an optional ad-provider tag read by reflection, an ID and the
 * log stack. userAgent is static and is set inside writeCrashReport, so that call must come before
 * uncaughtException builds its own event string. Errors while writing the report are swallowed, so
 * the handler still reaches the process kill.
 */
package com.obsaria.client.facetones;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.FacetonesUID;
import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class FacetonesExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	final String clientName ="MivilorFacetones";
	/**
	 * Only read here: when true, the report omits the ad-provider line.
	 */
	private static boolean advertisingDisabled =false;
	private static String versionName;
	private static String userAgent;
	private static String versionIDForServer; // Version ID that we send to the server to help identify this version.
	private static final String CRASH_PREFIX = "crash-";
	    	 
    private Context myContext = null;
    
	/**
	 * Relative to the external storage root.
	 */
	private static String APPLICATION_DIRECTORY="/facetones";

	public FacetonesExceptionHandler(Context context) {
		
		myContext = context;
			
	}
	
		
	@Override
	public void uncaughtException(Thread thread, Throwable exception)
	{
		Log.log("REPORT","FacetonesExceptionHandler caught exception="+exception.toString()+" "+exception.getMessage());
		String stackTrace = MivilorUtilities.getStackTrace(exception);
		Log.log("DEBUG",stackTrace);
		// Must run first, because it sets the userAgent used in the event string built below.
		writeCrashReport(exception);

		exception.printStackTrace();
		Intent intent = new Intent(myContext, FacetonesFatalError.class);
		myContext.startActivity(intent);
	      
		String hardCrash = "\n Fatal Crash  " +"FacetonesExceptionHandler"+  " -- Version Name  :  " + userAgent;
		FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.CrashReport, FacetonesAnalytics.Action.Hard, hardCrash);
	    
		// Ends this process; System.exit(10) follows as a second stop.
		int id = android.os.Process.myPid();
		 android.os.Process.killProcess(id);
		 System.exit(10);

	}
	
	
	private static File getCrashDirectory() {
		
		// If this directory is missing, createTempFile throws, and the catch in writeCrashReport
		// drops the report.
		return new File(Environment.getExternalStorageDirectory(), APPLICATION_DIRECTORY+"/");
	}

	public Charset getCrashEncoding() {
		return Charset.forName("UTF-8");
	}
	
	/**
	 * Returns the number with a "PHONE NO (?): " prefix. A null context, a missing manager or a
	 * null number gives the prefix with an empty number.
	 */
	public static String getDevicePhoneNumber(Context mContext)
    {
        // Extract the telephone information from the telephony manager object.
		  TelephonyManager telMgr = null;
		  String mPhoneNumber = "";
		  
		  if (mContext != null) {
			  telMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			  if (telMgr != null)
				  mPhoneNumber = telMgr.getLine1Number();
		  }
		  if (mPhoneNumber == null)
			  mPhoneNumber = "";
		  return "PHONE NO (?): " +mPhoneNumber;
	}
   
	/**
	 * Reads each public static field of Build and Build.VERSION as a "NAME: value" line. Fields
	 * that raise argument or access errors are skipped.
	 */
	public static String getDeviceInfo() {
		
		StringBuilder info = new StringBuilder(); 
		Class[] classes = new Class[] { Build.class, Build.VERSION.class }; 
			 
		for (Class cl : classes) { 
			Field[] fields = ((Class<?>) cl).getFields();
			for (Field f : fields) { 
				try { 
					info.append(f.getName() + ": " + f.get(null).toString() + "\n");
				} catch (IllegalArgumentException e) { 
					// Ignore any error and continue 
					} catch (IllegalAccessException e) { 
						// Ignore any error and continue 
						} 
				} 
		} 
			 
		return info.toString();
	}
	
	
	private void writeCrashReport(Throwable e) {

		try {
			versionName = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionName; 
			MivilorUtilities.setApplicationVersionName(versionName);

			versionIDForServer = versionName;
			userAgent = clientName+"/" + versionIDForServer;
			// Spaces become underscores, so version "2.1 beta" gives "MivilorFacetones/2.1_beta".
			userAgent = userAgent.replace(' ', '_');
		} catch(PackageManager.NameNotFoundException e1) {
			// Shouldn't get here since our package is obviously loaded.
			assert false;
			userAgent = clientName;
		}
		String adProvider = getAdvertisingTag(); 

		try {
			// Creates a uniquely named file such as crash-<random>.txt in the crash directory.
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(File.createTempFile(CRASH_PREFIX, ".txt", getCrashDirectory())), getCrashEncoding());
			// Report layout: user agent, blank line, stack trace, device fields, optional ad
			// provider, ID line, then the log stack.
			String crashReport = userAgent + "\n\n";
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.getBuffer().toString();
			crashReport += stacktrace;
			crashReport += "\n";
			crashReport += getDeviceInfo();
			crashReport += "\n"; 
			if(adProvider != null) {
				crashReport += "\n";
				crashReport += "AD PROVIDER : " + adProvider;
			}
			
			crashReport += "\n";
			crashReport += "PPP : " +FacetonesUID.getFacetonesUID(myContext)+"\n";
			crashReport += "Log:\n"+Log.getLogStack();
			w.write(crashReport);

			String hardCrash = "\n Fatal Crash  " +"FacetonesExceptionHandler"+  "-- Version Name  :  " + userAgent;
            FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.CrashReport, FacetonesAnalytics.Action.Hard, hardCrash);
			
			// The writer is closed only after a successful write; any earlier exception drops the
			// whole report silently.
			w.close();
			android.util.Log.e("", stacktrace);
		} catch(Exception ignore) {
			
		}

	}


	/**
	 * The ads class may be absent, so its tag is read by reflection. Any reflection failure yields
	 * null.
	 */
	private String getAdvertisingTag() {
		if(advertisingDisabled) {
			return null;
		}
			
		try {
			Class adsImpl = getAdvertisingPlugin();
			if(adsImpl != null) {
				// The ads plugin may be absent, so its tag is read by reflection.
				Object obj = adsImpl.newInstance();
				Method getter = adsImpl.getMethod("getTag");
				Object o = getter.invoke(obj);
				return (String)o;
			}
		} catch(Exception e) {
		}
		return null;

	}
	
	private  Class getAdvertisingPlugin() {
		try {
			// Returns null when the ads class isn't on the classpath.
			return Class.forName("com.mivilor.client.ads.AdsImpl");
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	
	private Typeface regularFont;
	private Typeface boldFont;



}
