/*
 * Full-screen incoming-call ringer that plays a video clip. If shouldShowRinger allows it,
 * onCreate sets up the layout through setUpDeviceSpecificContent, which subclasses override. It
 * then fills in the caller's name and calls handleDisplay(false), which takes the clip from the
 * intent's ClipData and starts it. If there is no clip file, the activity finishes. The volume and
 * mute keys silence the music stream, and the back key is swallowed. While isFinished is false,
 * onPause brings the activity back to the front. onDestroy runs CleanupForFinish, which releases
 * the receivers and the video, may show the native call screen and restores the normal ringer a
 * second later.
 */
package com.obsaria.client.callHandler;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.mivilor.shared.Configurator;

import java.io.File;
import java.io.Serializable;

public class VideoRingerActivity extends RingerActivity {

    private static String TAG = "VmcRingerActivity";

    @Override
    public boolean handleDisplay(boolean handleAnimationOnly) {
        boolean ret = false ;

        // Without a ClipData extra, video stays null and id stays "-1", so nothing plays.
        Library_callHandler.ClipData data = getIntent().getParcelableExtra("ClipData");
        File video = null;
        String id = "-1";

        if (data != null) {
            Log.d(TAG, "#### VmcRingerActivity handleDisplay videoData not null");
            video = data.getVideo();
            id = data.getClipId();
        }
        else {
            Log.d(TAG, "#### VmcRingerActivity handleDisplay videoData is null");
        }

        // A video view is prepared only when handleAnimationOnly is false and the clip file exists
        // on disk; otherwise the result is false.
        if (!handleAnimationOnly && video != null && video.exists()) {
            Log.d("OutGoingNum", "#### VmcRingerActivity Prepare VIDEO view");

            prepareVideoView(video, id);
          ret = true;
        }
      
        return ret;
    }
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance =  this;
        // isFinished is read by onPause and by the completion listener, so it is reset before
        // setup.
        isFinished  =   false;

        try
        {
          boolean shouldDisplayRinger = shouldShowRinger();
          com.mivilor.shared.Log.log("INFO", "####  VmcRingerActivity onCreate shouldDisplayRinger="+shouldDisplayRinger);
          if (shouldDisplayRinger)
          {

            setUpDeviceSpecificContent();

            // Caller data is read after setUpDeviceSpecificContent because prepareCallerData looks
            // up the name view in the layout set there.
            number  =   getIntent().getStringExtra("incoming_number");
            Serializable caller = getIntent().getSerializableExtra("Caller");

            prepareCallerData(caller, number);

            // When the configurator asks for it, a toast is shown and a soft crash is logged on
            // purpose.
            if( Configurator.forceSoftCrash()){
              com.mivilor.shared.Log.log("REPORT", TAG+" -- " + getClass().getName()+"Force Soft Crash Preview--" );
              CharSequence text = "Forced Soft Crash Generated";
              int duration = Toast.LENGTH_LONG;
              Toast.makeText(this, text, duration).show();
              com.mivilor.shared.Log.softCrash();
            }


            // A false result means there is no playable clip, so the ringer closes rather than
            // showing an empty video view.
            if (!handleDisplay(false)) {
                Log.d(TAG, "#### VmcRingerActivity onCreate Could not find ringer video to play.");
                finish();

            } else {
                Log.i(TAG, "#### VmcRingerActivity calling prepareCallerData ");

            }

          } else if (!shouldDisplayRinger)
          {
            com.mivilor.shared.Log.log("INFO", "VmcRingerActivity finish shouldDisplayRinger = "+shouldDisplayRinger);
            finish();
          }

        }
        catch (Exception e)
        {
          // Any exception during setup hands the device back to its normal ringer through
          // ResidentService.
          RestoreRinger();
        }

    }

    public void RestoreRinger() {
        ResidentService.restoreRinger(this);
    }

    @Override
    public void prepareCallerData(Object caller, String number) {

        TextView nameArea   =   (TextView)findViewById( R.id.name );

        String displayName    =   null;

        Log.i(TAG, "#### VmcRingerActivity prepareCallerData ");

        if (caller != null)
            displayName     =   Library_callHandler.getDisplayName(caller, this);

        // For example, the name "Anna" shows as "Anna...". An empty or null name falls back to the
        // number, or to the unknown string when the number is null too.
        if ( displayName != null && displayName.length() > 0 )
            nameArea.setText(  displayName +"..." );
        else
            nameArea.setText( number==null?getString(R.string.unknown):number );

        Log.i(TAG, "#### VmcRingerActivity prepareCallerData displayName="+displayName);
    }


    protected void prepareVideoView (final File video, String id) {
        final VideoView vv =   (VideoView)findViewById( R.id.video );
        
        // In vibrate mode, turn ringer vibration off so only the clip plays.
        AudioManager audioManager =   (AudioManager)getSystemService( Context.AUDIO_SERVICE );
        if (audioManager.getRingerMode () ==  AudioManager.RINGER_MODE_VIBRATE)
        {
          // This turns ringer vibration off, sets the audio mode to normal and writes 0 to the
          // system setting named RINGER_MODE_VIBRATE.
          audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,AudioManager.VIBRATE_SETTING_OFF);
          audioManager.setMode(AudioManager.MODE_NORMAL);
          Settings.System.putInt(getContentResolver(), "RINGER_MODE_VIBRATE", 0);
        }

        // Playback errors go to a handler from Library_callHandler that is given the clip file.
        vv.setOnErrorListener(Library_callHandler.getErrorHandler(video));

        vv.setVideoPath( video.getAbsolutePath() );
        vv.setVisibility(View.VISIBLE);
        vv.setVerticalScrollBarEnabled(false);

        // Playback waits until the media is prepared; starting it earlier would fail.
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {

            @Override
            public void onPrepared(MediaPlayer mp)
            {
                startVideo(vv,mp);
              AudioManager audioManager   =   (AudioManager)VideoRingerActivity.this.getSystemService( Context.AUDIO_SERVICE );
              if ((audioManager.isWiredHeadsetOn()) || (audioManager.isBluetoothScoOn()))
              {

                // Volume 0 on both channels mutes the clip while a headset is connected, but the
                // video keeps playing.
                mp.setVolume(0.0f, 0.0f);

              }
              vv.start();

            }
        });

        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            
            @Override
            public void onCompletion(MediaPlayer mp) {

                // The clip loops while the native call screen should be shown and the ringer isn't
                // finished.
                if (shouldShowNativeCallScreen() && !isFinished) {
                    vv.start();
                }
            }
      });

        // Records that this clip id played as a ringtone.
        Library_callHandler.track_info("CLIP_RINGTONE",  id);
    }

    public void startVideo(VideoView vv,MediaPlayer mp)
    {
      AudioManager audioManager   =   (AudioManager)getSystemService( Context.AUDIO_SERVICE );
      if ((audioManager.isWiredHeadsetOn()) || (audioManager.isBluetoothScoOn()))
      {

        mp.setVolume(0.0f, 0.0f);

      }
      vv.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // The base result is ignored. Back is consumed, so the user can't dismiss the ringer that
      // way.
      super.onKeyDown(keyCode,event);
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_MUTE)
        {
            AudioManager audio = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
            // Volume and mute keys set STREAM_MUSIC to 0, and flags 0 shows no volume UI.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

            Library_callHandler.info("Mivilor ringer silenced by user.");

            return true;
        }

        return false;
    }

    @Override
    public void takeKeyEvents(boolean get) {
        super.takeKeyEvents(get);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
      super.onKeyUp(keyCode,event);
        // Muting happens on both key down and key up, so each press is handled on both edges.
        if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
             keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
             keyCode == KeyEvent.KEYCODE_MUTE ) {
            final AudioManager audio = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

            Library_callHandler.info("Mivilor ringer silenced by user.");

            return true;
        }

        return false;
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
          CleanupForFinish();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.mivilor.shared.Log.log("INFO", "VmcRingerActivity -- onResume");
        // keyguardLock is set by setKeyguardLock during setup and stays null when the ringer was
        // skipped.
        if (keyguardLock != null)
        {
          keyguardLock.disableKeyguard();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        com.mivilor.shared.Log.log("INFO", "VmcRingerActivity --  onPause");
        if (!isFinished)
        {
          // REORDER_TO_FRONT brings the existing activity back on top rather than stacking a new
          // one, which keeps the ringer in front until it is finished.
          Intent  out =   new Intent(this, getClass());
          out.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
          startActivity( out );
        }
        else
        {

            Library_callHandler.info("VmcRingerActivity -- onPause -- Mivilor ringer finished or hidden.");
            if (keyguardLock != null)
            {
              // Once the ringer has finished, the keyguard is turned back on and ResidentService
              // is started again.
              keyguardLock.reenableKeyguard();
            }
            startService(new Intent(this, ResidentService.class));
        }
      
    }

    @Override
    public void CleanupForFinish()
    {
        if (broadcastsHandler != null) {
            try
            {
                // unregisterReceiver throws if the receiver was never registered; that error is
                // ignored so cleanup can go on.
                unregisterReceiver(broadcastsHandler);
            }catch (Exception exception)
            {}
        }

        if (broadcastsHandlerOnClose != null) {
            try
            {
                unregisterReceiver(broadcastsHandlerOnClose);
            }catch (Exception exception)
            {}
        }
        setVisible(false);


        // This is null when no layout was set, for example when shouldShowRinger returned false.
        final VideoView vv    =   (VideoView)findViewById( R.id.video );
       
        if (vv != null)
        {
            try {
                // Each release step is in its own try block, so a failure in stopPlayback doesn't
                // skip hiding and disabling the view.
                vv.stopPlayback();
            } catch (Exception exception) {}
            try
            {


                vv.clearFocus();
                vv.dispatchWindowFocusChanged(true);
                vv.setVisibility( View.GONE );
                vv.dispatchWindowVisibilityChanged(View.GONE);
                vv.setEnabled(false);

            }
            catch (Exception exception) {}
        }

        // Whatever view still holds focus is also hidden and disabled so it can't take input after
        // cleanup.
        View      currFocus   =   getCurrentFocus();

        if (currFocus != null)
        {
            currFocus.clearFocus();
            currFocus.setEnabled(false);
            currFocus.dispatchWindowVisibilityChanged(View.GONE);
            currFocus.setVisibility( View.GONE );

        }

        if (shouldShowNativeCallScreen()) {
            showInCallScreen();
        }


        // Restore the normal ringer a second after cleanup
        Thread restoreThread = new Thread()
        {
            public void run()
            {

                try
                {
                    // An interrupt only cuts the wait short; RestoreRinger still runs.
                    sleep(1000);
                }
                catch(InterruptedException e)
                {

                }
                RestoreRinger();

            }
        };
        restoreThread.start();
    }

    @Override
    public void setUpDeviceSpecificContent() {

      // This is the default layout; subclasses swap in their own before calling setKeyguardLock.
      setContentView( R.layout.video_ringer );
      com.mivilor.shared.Log.log("INFO", "VmcRingerActivity  setUpDeviceSpecificContent");
      setKeyguardLock();

    }

}
