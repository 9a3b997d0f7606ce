/*
 * Writes timestamped lines to a log file on external storage and keeps a short in-memory trail of
 * REPORT messages for diagnostic reports. File output stays off until startLogging finds the
 * enable marker and sets the shared current file. Until then write returns at once, but log still
 * records REPORT lines in the trail. setLogDir must run before startLogging, because the log file
 * path is built from logDir. getLogStack combines device details with the trail and cuts the
 * result to 4000 characters.
 */
package com.mivilor.shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class Log
{
	public static final String LEVEL_REPORT = "REPORT";
	public static final	String LEVEL_DEBUG = "DEBUG";
	public static final	String LEVEL_INFO = "INFO";
	public static final	String LEVEL_ERROR = "ERROR";
	public static final	String LEVEL_FATAL = "FATAL";
	
	private static final String TAG = "Facetones";
	
	/**
	 * Prefix used to pick the first stack frame that belongs to the app as the caller label;
	 * frames of this class and of framework code are skipped.
	 */
	private static final String thisPackageName = "com.obsaria.client.facetones";
	private static final String thisClassName = Log.class.getName();
	
	/**
	 * SimpleDateFormat keeps internal state, so this shared formatter is used only inside the
	 * synchronized write.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
	private final static Pattern newLines = Pattern.compile("\n");
	
	
	/**
	 * 
	 * @return true, if logging is configured, false otherwise
	 */
	public static boolean canLog()
	{
		return current != null;
	}
	
	
    /**
     * synchronized keeps lines from concurrent callers whole and in order in the file. The file is
     * opened in append mode for each call and closed afterwards, so no handle stays open between
     * calls; write errors are ignored.
     */
    public static synchronized void write(String level, String s)
    {
    	if (!canLog())
    		return;
    	// also show the message in logcat
    	
    	android.util.Log.i(TAG, s);
    	Thread t = Thread.currentThread();
    	StackTraceElement[] stackTrace;
    	String callingClass = null;
    	String callingMethod = null;
    	stackTrace = t.getStackTrace();
    	
    	// Walks frames from the innermost; if no frame is in the app package, the label reads
    	// null.null.
    	for (StackTraceElement el : stackTrace)
    	{
    		String className = el.getClassName();
    		if (className.equals(thisClassName))
    		{
    			continue;
    		}
    		if (!className.startsWith(thisPackageName))
    		{
    			continue;
    		}
    		// Ok, finally found the real calling class
    		callingClass = className.substring(className.lastIndexOf('.') + 1);
    		callingMethod = el.getMethodName();
    		break;
    	}
    	
		String d = "";
        try
        {
        	d = dateFormat.format(new Date());
        }
        catch (Exception ex)
        {
        	
        }
        
        OutputStreamWriter w = null;
        try
        {
        	w = new OutputStreamWriter(new FileOutputStream(current, true));
        	// Each line of a multi-line message, such as a stack trace, gets its own prefix, so
        	// every line in the file carries its own date, level, thread and caller.
        	String[] lines = newLines.split(s);
        	for (String ln : lines)
        	{
       			w.write(d + " [" + level + "] {Thread[" + t.getName() + "]}: " + callingClass + "." + callingMethod + ": " +  ln + "\n");
        	}
        }
        catch(IOException ex)
        {
            /* ignore */ 	
        }
        finally
        {
        	if (w != null)
        	{
        		try {w.close();} catch (IOException ex) {}
        	}
        }
    }
	 
	private static File getLogDir()
	{
		return new File(Environment.getExternalStorageDirectory(), logDir + "/logs");
	}


	private static File getLogConfigDir()
	{
		return new File(Environment.getExternalStorageDirectory(), "mivilor/logs");
	}
	
	/**
	 * 
	 * Enables the regular log activities
	 * @return true is logging is enabled, false otherwise
	 */
	public synchronized static boolean startLogging()
	{
		// File logging turns on only if an "enable" file exists under mivilor/logs on external
		// storage. Once current is set, the check is not repeated.
		if (!canLog())
		{
			// double check if log is enabled
			File cfgDir = getLogConfigDir();
			File enable = new File(cfgDir, "enable");
			
			if (!enable.exists())
			{
				// log is not enabled
				current = null;
				return false;
			}
			
			final File dir = getLogDir();
			if (!dir.exists())
			{
				dir.mkdirs();
			}
			current = new File(getLogDir(), "FacetonesLog.txt");
			
			// The trail shrinks from 20 to 5 entries once file logging is active.
			logLinesBufferSize = 5;
		}
		return true;
	}
	
	/**
	 * Starts a new log file, keeping the previous one as a backup
	 */
	public synchronized static void startNew(Context context, String strInitialMessage)
	{
		if (startLogging())
		{
			if (current.exists())
			{
				{
					// Keeps one earlier log as a backup; the next write creates a fresh file,
					// because opening a missing file for append creates it.
					current.renameTo(new File(getLogDir(), "FacetonesLogBack.txt"));
				}
			}
			
			
			// Records the connection type and whether it is usable; with no active network it
			// records none.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			
			String networkInfo;
			boolean networkAvailable;
			if (info == null)
			{
				networkInfo = "none";
				networkAvailable = false;
			}
			else
			{
				networkInfo = info.getTypeName();
				networkAvailable = info.isAvailable();
			}
			
			
			Log.log(Log.LEVEL_INFO, strInitialMessage);
			Log.log(LEVEL_INFO, "Active network: " + networkInfo + (networkAvailable ? "" : " (unavailable)"));
		}
	}
	
    public static void log(String level, String s)
    {
    	// REPORT messages go into the trail even when file logging is off; the trail gets s as
    	// passed, while the file gets the text null for a null message.
    	if (level.compareTo(LEVEL_REPORT) == 0)
    	{
    		Log.pushLine(s);
    	}
    	if (s == null)
    	{
    		write(level, "null");
    	}
    	else
    	{
    		write(level, s);
    	}
    }
    
    public static void log(String level, Throwable t)
    {
        StringWriter sw = new StringWriter();
        // printStackTrace includes the cause chain; write then splits the text into prefixed
        // lines.
        t.printStackTrace(new PrintWriter(sw));
        write(level, sw.getBuffer().toString());
    }

    
    
    // configuration related
    private static String logDir;
    

	public static void setLogDir(String logDir)
	{
		Log.logDir = logDir;
	}
	
    // last report lines
    private static ArrayList<String> logLinesStack = new ArrayList<String>();
    private static int logLinesBufferSize = 20;
    
	public static void pushLine(String line)
	{
		if (logLinesStack == null)
		{
			logLinesStack = new ArrayList<String>();
		}

		synchronized (logLinesStack)
		{
			if (logLinesStack == null)
			{
				logLinesStack = new ArrayList<String>();
			}
			// Drops the oldest entry first: with size 5 and limit 5, one is removed and one is
			// added. Only one is removed per push, so a list already longer than a lowered limit
			// keeps its length.
			if (logLinesStack.size() >= logLinesBufferSize)
			{
				logLinesStack.remove(0);
			}
			logLinesStack.add(line);			
		}
	}
	
	public static String getLogStack()
	{
		// Locks on the list itself, which exists from the start.
		synchronized (logLinesStack)
		{
			String ret = "Device info:\n";
			ret += Log.getDeviceInfoSmallString() + "-------\n";
			ret += "Log:\n";
			
			ArrayList<String> log = logLinesStack;
			if (logLinesStack != null)
			{
				for (String line : log)
				{
					ret += line + "\n";
				}				
			}
			
			// The cut keeps the start, so when the text is too long the newest trail lines, which
			// come last, are lost first.
			if (ret.length() > 4000)
			{
				ret = ret.substring(0, 4000);
			}
			return ret;
		}
	}	
	
	private static File current;

	public static String getDeviceInfo()
	{
		// Reads every public field of Build and Build.VERSION by reflection and adds one name:
		// value line for each.
		Class<?> devices[] = {Build.class, Build.VERSION.class};
		StringBuilder sb = new StringBuilder();
		for (Class<?> dev : devices)
		{
			Field[] fields = dev.getFields();
			for (Field f : fields)
			{
				try
				{
					sb.append(f.getName() + ": " + f.get(null).toString() + "\n");
				}
				catch (IllegalArgumentException e)
				{
				}
				catch (IllegalAccessException e)
				{
				}
			}
		}
		return sb.toString();
	}
	
	public static String getDeviceInfoSmallString()
	{
		// Values are lowercased; the build number is the app's version name.
		String manufacturer = "MANUFACTURER: " + Build.MANUFACTURER.toLowerCase() +"\n";
		String model = "MODEL: " + Build.MODEL.toLowerCase() + "\n";
		String release = "RELEASE: " + Build.VERSION.RELEASE.toLowerCase() + "\n";
		String buildNumber = "BUILD_NUMBER: " + MivilorUtilities.getApplicationVersionName() + "\n";
		return manufacturer + model + release + buildNumber;
	}

	public static void softCrash()
	{
		String info = "\n Soft Crash -- ";
		
		String log = info + getLogStack();
	}
	
}
