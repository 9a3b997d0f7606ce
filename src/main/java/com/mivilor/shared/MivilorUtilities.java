/*
 * Static helpers for an Android app: age from birth dates, trimming phone numbers to their last
 * digits, small version marker files under a folder in external storage, version-string
 * comparison, text substitution and unicode-escape decoding, network and keyboard checks, picture
 * download with sampled bitmap decoding, an HTTP GET returning the response or error body as text,
 * clickable text spans and relative timestamps. The marker helpers pair up by file name:
 * "upgrade", "version" and "versionold". The upgrade and old-version readers delete their file
 * after reading it, so each written value is read once. Every bitmap helper first decodes bounds
 * only, then asks calculateInSampleSize for the sampling factor. The only mutable shared state is
 * the static application version name.
 */
package com.mivilor.shared;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obsaria.client.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class MivilorUtilities {
    /**
     * Every marker file is written and read as UTF-8, so the string read back matches the one
     * written whatever the platform default charset is.
     */
    private static final Charset charset = Charset.forName("UTF-8");
    /**
     * Process-wide value; it stays the empty string until setApplicationVersionName is called.
     */
    private static String ApplicationVersionName = "";
    
    private static final Pattern UNICODE_ESCAPE_PATTERN = Pattern.compile("\\\\u([0-9A-F]{4})");
    
    /**
     * Returns -1 for null and throws IllegalArgumentException for a date after the current
     * instant. The year difference is lowered by one when the birthday is judged not yet reached
     * this year.
     */
    public static int getAge (Date _dateOfBirth) {
        if (_dateOfBirth == null) return -1;
        Calendar today = Calendar.getInstance();
        Calendar dob = Calendar.getInstance();
        dob.setTime(_dateOfBirth);

        // Calendar.after compares exact instants, so a birth time later today already counts as
        // the future.
        if (dob.after(today)) {
            throw new IllegalArgumentException("Can't be born in the future");
        }

        int year1 = today.get(Calendar.YEAR);
        int year2 = dob.get(Calendar.YEAR);
        int age = year1 - year2;

        int month1 = today.get(Calendar.MONTH);
        int month2 = dob.get(Calendar.MONTH);
        // Decrements when the birth day-of-year lies more than three days after today's, or the
        // birth month is later than the current month. Example: born 20 June, today 10 June of a
        // later year, the day-of-year gap is about ten, so one is subtracted. Otherwise, in the
        // same month, the day of month decides.
        if (dob.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3 || month2 > month1) {
            age--;
        } else if (month1 == month2) {
            int day1 = today.get(Calendar.DAY_OF_MONTH);
            int day2 = dob.get(Calendar.DAY_OF_MONTH);
            if (day2 > day1) {
                age--;
            }
        }
        return age;
    }
    
    /**
     * Strips every non-digit and keeps at most the last six digits: "+1 (555) 123-4567" becomes
     * "15551234567", then "234567". Null or empty input gives "", and five digits stay as they
     * are.
     */
    public static String normalizePhoneNumber(String number){
    	String ret="";
		if((number!=null)&&(number.length()!=0)){
			ret = number.replaceAll("\\D", "");
			if (ret.length() > 6)
				ret = ret.substring(ret.length() -6);
		}
  	return ret;
  }    
  
    
    /**
     * Returns -1 for null or unparseable text; parse failures are logged before Log.softCrash is
     * called. Only ParseException is caught, so a parsed date in the future still throws from
     * getAge(Date). SimpleDateFormat is lenient by default, so out-of-range fields roll over
     * instead of failing.
     */
    public static int getAge(String _dateOfBirth){
    	Date date = null;
    	int  ret = -1;
    	if(_dateOfBirth !=null) {
    		// Two-digit years are placed within the 100 years before the moment of parsing, since a
    		// birth date is in the past. "03/15/90" is read as 1990, "03/15/40" as 1940.
    		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    		Calendar century = Calendar.getInstance();
    		century.add(Calendar.YEAR, -100);
    		dateFormat.set2DigitYearStart(century.getTime());
    		
    		try
    		{
    			date = dateFormat.parse(_dateOfBirth);
    			ret = getAge(date);
    		}
    		catch( ParseException e){
    			Log.log("REPORT", "Utils.getAge() " + e.getMessage());
	            Log.softCrash();
    		}
    	}
    		return ret;
    }
    /**
     * write current version to external storage 
     */
    public static void writeUpgrade(final Context _context,final String dir) {
        // Writes the installed package's versionName to <external storage>/<dir>/upgrade for
        // readUpgrade to pick up once. Nothing is written when the name is null or the package
        // lookup fails.
        PackageInfo pinfo;
        String version;
        try {
            pinfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            version = pinfo.versionName;
            if (version == null) return;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.log("REPORT", "Utils.writeVersionInfo() " + e.getMessage());
            return;
        }

        File path = new File(Environment.getExternalStorageDirectory() + "/" + dir + "/");
        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream fails
        // and the IOException is only logged.
        path.mkdirs();
        File file = new File(Environment.getExternalStorageDirectory() + "/" + dir , "upgrade");
        OutputStreamWriter writer = null;
        try {
            // FileOutputStream opens without append, so the file always holds only the latest
            // version string.
            writer = new OutputStreamWriter(new FileOutputStream(file), charset);
            writer.write(version);
        } catch (IOException e) {
            Log.log("REPORT", "Utils.writeVersionInfo() " + e.getMessage() + " " + path.getAbsolutePath());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * The package lookup only gates the read: a null versionName returns null before the file is
     * touched. A missing file raises FileNotFoundException, which is logged before Log.softCrash
     * is called, and the method returns null.
     */
    public static String readUpgrade(final Context _context, final String dir) {
        PackageInfo pinfo;
        try {
            pinfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            if (pinfo.versionName == null) return null;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.log("REPORT", "Utils.writeVersionInfo() " + e.getMessage());
            Log.softCrash();
            return null;
        }

        File file = new File(Environment.getExternalStorageDirectory() + "/" + dir, "upgrade");
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), charset);
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[1024];
            int readn;
            // read returns -1 at end of file; each pass appends up to 1024 chars, so files of any
            // length are read whole.
            while ((readn = reader.read(buffer)) >= 0) {
                String str = new String(buffer, 0, readn);
                out.append(str);
            }
            String version = out.toString();
            // Deleting makes this a read-once value: after a successful delete the next call finds
            // no file and returns null. The delete result is not checked.
            file.delete();
            return version;
        } catch (IOException e) {
        	Log.log("REPORT", "Utils.writeVersionInfo() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
        }
        return null;
    }
    
    /**
     * write current version to external storage 
     */
    public static void writeVersionInfo(final Context _context,final String dir) {
        // Same steps as writeUpgrade but targets the "version" file, which readVersionInfo leaves
        // in place, so it can be read any number of times.
        PackageInfo pinfo;
        String version;
        try {
            pinfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            version = pinfo.versionName;
            if (version == null) return;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.log("REPORT", "Utils.writeVersionInfo() " + e.getMessage());
            return;
        }

        File path = new File(Environment.getExternalStorageDirectory() + "/" +dir);
        path.mkdirs();
        File file = new File(Environment.getExternalStorageDirectory() + "/" +dir, "version");
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), charset);
            writer.write(version);
        } catch (IOException e) {
            Log.log("REPORT", "Utils.writeVersionInfo() " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Returns the stack trace as a string.
     * 
     * @param _t throwable to dump
     * @return the stack trace as a string
     */
    public static String getStackTrace(final Throwable _t){
 	   // The PrintWriter auto-flushes and printStackTrace also writes any "Caused by" chains, so
 	   // the returned text is the full trace. A null throwable throws NullPointerException.
 	   final StringWriter sw = new StringWriter();
 	   final PrintWriter pw = new PrintWriter(sw, true);
 	   _t.printStackTrace(pw);
 	   pw.flush();
 	   sw.flush();
 	   return sw.toString();
    }
    
    /**
     * Unlike writeVersionInfo, the value comes from the caller and a write failure also calls
     * Log.softCrash. A null value makes write throw NullPointerException, which is not caught,
     * after the file has already been created empty.
     */
    public static void writeOldVersionInfo(final Context _context,final String dir,final String version_to_write){
     
            File path = new File(Environment.getExternalStorageDirectory() + "/" +dir);
            path.mkdirs();
            File file = new File(Environment.getExternalStorageDirectory() + "/" +dir, "versionold");
            OutputStreamWriter writer = null;
            try {
                writer = new OutputStreamWriter(new FileOutputStream(file), charset);
                writer.write(version_to_write);
            } catch (IOException e) {
            	Log.log("REPORT", "Utils.writeVersionInfo() " + e.getMessage());
                       Log.softCrash();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {}
                }
            }
    }

    /**
     * No package lookup is done and the file is not deleted. Returns null if it cannot be read;
     * that case is logged and Log.softCrash is called.
     */
    public static String readVersionInfo(final Context _context,final String dir) {
    	
    	InputStreamReader reader = null;
        String ret = null;
        File file = new File(Environment.getExternalStorageDirectory() + "/" +dir, "version");
        
        try {
            reader = new InputStreamReader(new FileInputStream(file), charset);
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[1024]; 
            int readn;
            while ((readn = reader.read(buffer)) >= 0) {
                String str = new String(buffer, 0 , readn);
                out.append(str);
            }

             ret = out.toString();
             
        } catch (IOException e) {
        	Log.log("REPORT", "Utils.writeVersionInfo() " + e.getMessage());
                              Log.softCrash();
                       
        } finally {
            if (reader != null) {
                try {
                    	reader.close();
                    
                } catch (IOException e) {
                	
                   }
            }
        }
        return ret;
 
    }
    
  
    /**
     * Counterpart of writeOldVersionInfo. Like readUpgrade, it needs a non-null versionName and
     * deletes "versionold" after reading it, so a second call returns null.
     */
    public static String readOldVersionInfo(final Context _context,final String dir) {
        PackageInfo pinfo;
        try {
            pinfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            if (pinfo.versionName == null) return null;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        	Log.log("REPORT", "Utils.writeVersionInfo() " + e.getMessage());
                            Log.softCrash();
            return null;
        }
	
        File file = new File(Environment.getExternalStorageDirectory() + "/" +dir, "versionold");
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), charset);
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[1024]; 
            int readn;
            while ((readn = reader.read(buffer)) >= 0) {
                String str = new String(buffer, 0 , readn);
                out.append(str);
            }

            String version = out.toString();
            file.delete();
            return version;
        } catch (IOException e) {
        	Log.log("REPORT", "Utils.writeVersionInfo() " + e.getMessage());
                              Log.softCrash();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
        }
        return null;
    }
    
    /**
     * Compare alphanumeric versions
     */
        public static int compareVersions(String versionLeft, String versionRight) {
                // A null or empty left side always sorts lower, even when the right side is empty
                // too; a null or empty right side then sorts higher.
                if (versionLeft == null || versionLeft.length() == 0)
                        return -1;
                if (versionRight == null || versionRight.length() == 0)
                        return 1;
                String[] vLeftSplit = versionLeft.split("\\.");
                String[] vRightSplit = versionRight.split("\\.");
                // Only the shared leading segments are compared, so "1.2" and "1.2.3" compare as
                // equal (0).
                int noOfVNumbers = Math.min(vLeftSplit.length, vRightSplit.length);
                // Splitting drops trailing empty strings, so an input made only of dots, such as
                // ".", yields no segments and compares as equal.
                if (noOfVNumbers < 1)
                        return 0;
                int res = 0;
                // Example: "1.10" against "1.9" compares 10 with 9 as numbers and returns a
                // positive value; "1.10a" against "1.9a" falls back to text order and returns a
                // negative value, because '1' sorts before '9'. Text comparison returns a char
                // difference rather than -1 or 1, so callers should test only the sign. A
                // digits-only segment too long for a long throws NumberFormatException.
                for (int index = 0; index < noOfVNumbers; index++) {
                        // Segments of digits alone compare as numbers, so "10" is above "9".
                        res = vLeftSplit[index].matches("\\d+") && vRightSplit[index].matches("\\d+")
                                ? Long.valueOf(vLeftSplit[index]).compareTo(Long.valueOf(vRightSplit[index]))
                                : vLeftSplit[index].compareTo(vRightSplit[index]);
                        if (res != 0)
                                return res;
                }
                return res;
        }
    
    
    
    /**
     * Replaces every occurrence of a search string in a text.
     * 
     * @param _text the text to process
     * @param _searchStr the string value to search
     * @param _replacementStr the string value to replace results with.
     * @return processed text
     */
    public static String replace (String _text, String _searchStr, String _replacementStr) {
    	// String buffer to store str  
    	StringBuffer sb = new StringBuffer();  
    	// Search for search  
    	int searchStringPos = _text.indexOf(_searchStr);  
    	// Matches are literal, not regex, and never overlap, scanning left to right. Example:
    	// replace("aaa", "aa", "b") appends "" + "b", resumes at index 2, finds nothing more and
    	// appends "a", giving "ba".
    	int startPos = 0;  
    	int searchStringLength = _searchStr.length();  
    	// Iterate to add string  
    	while (searchStringPos != -1) {  
    		sb.append(_text.substring(startPos, searchStringPos)).append(_replacementStr);  
    		// Resuming after the whole match stops the replacement text from being searched again.
    		startPos = searchStringPos + searchStringLength;  
    		searchStringPos = _text.indexOf(_searchStr, startPos);  
    	}  
    	// Create string  
    	sb.append(_text.substring(startPos,_text.length()));  
    	return sb.toString();  
    }
       
        /**
         * Check that internet connection is available
         */
    public static boolean isNetworkAvailable(final Context _context) {
    	// Needs the ACCESS_NETWORK_STATE permission. Returns true as soon as any active network is
    	// reported; NetworkInfo.isConnected is not checked, so a network that is still connecting
    	// also counts.
    	ConnectivityManager connectivityManager 
    						= (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	return activeNetworkInfo != null;
    }

    /**
     * Hide the keyboard for the current activity.
     * 
     * @param activityInstance instance of the activity to hide keyboard for.
     */
    public static void hideKeyboard(Activity activityInstance) {
		// Does nothing unless a view has focus and that view is attached to a window.
		// HIDE_NOT_ALWAYS leaves a keyboard open if it was shown with SHOW_FORCED.
		if (activityInstance != null && activityInstance.getCurrentFocus() != null && activityInstance.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputManager = (InputMethodManager) activityInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(activityInstance.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
    

    /**
     * Convert a string containing unicode escapes, \\uXXXX, to their char equivalent
     */
    public static String U2U(String _unicodeEncodedString) {
        String res = _unicodeEncodedString;
        Matcher matcher = UNICODE_ESCAPE_PATTERN.matcher(res);
        while(matcher.find()) {
            // Prefixing "\\" escapes the backslash in group 0, so the escape text is matched
            // literally by replaceAll.
            res = res.replaceAll("\\" + matcher.group(0), 
            		Character.toString((char) Integer.parseInt(matcher.group(1), 16)));
        }
        return res;
    }
    
    
      public static String protectSpecialCharacters(String originalUnprotectedString) {
             // Only '<' is replaced, by "&lt;"; '>', '&' and quotes pass through unchanged. Null
             // input throws NullPointerException.
             return originalUnprotectedString.replaceAll("<", "&lt;");
      }
    
    /**
     * Function to download a picture from an external location and rescale the picture to
     * a set maxHeight and maxWidth.
     * 
     * @param picture the file to save the picture to. If it already exists nothing is downloaded.
     * @param sourceURL the external location of the picture
     * @param maxHeight the maximum height of the resulting picture.
     * @param maxWidth the maximum width of the resulting picture.
     * @return false on an empty URL, on errors or if compressing failed, true otherwise
     */
    public static boolean downloadPicture(File picture, String sourceURL, int maxHeight, int maxWidth) {
    	// An existing target file counts as already downloaded: the method returns true without
    	// any network access. A null or empty URL returns false.
    	InputStream is = null;
	    InputStream is2 = null;
	    FileOutputStream os = null;
	    boolean ret = true;
	    HttpURLConnection urlConnection = null;
	    HttpsURLConnection urlSecureConnection = null;
	    Log.log("DEBUG", "downloading picture " + sourceURL + " saving to " + picture.getAbsolutePath());
	    if(!picture.exists()) {		// picture not previously downloaded
		    try {
		    	if (sourceURL == null || sourceURL.length() == 0) {
		    		Log.log("DEBUG", "downloadPicture sourceURL is empty");
		    		ret = false;
		    	}
		    	else {
		    		// Any protocol other than HTTPS is cast to HttpURLConnection; for other
		    		// schemes the cast fails and the general catch returns false.
		    		URL url = new URL(sourceURL);
		    		// the stream is opened twice: once for the bounds, once for the sampled decode
		    		if (url.getProtocol().toUpperCase().equals("HTTPS")){
		    			urlSecureConnection = (HttpsURLConnection) url.openConnection();
		    			is = urlSecureConnection.getInputStream();
		    			urlSecureConnection = (HttpsURLConnection) url.openConnection();
		    			is2 = urlSecureConnection.getInputStream();
		    		} else {
		    			urlConnection = (HttpURLConnection) url.openConnection();
		    			is = urlConnection.getInputStream();
		    			urlConnection = (HttpURLConnection) url.openConnection();
		    			is2 = urlConnection.getInputStream();
		    		}
		    		// Arguments go width first, then height, the order
		    		// decodeSampledBitmapFromStream expects, though this method takes maxHeight
		    		// before maxWidth.
		    		Bitmap bitmap = decodeSampledBitmapFromStream(is, is2, maxWidth, maxHeight);
		    		if(bitmap != null) {
		    			os = new FileOutputStream(picture);
		    			// Always saved as JPEG at quality 75 whatever the source format. ret is
		    			// whatever compress reports.
		    			ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
		    			bitmap.recycle();
		    		}
		    	}
		    } catch (IOException e) {
		    	Log.log("ERROR", "MivilorUtilities.downloadPicture IOException " + getStackTrace(e));
		    	ret = false;
		    } catch (Exception e) {
		    	ret = false;
		        android.util.Log.i("####", "#### General Exception on function.");
		        Log.log("ERROR", "MivilorUtilities.downloadPicture Exception " + e.getClass().getName() + " : " + getStackTrace(e));
		    } finally {
		    	// Streams are closed before the connections are disconnected; close failures are
		    	// ignored so the cleanup steps after them still run.
		    	if(is != null) try { is.close(); } catch (IOException e) {};
		    	if(is2 != null) try { is2.close(); } catch (IOException e) {};
		    	if(os != null) try { os.close(); } catch (IOException e) {};
		    	if(urlSecureConnection != null)
		    		urlSecureConnection.disconnect();
		    	if(urlConnection != null)
		    		urlConnection.disconnect();
		    }
	    }
	    return ret;
    }
    
    
    /**
     * Returns the response body with every line ending in the platform line separator, so a final
     * separator is always added and CR/LF endings are normalized. Connect and read timeouts are 20
     * seconds each.
     */
    public static String httpGet(String sourceURL) {
    	InputStream is = null;
	    FileOutputStream os = null;
	    String ret = "";
	    HttpURLConnection urlConnection = null;
	    HttpsURLConnection urlSecureConnection = null;
	    Log.log("DEBUG", "httpGet " + sourceURL);
	    try {
		    	URL url = new URL(sourceURL);
	    		if (url.getProtocol().toUpperCase().equals("HTTPS")){
	    			urlSecureConnection = (HttpsURLConnection) url.openConnection();
	    	        urlSecureConnection.setConnectTimeout(20000);
	    	        urlSecureConnection.setReadTimeout(20000);
	    			is = urlSecureConnection.getInputStream();
	    		} else {
	    			urlConnection = (HttpURLConnection) url.openConnection();
	    			urlConnection.setConnectTimeout(20000);
	    			urlConnection.setReadTimeout(20000);
	    			is = urlConnection.getInputStream();
	    		}
	    		// No charset is given, so the body is decoded with the platform default charset.
	    		BufferedReader in = new BufferedReader(new InputStreamReader(is));
	            StringBuffer sb = new StringBuffer("");
	            String line;
	            String NL = System.getProperty("line.separator");
	            while ((line = in.readLine()) != null) {
	               sb.append(line + NL);
	             }
	            in.close();
		        ret = sb.toString();
			} catch (IOException e) {
				if(urlConnection != null) {
					int status = 0;
					try {
						// Status codes of 400 and above make getInputStream throw IOException, so
						// HTTP errors arrive here. The code is only logged; the caller gets the
						// error body, not the status.
						status = urlConnection.getResponseCode();
						Log.log("ERROR", "HTTP error " + status);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
			        is = urlConnection.getErrorStream();
				}
				if(urlSecureConnection != null) {
					int status = 0;
					try {
						status = urlSecureConnection.getResponseCode();
						Log.log("ERROR", "HTTPS error " + status);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
		            is = urlSecureConnection.getErrorStream();
				}
				// The error body is returned in the same way as a success body, so callers cannot
				// tell success from failure by the return value alone, except for the "Network
				// error!" prefix.
				if(is != null)  {
					BufferedReader in = new BufferedReader(new InputStreamReader(is));
		            StringBuffer sb = new StringBuffer("");
		            String line;
		            String NL = System.getProperty("line.separator");
		            try {
						while ((line = in.readLine()) != null) {
						   sb.append(line + NL);
						 }
						in.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
		            ret = sb.toString();
		    	}
		    	else
		    		ret = "Network error! " + e.getMessage();
		    	Log.log("ERROR", "FacebookHandler.getInputStream IOException " + e.getMessage());
			} catch (Exception e) {
				// Exceptions other than IOException, such as a failed cast for a non-HTTP scheme,
				// give an empty string.
				ret = "";
		        android.util.Log.i("####", "#### General Exception on function.");
		        Log.log("ERROR", "FacebookHandler.copyAndCompress Exception " + e.getClass().getName() + " : " + e.getMessage());
		    } finally {
		    	if(is != null) try { is.close(); } catch (IOException e) {};
		    	if(os != null) try { os.close(); } catch (IOException e) {};
		    	if(urlSecureConnection != null)
		    		urlSecureConnection.disconnect();
		    	if(urlConnection != null)
		    		urlConnection.disconnect();
		    }
	    return ret;
    }
    
    /**
     * Only the first occurrence of substringToLink is linked. Text missing the substring leaves
     * the TextView unchanged, and a null substring throws NullPointerException from contains.
     */
    public static void addHyperlinkToTextView(TextView txtViewGeneral, String entireString, 
    								String substringToLink, int hyperlinkColorID, ClickableSpan span){
		if(!entireString.contains(substringToLink)) {
			Log.log("DEBUG", "Error: addHyperlinkToTextView substring does not appear in the string. Nothing to hyperlink.");
			return;
		}
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(entireString);
		
		int startOfLink = entireString.indexOf(substringToLink);
		int endOfLink = startOfLink + substringToLink.length();
		// SPAN_INCLUSIVE_INCLUSIVE makes text later inserted at either edge of the link join the
		// span.
		strBuilder.setSpan(span, startOfLink, endOfLink, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	    
		
		// Resource ids are positive, so 0 or a negative value skips the color span and keeps the
		// span's own styling.
		if(hyperlinkColorID > 0)
		{
			ForegroundColorSpan  fcs = new ForegroundColorSpan(txtViewGeneral.getResources().getColor(hyperlinkColorID)); 
        	strBuilder.setSpan(fcs, startOfLink, endOfLink, Spanned.SPAN_INCLUSIVE_INCLUSIVE); 
		}
			

	    txtViewGeneral.setText(strBuilder);
		// Without LinkMovementMethod, taps never reach the ClickableSpan.
		txtViewGeneral.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * True only for SCREENLAYOUT_SIZE_SMALL; normal, large, xlarge and undefined layouts all
	 * return false.
	 */
	public static boolean isSmallDevice(Context _context){
		Configuration config = _context.getResources().getConfiguration();
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}
	
        /**
         * Prints a Base64 SHA-1 digest ("SHA" in MessageDigest) of each signing certificate of one
         * fixed package, which need not be this app, to standard output. Base64.DEFAULT ends each
         * hash with a newline. A missing package or algorithm is ignored silently. The annotation
         * covers the GET_SIGNATURES flag.
         */
        @SuppressWarnings("deprecation")
		public static void outputSSOHashToLog(Context myContext){
      try {
            PackageInfo info = myContext.getPackageManager().getPackageInfo(
                            "com.vringodev.client.facetones",
                            PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                    System.out.println("HASH: " + hash);
            }
} catch (PackageManager.NameNotFoundException e) {

} catch (NoSuchAlgorithmException e) {

}
    }
	
	/**
     * Calculate an appropriate sample size according to the bitmap
     * and the requested bitmap dimensions.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Image original dimensions
        final int originalHeight = options.outHeight;
        // A failed bounds decode leaves both dimensions at -1, which never exceed the request, so
        // the result is 1.
        final int originalWidth = options.outWidth;
        // Initial sample size
        int inSampleSize = 1;

        // The starting ratio comes from the shorter side: height for landscape images, width
        // otherwise. Example: 4000x3000 with a request of 800x600 gives round(3000/600) = 5;
        // 12,000,000 / 25 = 480,000 is within the 960,000 cap, so 5 is returned. BitmapFactory
        // rounds inSampleSize down to a power of two, so this decodes at 4.
        if (originalHeight > reqHeight || originalWidth > reqWidth) {

            if (originalWidth > originalHeight) {
                inSampleSize = Math.round((float) originalHeight / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) originalWidth / (float) reqWidth);
            }

            // This offers some additional logic in case the image has a
            // strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might
            // still
            // end up being too large to fit into the memory of the device.
            // To
            // handle this above calculations must be multiplied by two and
            // inSampleSize should be greater than the actual image size.

            final float totalPixels = originalWidth * originalHeight;

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Panorama example: 8000x1000 with a request of 800x600 starts at round(1000/600) = 2;
            // 8,000,000 / 4 = 2,000,000 exceeds 960,000, so it rises to 3, and 8,000,000 / 9 ≈
            // 888,889 fits.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }
	
    /**
     * Decode a bitmap from a stream, sampled down so that it has at most
     * double the pixels of the required area (width x height).
     * The first stream is only used to read the bounds, the second one is decoded.
     */
    public static Bitmap decodeSampledBitmapFromStream(InputStream res, InputStream res2, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads from the stream without producing a bitmap, and a network
        // stream cannot be rewound, so the actual decode needs a second stream over the same
        // content.
        BitmapFactory.decodeStream(res, null, options);

        //Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Returns null when the second stream cannot be decoded as an image.
        return BitmapFactory.decodeStream(res2, null, options);
    }
    
    /**
     * Decode a bitmap from a file, sampled down so that it has at most
     * double the pixels of the required area (width x height).
     * The required size is never larger than the image itself.
     */
    public static Bitmap decodeBitmapFromFileForThumbnail(File pictureFile, int imageWidth, int imageHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Both decodes open the file by path, so it must not change between them.
        BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);

        //Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 
        		options.outWidth > imageWidth ? imageWidth : options.outWidth,
        		options.outHeight > imageHeight ? imageHeight : options.outHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Example: a 500x400 image with a requested size of 1000x1000 is requested as 500x400,
        // neither side exceeds it, and it decodes at full size.
        return BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
    }
    
    /**
     * Decode a bitmap from a file, sampled down so that it has at most
     * double the pixels of the required area (width x height).
     * The required size is never larger than the image itself; a negative
     * required dimension means the image's own dimension.
     */
    public static Bitmap decodeSampledBitmapFromFile(File pictureFile, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);

        // Clamping means a larger request never scales up, and a failed bounds decode (-1) passes
        // through as -1.
        int width = options.outWidth > reqWidth ? reqWidth : options.outWidth;
        int height = options.outHeight > reqHeight ? reqHeight : options.outHeight;

        //Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 
        		width < 0 ? options.outWidth : width,
        		height < 0 ? options.outHeight : height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
    }
    
    public static boolean isAbleToDecodeBitmapBoundsFromFile(String file_name){
    	// First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file_name, options);

    	// BitmapFactory sets outHeight to -1 when the file cannot be read or decoded, so any
    	// non-negative height means the header was understood.
    	return options.outHeight >= 0;
    }
    
    public static void setApplicationVersionName(String _applicationVersionName) {
    	// Overwrites the process-wide value that getApplicationVersionName returns.
    	ApplicationVersionName = _applicationVersionName;
    }
    
    public static String getApplicationVersionName() {
    	return ApplicationVersionName;
    }
	
	public static boolean isAppInstalled(Context context, String packageName) {
	    PackageManager pm = context.getPackageManager();
	    boolean installed = false;
	    try {
	        // GET_ACTIVITIES fetches activity details that are thrown away; only whether the
	        // lookup throws NameNotFoundException matters.
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}
	
	/**
	 * Returns null when the time is now or in the future. From two minutes up the steps are: under
	 * 45 minutes gives minutes, under 90 minutes gives one hour, under 24 hours gives whole hours,
	 * then "yesterday", then a weekday name under six days, else a short date. Example: 5 h 40 min
	 * ago passes 5 to x_hours_ago.
	 */
	public static String timeMillis2RelativeString(long timeMillis, Context context) {
		long currentTimeMillis = System.currentTimeMillis();
		long diff = currentTimeMillis - timeMillis;
	    long midnightYesterday = yesterdayMidnight();
	    // Time elapsed since yesterday's local midnight is always between 24 and 48 hours, so
	    // "yesterday" only covers ages past 24 hours; a 23:00 time seen at 10:00 the next day
	    // reads as 11 hours ago.
	    long midnightYesterdayDiff = currentTimeMillis - midnightYesterday;
		
		String ret;
		if(diff <= 0) ret = null;
		else if(diff < - 9 * ONE_SECOND) {
			if(toSeconds(diff) == 1) ret = context.getString(R.string.one_second_ago);
			else ret = context.getString(R.string.x_seconds_ago, Long.valueOf(toSeconds(diff)));
		}
		else {
			if(diff < 2 * ONE_MINUTE) ret = context.getString(R.string.one_minute_ago);
			else if(diff < ONE_HOUR * 3 / 4) ret = context.getString(R.string.x_minutes_ago, Long.valueOf(toMinutes(diff)));
			else if(diff < ONE_HOUR * 3 / 2) ret = context.getString(R.string.one_hour_ago);
			else if(diff < ONE_DAY) ret = context.getString(R.string.x_hours_ago, Long.valueOf(toHours(diff)));
			else if(diff < midnightYesterdayDiff) ret = context.getString(R.string.yesterday);
			else if(diff < 6 * ONE_DAY) {	// this week
				// Uses the default locale, so the weekday name follows the device language.
				SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
				Date d = new Date(timeMillis);
				String dayOfTheWeek = sdf.format(d);
				ret = dayOfTheWeek;
			}
			else ret = getDateString(timeMillis);	// Jan 18, etc
		}
		
		return ret;
	}
	
	/**
	 * Sets the current local time to 00:00:00.000 today, then subtracts 24 hours.
	 */
	public static long yesterdayMidnight() {
	    Calendar calStart = new GregorianCalendar();
	    calStart.setTime(new Date());
	    calStart.set(Calendar.HOUR_OF_DAY, 0);
	    calStart.set(Calendar.MINUTE, 0);
	    calStart.set(Calendar.SECOND, 0);
	    calStart.set(Calendar.MILLISECOND, 0);
	    Date midnightToday = calStart.getTime();  
	    return midnightToday.getTime() - ONE_DAY;  
	}
	
	private static String getDateString(long timeMillis) {
		// Formats with the default locale, giving the short month name and day without the year.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
		Date d = new Date(timeMillis);
		return sdf.format(d);
	}
	/**
	 * Each conversion chains from the previous one with integer division, truncating at every
	 * step: toMinutes(119999) is 119 / 60 = 1.
	 */
	private static long toSeconds(long date){
	    return date/1000;
	}

	private static long toMinutes(long date){
	    return toSeconds(date)/60;
	}

	private static long toHours(long date){
	    return toMinutes(date)/60;
	}

	private static long toDays(long date){
	    return toHours(date)/24;
	}

	/**
	 * Treats a month as 30 days.
	 */
	private static long toMonths(long date){
	    return toDays(date)/30;
	}

	private static long toYears(long date){
	    return toMonths(date)/365;
	}
	
	private static final long ONE_SECOND = 60000L;
    /**
     * Millisecond spans: 60,000 per minute, 3,600,000 per hour, 86,400,000 per day and 604,800,000
     * per week.
     */
    private static final long ONE_MINUTE = 60000L;
    private static final long ONE_HOUR =  3600000L;
    private static final long ONE_DAY = 86400000L;
    private static final long ONE_WEEK = 604800000L;
	
	/**
	 * Returns true when className appears as a substring anywhere in the printed trace, including
	 * exception messages and "Caused by" sections; "Util" therefore matches a frame in
	 * MivilorUtilities. Only if that search fails are the top-level frames compared for exact
	 * class-name equality.
	 */
	public static boolean stackTraceContainsClass(Throwable t, String className) {
		boolean ret = true;
		String stackTrace = getStackTrace(t);
		if(stackTrace.indexOf(className) == -1) {
			StackTraceElement[] elements = t.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				String clName = elements[i].getClassName();
				if(clName.compareTo(className) == 0) return true;
			}
			ret = false;
		}
		return ret;
	}
}
