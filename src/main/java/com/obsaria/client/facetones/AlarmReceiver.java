/*
 * Schedules two repeating inexact alarms that broadcast back to this receiver, and turns each
 * broadcast into a sync service start. setUpDailySync registers request code 123 with daily set to
 * true; setUpRegularSync registers request code 354 with daily set to false and an interval taken
 * from the urgent or normal timeout in Settings. When a daily alarm fires, onReceive starts a
 * daily sync unless weeklySyncSoon reports the regular sync due within two hours, in which case it
 * starts an auto sync instead. Both paths start the service in the Facebook refresh state.
 */
package com.obsaria.client.facetones;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.mivilor.shared.Configurator;
import com.obsaria.client.facetones.model.Settings;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean daily = false;
		
		// A missing extra counts as not daily, so the regular alarm and any broadcast without the
		// extra lead to MODE_SYNC_AUTO.
		if ( intent.hasExtra("daily") && intent.getBooleanExtra("daily", false) == true ) {
			daily = true;
		}
		
		boolean weeklySyncSoon = weeklySyncSoon(context);
		
		Log.i("AlarmReceiver", "AlarmReceiver.onReceive daily=" + daily + " weeklySyncSoon=" + weeklySyncSoon);
		
		// Example: a daily alarm firing while the regular sync is 90 minutes away takes the else
		// branch and starts an auto sync, not a daily one.
		if ( daily && weeklySyncSoon == false ) {
			if ( context != null ) {
				FacetonesSyncService.start(context, FacetonesSyncService.MODE_SYNC_DAILY, FacetonesSyncService.STATE_FB_REFRESH);
			}
		} else {
			if ( context != null ) {
				FacetonesSyncService.start(context, FacetonesSyncService.MODE_SYNC_AUTO, FacetonesSyncService.STATE_FB_REFRESH);
			}
		}		
	}
	
	/**
	 * An overdue sync fires minSyncDelay from now. Otherwise it waits out the rest of the
	 * interval, e.g. last sync 5h ago with a 6h interval fires 1h from now.
	 */
	public static void setUpRegularSync(Context context, int minSyncDelay, boolean reset) {
		AlarmManager am = ( AlarmManager ) context.getSystemService(Context.ALARM_SERVICE);		
		
		if ( reset == true ) {
			// PendingIntent matching ignores extras, so this bare intent with request code 354
			// matches the regular alarm registered below.
			am.cancel(PendingIntent.getBroadcast(context, 354, new Intent(context, AlarmReceiver.class), 0));
		}	
		
		final Settings.SyncFrequency frequency = Settings.getSyncFrequency(context);
		final long lastSyncTime = Settings.getLastSyncTimeWeekly(context);
		final long[] timeouts = Settings.getSyncTimeouts(context);
		
		// weeklySyncSoon repeats this same choice, so both must keep using the same timeout index.
		final long checkInterval = (frequency.equals(Settings.SyncFrequency.URGENT))	? timeouts[Settings.INDEX_URGENT_TIMEOUT] : timeouts[Settings.INDEX_NORMAL_TIMEOUT];	
		
		final long triggerTime;		
		if ( lastSyncTime + checkInterval < System.currentTimeMillis()) {
			 triggerTime = SystemClock.elapsedRealtime() + minSyncDelay;
		} else {
			 // Converts the wall-clock due time to the elapsed-realtime base that ELAPSED_REALTIME
			 // alarms need, by adding the remaining wall-clock milliseconds to the current elapsed
			 // time.
			 triggerTime = lastSyncTime + checkInterval - System.currentTimeMillis() + SystemClock.elapsedRealtime();
		}
		
		Intent noti = new Intent(context, AlarmReceiver.class);
		noti.putExtra("daily", false);
		// The first trigger follows the time computed above, and later repeats follow
		// checkInterval.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				triggerTime,
				checkInterval,				
				PendingIntent.getBroadcast(context, 354, noti, PendingIntent.FLAG_UPDATE_CURRENT));		
	}

	public static void setUpDailySync(Context context) {		
		long triggerTime;
		long timeout = Configurator.getDailySyncTimeout();
				
		// A zero timeout from Configurator is treated as unset and falls back to 12 hours.
		if ( timeout == 0 ) {
			timeout = DateUtils.HOUR_IN_MILLIS * 12;
		} 
		
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);	
		
		final long lastSyncTime = Settings.getLastSyncTimeDaily(context);		
		
		if ( lastSyncTime + timeout < System.currentTimeMillis() ) {
			// Elapsed time 0 is already in the past, so an overdue daily sync fires as soon as the
			// alarm is delivered; unlike the regular sync, there is no minimum delay.
			triggerTime = 0;
		} else {
			triggerTime = lastSyncTime + timeout - System.currentTimeMillis() + SystemClock.elapsedRealtime();
		}
		
		// Request code 123 keeps this alarm separate from the regular one, and FLAG_UPDATE_CURRENT
		// replaces the extras of an existing daily alarm.
		final Intent noti = new Intent(context, AlarmReceiver.class).putExtra("daily", true);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, triggerTime, timeout, PendingIntent.getBroadcast(context, 123, noti, PendingIntent.FLAG_UPDATE_CURRENT));				
	}		
	
	public static boolean weeklySyncSoon(Context context) {
		final long lastSyncTime = Settings.getLastSyncTimeWeekly(context);	
		final Settings.SyncFrequency frequency = Settings.getSyncFrequency(context);
		final long[] timeouts = Settings.getSyncTimeouts(context);
		final long checkInterval = (frequency.equals(Settings.SyncFrequency.URGENT))	? timeouts[Settings.INDEX_URGENT_TIMEOUT] : timeouts[Settings.INDEX_NORMAL_TIMEOUT];	
				
		// Milliseconds until the regular sync is due; the value is negative when the sync is
		// overdue, and that also counts as soon.
		final long nextSyncTime = ( ( lastSyncTime + checkInterval) - System.currentTimeMillis()  );		
		
		// Example: a 6h interval with the last sync 5h ago leaves 1h, which is under 2h, so this
		// returns true.
		if ( nextSyncTime < DateUtils.HOUR_IN_MILLIS * 2 ) {			
			return true;
		}
		
		return false;
	}
}
