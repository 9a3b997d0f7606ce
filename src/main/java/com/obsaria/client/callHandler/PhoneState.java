/*
 * Decides once, at class load, which ringer Activity variant the device needs from Build.MODEL and
 * Build.PRODUCT, and whether rejecting a call counts as a double click. getRingerClass joins a
 * package prefix, a Video or Animation part and that variant into a class name, loads the class
 * and caches its hasFocus method. getSDKVersion and isScreenOn read the platform version and
 * screen state in a way that works across SDK levels.
 */
package com.obsaria.client.callHandler;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.mivilor.shared.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PhoneState {
	
	
	
	 /**
	  * Matched as case-insensitive substrings of Build.MODEL, so "Magic" matches any model
	  * containing it; a match selects RingerActivity.
	  */
	 static final String[] hardKeyPhonesApproxNames = new String[] {
		"SciPhone N19",
		"SciPhone N21",
		"Geeks",
		"Imaginary",
		"Pearl",
		"v413",
		"Era G1",
		"HERO200",
		"T-Mobile G2 Touch",
		"Droid Eris",
		"ERA G2",
		"Magic",
		"Sapphire",
		"HT-03A",
		"U8220","U8230",
		"GT540"
		,"i6",
		"I7500"
		,"Spica"
		,"I5700"
		,"Tiger G3"
		,"M6000"
		,"Pulse Mini"
		,"Vodafone 845"
		,"V808"
		,"U8100"
		,"OT-980"
        ,"U8110"
        ,"U8220"
        ,"G1305"
        ,"U8300"
        ,"GW880"
		,"VS740"
			,"Fresh"
				,"Lancaster"
		,"Android Dev Phone 1","Android Dev Phone 2"
		,"Dream G2"
		,"Agora"
	 };
	 
	 // matched against Build.PRODUCT instead of Build.MODEL
	  static final String[] hardKeyPhoneProducts = new String[] {"GT-I7500"};
	 
	 // models on which rejecting a call is treated as a double click
	 static final String[] rejectCallDoubleClickApproxNames = new String[] {
		 "LG-P970",
		 "MS690",
		 "LG-E720b",
		 "P500"
				,"P999"
				,"VS910"
	 };
	 
	 /**
	  * Unlike the approximate list, these must equal Build.MODEL, ignoring case.
	  */
	 static final String[] hardKeyPhonesExactNames = new String[] {
		 "T-Mobile myTouch 3G",
		 "Behold II",
		 "HTC_Dream",
		 "T-Mobile G1",
		 "ADR6200",
		 "HTC Hero",
		 "HTC Click",
		 "SPH-M900",
		 "HTC Tattoo" 
	 };
	 

	 static Class<? extends RingerActivity> ringerClass;
	 static Method ringerFocusedMethod;
	 static boolean isRejectKeyDoubleClickDevice;
	static String ringerClassName;
	 
	static{
			
		// The checks run in order, and each later one runs only while ringerClassName is still
		// null, so the first list that matches decides. The order is approximate model names, then
		// products, then exact names, then the SDK 4 model list; any other device gets
		// RingerAPI5Activity.
		for (String hkPhone : hardKeyPhonesApproxNames) {
			if (Build.MODEL.toUpperCase().contains(hkPhone.toUpperCase())) {
				PhoneState.ringerClassName = "RingerActivity";
				break;
			}
		}
		
		if (ringerClassName == null)
			for (String hkPhone : PhoneState.hardKeyPhoneProducts) {
				if (Build.PRODUCT.toUpperCase().contains(hkPhone.toUpperCase())) {
					ringerClassName = "RingerActivity";
					break;
				}
			}
		
		
		if (ringerClassName == null)
			
		for (String hkPhone : PhoneState.hardKeyPhonesExactNames) {
			if (Build.MODEL.toUpperCase().equals(hkPhone.toUpperCase())) {
				ringerClassName = "RingerActivity";
				break;
			}
		}

		if (ringerClassName == null) {
			// these models use a dedicated ringer, but only with SDK 4 and lower
			if ( Integer.valueOf(Build.VERSION.SDK).intValue() <= 4 
				&& (Build.MODEL.equals("MB200") 
					|| Build.MODEL.equals("MB300") 
					|| Build.MODEL.equals("A555")
					|| Build.MODEL.equals("LG GW620")
					|| Build.MODEL.equals("Motorola_i1")
					|| Build.MODEL.equals("MB501")
					|| Build.MODEL.equals("Devour")
					)) {
				ringerClassName = "RingerMB200Activity";
			}
			else {
				ringerClassName = "RingerAPI5Activity";
			}
		}
		
		// Independent of the ringer choice above and matched as a case-insensitive substring, so a
		// model "LG-P500" matches "P500".
		for (String hkPhone : rejectCallDoubleClickApproxNames) 
			if (Build.MODEL.toUpperCase().contains(hkPhone.toUpperCase())) {
				PhoneState.isRejectKeyDoubleClickDevice = true;
				break;
			}
				
		 
	}
	 
	 
	 /**
	  * Example: pkgName "a.b." with VIDEO_RINGER on a device that picked RingerAPI5Activity loads
	  * "a.b.VideoRingerAPI5Activity". pkgName is used as given, so it must end with its own dot.
	  * The result goes into the static ringerClass, so a failed load returns whatever an earlier
	  * call loaded, or null.
	  */
	 public static Class<? extends RingerActivity> getRingerClass(int ringerType, String pkgName) {
		 String className = null;
		 Log.log("INFO", "PhoneState  ringerClass ");
		 ClassLoader loaderInstance=PhoneState.class.getClassLoader();
		
		 if(ringerType == Library_callHandler.MivilorApplicationInterface.VIDEO_RINGER) {
			className = pkgName+"Video"+ringerClassName;
		 } else if(ringerType == Library_callHandler.MivilorApplicationInterface.ANIMATION_RINGER) {
			className = pkgName+"Animation"+ringerClassName; 
		 }

		try {
			ringerClass = (Class<? extends RingerActivity>) loaderInstance.loadClass(className);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}	

	     if(ringerClass!=null)
	    	 setFocusedMethod(ringerClass);
	     return  ringerClass;
	 }
	 
	 
	 /**
	  * Looks up the public no-argument hasFocus only while none is cached, so the first class that
	  * has it fixes the method for all later calls; a class without it leaves the field null.
	  */
	 public static void setFocusedMethod(Class<? extends RingerActivity> ringerClass) {
		 if (ringerFocusedMethod == null)
			try {
				ringerFocusedMethod = ringerClass.getMethod("hasFocus", (Class[]) null);
			}
			catch (NoSuchMethodException e) {
			}
		 
	 }
	 public static Method getRingerActivityFocusMethod() {
		return ringerFocusedMethod;
	}
	 
	/**
	 * Reads Build.VERSION.SDK_INT through reflection and falls back to parsing the string
	 * Build.VERSION.SDK when that field cannot be read.
	 */
	public static int getSDKVersion() {
		int version = -1;
		try {
			Field field = Build.VERSION.class.getField("SDK_INT");
			version = field.getInt(null);
		}
		catch (IllegalArgumentException e) {
		}
		catch (SecurityException e) {
		}
		catch (IllegalAccessException e) {
		}
		catch (NoSuchFieldException e) {
		}
		
		if (version == -1)
			version = Integer.parseInt(Build.VERSION.SDK);
		return version;
	}
	
	
	/**
	 * Picks an implementation once and caches it in powerStateReceiver. Below SDK 7 the base class
	 * always reports the screen as on, since PowerManager.isScreenOn is used only from SDK 7.
	 */
	public static boolean isScreenOn(Context context) {
		if (powerStateReceiver == null) {
			int apiVersion = PhoneState.getSDKVersion();
			if (apiVersion >= 7)
				powerStateReceiver = new PowerStateReceiverAPI7();
			else
				powerStateReceiver = new PowerStateReceiver();
		}
		return powerStateReceiver.isScreenOn(context);
	}
	private static PowerStateReceiver powerStateReceiver;
	private static class PowerStateReceiver {
		boolean isScreenOn(Context context) { return true; }
	}

	private static class PowerStateReceiverAPI7 extends PowerStateReceiver {
		boolean isScreenOn(Context context) { 
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			return pm.isScreenOn(); 
		}
	}
	
}
