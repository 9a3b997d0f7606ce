/*
 * Uncaught-exception handler that logs the throwable and its stack trace, and flags crashes whose
 * trace passes through PhoneStateReceiver. It then records a hard crash-report event and ends the
 * process.
 */
package com.obsaria.client.callHandler;

import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;

public class CallHandlerExceptionHandler implements Thread.UncaughtExceptionHandler {

	
	public void uncaughtException(Thread thread, Throwable e) {
		Log.log("REPORT", "CallHandlerExceptionHandler caught exception="+e.toString()+" "+e.getMessage());		
		String stackTrace = MivilorUtilities.getStackTrace(e);			
		Log.log("DEBUG", stackTrace);
		e.printStackTrace();
		
		if (MivilorUtilities.stackTraceContainsClass(e, "PhoneStateReceiver"))
		{
			Log.log("REPORT", "Crash from call handler");
		}
		String note = "\n Fatal Crash -- CallHandlerExceptionHandler";
		FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.CrashReport, FacetonesAnalytics.Action.Hard, note);
		// Kills its own process; System.exit with code 10 follows in case the process keeps
		// running.
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
		System.exit(10);
	}
}
