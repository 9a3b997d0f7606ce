/*
 * Mutes the ring stream in favour of the music stream and later puts the ringer back.
 * silenceRinger saves the ringer volume, the music volume and the audio routing once, mutes the
 * ring stream, scales the music stream to the old ringer level, sets ringtone mode and starts this
 * service. restoreRinger writes back whatever differs from the saved values and then clears them.
 * The saved values are static fields shared by both calls, with -1 meaning nothing is saved. While
 * the service runs, it keeps a ScreenReceiver registered for screen on/off and headset-plug
 * broadcasts.
 */
package com.obsaria.client.callHandler;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import com.mivilor.shared.Log;

public class ResidentService extends Service {
    /**
     * Stream that takes the ringer's place; its volume is scaled from the ring stream's volume.
     */
    static final int OUR_STREAM = AudioManager.STREAM_MUSIC;

	/**
	 * -1 means no volume is saved. silenceRinger captures values only while the ringer value is
	 * -1, and restoreRinger sets both back to -1.
	 */
	static private int previousStreamVolume = -1;
	static private int previousRingerVolume = -1;
	
    /**
     * Routing and microphone state captured by silenceRinger. restoreRinger writes back only those
     * that have changed, then resets them to false.
     */
    static private boolean route_bluetootha2dp = false;
    static private boolean route_bluetoothsco = false;
    static private boolean route_speaker = false;
    static private boolean is_microphone_mute = false;
	
	private static final int OUR_MODE = AudioManager.MODE_RINGTONE;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, only started.
		return null;
	}
	
    private BroadcastReceiver mReceiver = null;
	private static String vibrateSetting(int set) {
        return set == AudioManager.VIBRATE_SETTING_ON ? "on" :
            set == AudioManager.VIBRATE_SETTING_OFF ? "off" :
    		set == AudioManager.VIBRATE_SETTING_ONLY_SILENT ? "only silent" :
        "unknown";
    }

	/**
	 * Because it sets previousRingerVolume, a later silenceRinger skips its own capture and
	 * scaling and keeps the values saved here.
	 */
	static void saveVolumes(Context context) {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = am.getStreamVolume(OUR_STREAM);
        // Only save the volumes when the stream volume is non-zero.
        if (streamVolume > 0) {
        	previousStreamVolume = streamVolume;
            previousRingerVolume = am.getStreamVolume(AudioManager.STREAM_RING);
        }
	}
	
	public static void silenceRinger(Context context) {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);	        
        
        // Only the first call before a restore captures values and changes volumes; repeated calls
        // leave the first saved values in place.
        if (previousRingerVolume == -1)
		{
	        previousStreamVolume = am.getStreamVolume(OUR_STREAM);
	        previousRingerVolume = am.getStreamVolume(AudioManager.STREAM_RING);
	        
	        if ( previousRingerVolume != 0 ) 
	        	am.setStreamVolume(AudioManager.STREAM_RING,0,0);
	        
	        // Set stream volume to a corresponding proportional value.
	        	int iOurScaleMax = am.getStreamMaxVolume(OUR_STREAM);
	        	int iSystemScaleMax = am.getStreamMaxVolume(AudioManager.STREAM_RING);
	        	// Integer scaling between the two volume ranges: ringer 5 of 7 with a music
	        	// maximum of 15 gives 5*15/7 = 10.
	        	am.setStreamVolume(OUR_STREAM, 
	        			(previousRingerVolume * iOurScaleMax) / iSystemScaleMax, 
	        			0);
	        
	        route_bluetootha2dp = am.isBluetoothA2dpOn();
	        route_bluetoothsco = am.isBluetoothScoOn();
	        route_speaker = am.isSpeakerphoneOn();
	        is_microphone_mute = am.isMicrophoneMute();
		}
	
        // The mode is set and the service started on every call, even when the capture block was
        // skipped.
        am.setMode(OUR_MODE);
        context.startService(new Intent(context, ResidentService.class));
	}

    public static synchronized void restoreRinger(Context context) {
        Log.log("INFO", "#### restoreRinger to stream " + previousStreamVolume 
        		+ " ringer " + previousRingerVolume);

        	// Nothing is restored when both volumes are -1, so a restore without a prior silence
        	// only logs.
        	if (previousStreamVolume != -1 || previousRingerVolume != -1)
        	{
	        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if (route_bluetootha2dp != am.isBluetoothA2dpOn()) 
				am.setBluetoothA2dpOn(route_bluetootha2dp);
			if (route_bluetoothsco != am.isBluetoothScoOn()) 
				am.setBluetoothScoOn(route_bluetoothsco);
			if (route_speaker != am.isSpeakerphoneOn())
				am.setSpeakerphoneOn(route_speaker);
			if (is_microphone_mute != am.isMicrophoneMute())
				am.setMicrophoneMute(is_microphone_mute);

            // Each volume is set only when it differs from the saved value, and with flags 0, so
            // no volume UI is shown.
            if (am.getStreamVolume(AudioManager.STREAM_RING) != previousRingerVolume)
            	am.setStreamVolume(AudioManager.STREAM_RING, previousRingerVolume, 0);
            
        	if (am.getStreamVolume(OUR_STREAM) != previousStreamVolume) 
        		am.setStreamVolume(OUR_STREAM, previousStreamVolume, 0);
			
	        Library_callHandler.info("Standard ringer volume restored: " 
	        		+ previousRingerVolume + ".");
	
		        int vibrateTypes[] = { 
		        		AudioManager.VIBRATE_TYPE_RINGER
		        		};
		        for (int i = vibrateTypes.length - 1; i > -1; i--) {
			        Log.log("INFO", "After restoring ringer, vibration is set to " + vibrateSetting(am.getVibrateSetting(i)));
		        }
		    // Clearing the saved values lets the next silenceRinger capture fresh ones.
		    previousRingerVolume = -1;
	        previousStreamVolume = -1;
	        is_microphone_mute = false;
	        route_speaker = false;
	        route_bluetoothsco = false;
	        route_bluetootha2dp = false;
        	}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.log("INFO", "#### RESIDENT SERVICE ON CREATE");
    	
        // PhoneStateReceiver reads ScreenReceiver.isScreenOn when it decides on the SMS animation.
        // The receiver registered here lives until onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
		unregisterReceiver(mReceiver);
    }
    
    /**
     * True only when the saved ringer volume was 0; false both for a non-zero saved value and when
     * nothing is saved.
     */
    static boolean wasInitiallySilenced() {
    	return previousRingerVolume == 0;
    }

    /**
     * Returns -1 when nothing is saved.
     */
    static int getPreviousRingerVolume(){
    	return previousRingerVolume;
    }
}
