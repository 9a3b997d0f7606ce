/*
 * Declares what the host application supplies to shared code: crash report files and their
 * charset, a regular or bold typeface, and the device's own phone number.
 */
package com.obsaria.client.facetones;

import android.graphics.Typeface;

import java.io.File;
import java.nio.charset.Charset;

public interface ApplicationInterface {
	public Charset getCrashEncoding();
	
	public File[] getCrashFiles();
	
	public Typeface getFont(boolean bold);
	
	public String getDevicePhoneNumber();
}
