/*
 * Runs one background sync job, chosen by the static entry points start() and
 * loadFriendProfilePictures(). These set static mode, state, process and provider fields before
 * starting the service. onStart() runs processSync() on a new thread. processSync() dispatches on
 * the process, then the state, to the provider, and cleanup() reports the finished process, resets
 * the flags, stops the service and releases the wake lock. The running flag, set by start() and
 * cleared by cleanup(), stops a second start() from launching another job.
 */
package com.obsaria.client.facetones;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.mivilor.shared.Log;
import com.obsaria.client.facetones.facebook.FacebookHandler;

/**
 * Service for syncing remote data.
 * 
 */
public class FacetonesSyncService extends Service {
	/**
	 * Shared by the static entry points and the service instance. It is the provider that every
	 * sync step is sent to.
	 */
	private static SocialNetworkProvider snHandler;
	
    /**
     * Acquired only for manual syncs, and released by cleanup() or onDestroy().
     */
    private static PowerManager.WakeLock wakeLock;
    private static final String WAKE_LOCK_TAG = "Facetones sync";

    private static boolean _downloadDone;

    public static final int MODE_SYNC_MANUAL = 1;
    public static final int MODE_SYNC_AUTO = 2;
    public static final int MODE_SYNC_DAILY = 3;

    /**
     * The starting value -1 matches no MODE constant, so isManualSync() stays false until start()
     * runs.
     */
    private static int _mode = -1;
    
	public static final int STATE_RESTORE = 2;
	public static final int STATE_FB_REFRESH = 3;

    public static final int PROCESS_NONE = 0;

    public static final int PROCESS_LOADING_CONTACTS = 1;
    public static final int PROCESS_FB_REFRESH = 2;
    public static final int PROCESS_FB_RESTORE = 3;
	public static final int PROCESS_FB_LOAD_FRIEND_PICTURES = 4;
	public static final int PROCESS_FB_STATUS_UPDATE = 5;

    private static int _state = -1;
    private static boolean running = false;
	private static Context _context = null;
	/**
	 * Starts at -1, not PROCESS_NONE, which matters for the extras check in onStart().
	 */
	private static int _process = -1;
	private static SocialNetworkData socialNetworkData;
    
    
    
    public static boolean isManualSync() {
    	return (_mode == MODE_SYNC_MANUAL);
    }

    public static boolean isRunning() {
    	return running;
    }
        
	/**
	 * Returns the process that is now running. When a job is already running, that job's process
	 * is returned unchanged, and a manual request only re-shows its progress.
	 */
	static synchronized int start(Context context, int mode, int state) {
		Log.log("REPORT","FacetonesSyncService.start() mode="+mode+" stat="+state);
        _context = context;
        if(running){
        	if(mode == MODE_SYNC_MANUAL){
        		snHandler.showProcessInActivity(true);
        	}
        	Log.log("DEBUG", "#### FacetonesSyncService already running.");
        	return _process;
        }
        
        if(mode == MODE_SYNC_MANUAL){
    		PowerManager.WakeLock dummyWL;
        	Log.log("REPORT","FacetonesSyncService.processSync() WakeLock old = wakeLock");
        	// The previous lock is kept and released only after the new one is acquired, so the
        	// CPU stays awake through the swap.
        	dummyWL = wakeLock;
        	PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        	
        	Log.log("DEBUG", "#### before wakeLock.acquire()");
        	if(!wakeLock.isHeld()){
	        	wakeLock.acquire();
	        	Log.log("REPORT","FacetonesSyncService.start() wakeLock.acquire()");
        	}
	        	Log.log("DEBUG", "#### after wakeLock.acquire()");
        	if(dummyWL!=null){
        		dummyWL.release();
        		Log.log("REPORT","FacetonesSyncService.start() old.release()");
        	}
        }
        
        // A daily sync ignores the state argument and always runs the status update process.
        if(mode == MODE_SYNC_DAILY){
        	_mode = mode;
        	_state = 5;
        	_process = PROCESS_FB_STATUS_UPDATE;
        	
        }else{
        	_mode = mode;
        	_state = state;
        	_process = PROCESS_LOADING_CONTACTS;
        }    
        // The provider is fetched before the service starts so that processSync() finds it already
        // set.
        snHandler = SocialNetworkProvider.getInstance(FacebookHandler.class, context);
        snHandler.showProcessInActivity(_mode == MODE_SYNC_MANUAL);
        Log.log("DEBUG", "#### startService FacetonesSyncService");
        // start sync service
        Intent startSyncService = new Intent(context, FacetonesSyncService.class);
        startSyncService.putExtra("mode", _mode);
        startSyncService.putExtra("state", _state);
        startSyncService.putExtra("process", _process);
        
        context.startService(startSyncService);
        // Set here, before the service thread runs, so that calls to start() in the meantime see
        // the job as running.
        running = true;
        return _process;
	}
	
	
	/**
	 * This does not set running. While a sync runs, the provider loads the pictures on its own
	 * thread and the sync's state is left alone. A null provider keeps the previously set handler.
	 */
	static synchronized void loadFriendProfilePictures(Context context, SocialNetworkProvider socialNetworkProvider,
			SocialNetworkData socialNetworkData) {
        if(running){
        	(socialNetworkProvider == null ? snHandler : socialNetworkProvider).loadingFriendPictures(socialNetworkData);
        	return;
        }
        _process = PROCESS_FB_LOAD_FRIEND_PICTURES;
        _context = context;
        snHandler = socialNetworkProvider == null? snHandler : socialNetworkProvider ;
        FacetonesSyncService.socialNetworkData = socialNetworkData;

		Log.log("REPORT","FacetonesSyncService.loadFriendProfilePictures() start FacetonesSyncService");
        // start sync service
        Intent startSyncService = new Intent(context, FacetonesSyncService.class);
        startSyncService.putExtra("process", _process);
        startSyncService.putExtra("snData", FacetonesSyncService.socialNetworkData);
        
        context.startService(startSyncService);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();        
    }

    @Override
    public void onStart(Intent intent, int startId) {
		Log.log("REPORT","FacetonesSyncService.onStart()");
        super.onStart(intent, startId);
        // Extras are read only when _process equals PROCESS_NONE, the value cleanup() leaves
        // behind. Otherwise the static fields set by start() or loadFriendProfilePictures() are
        // used as they are.
        if(_process == PROCESS_NONE && intent.getExtras() != null){
        	_process = intent.getExtras().getInt("process");
        	_mode = intent.getExtras().getInt("mode");
        	_state = intent.getExtras().getInt("state");
        	_process = intent.getExtras().getInt("process");
        	socialNetworkData = intent.getParcelableExtra("snData");
        	running = true;
        }
		// Each start command gets its own thread, and onStart() returns at once; cleanup() stops
		// the service when that thread finishes.
		new Thread(){
        	@Override
        	public void run(){
        		processSync();
        	}
        }.start();
    }
        
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onDestroy() {
		Log.log("REPORT","FacetonesSyncService.onDestroy()");
        super.onDestroy();
        releaseWakelock();
    }
    
    private void processSync() {
        Log.log("INFO", "#### FacetonesSyncService process started. " + _state);
		Log.log("REPORT","FacetonesSyncService.processSync() "+_state);

        // Covers a job whose provider was never set by start(). A fresh handler only shows manual
        // progress if it is asked to here.
        if(snHandler == null) {
        	snHandler = FacebookHandler.getInstance(FacebookHandler.class, this);
        	if(_mode == MODE_SYNC_MANUAL)
        		snHandler.showProcessInActivity(true);
        }
        // Process checks come before state checks. Example: start(ctx, MODE_SYNC_AUTO,
        // STATE_FB_REFRESH) sets PROCESS_LOADING_CONTACTS and state 3, so control reaches the
        // refresh branch, which switches the process to PROCESS_FB_REFRESH. A state matching no
        // branch runs nothing and goes straight to cleanup().
        if(_process == PROCESS_FB_LOAD_FRIEND_PICTURES)
        {
        	Log.log("INFO", "#### FacetonesSyncService PROCESS_FB_LOAD_FRIEND_PICTURES started. ");
        	snHandler.loadingFriendPictures(socialNetworkData);
        }else if ( _process ==  PROCESS_FB_STATUS_UPDATE ) {
        	snHandler.updateAllRealFriendsStatuses(_context);
        }else if ( _state == STATE_FB_REFRESH ) {
        	Log.log("DEBUG", "#### _state == STATE_FB_REFRESH ");
			_process = PROCESS_FB_REFRESH;
			snHandler.refreshFriends(this);
		} else if ( _state == STATE_RESTORE ) {
    		Log.log("DEBUG", "#### _state == STATE_RESTORE ");
			_process = PROCESS_FB_RESTORE;
			// The persisted data is loaded before the provider is told to process it with a null
			// argument.
			FacebookHandler.getPersistentData();
			snHandler.onLoadingData(null);
		}

        Log.log("INFO", "#### FacetonesSyncService process finished.");
		Log.log("REPORT","FacetonesSyncService.processSync() finished");

        cleanup();
    }
        
    private void cleanup() {
        if (snHandler != null) {
        	// Reports the process that just ran; it must come before the reset below, or the
        	// provider would always get PROCESS_NONE.
        	snHandler.onDone(_process);
        }

        // Lets a later start() launch a new job, and lets onStart() read extras again.
        _process = PROCESS_NONE;
        running = false;
        
        Log.log("INFO", "#### FacetonesSyncService process finished.");
        FacetonesSyncService.this.stopSelf();
        
        // onDestroy() calls this too; the null and isHeld checks make the second call do nothing.
        releaseWakelock();
    }

	  /**
     * Releases wake lock.
     */
    public void releaseWakelock(){
        if(wakeLock != null && wakeLock.isHeld()){
    		Log.log("REPORT","FacetonesSyncService.processSync() wakeLock.release()");
        	try{
	            // Release wakelock
		    	try {       		
		            wakeLock.release();
		    	} catch (NullPointerException e){
		    		e.printStackTrace();
		    		Log.log("REPORT","FacetonesSyncService.processSync() wakeLock.release()  NullPointerException"+ e.getMessage());
		    	}
	            // Clearing the field keeps start() from releasing this lock a second time as the
	            // previous lock.
	            wakeLock = null;
        	}catch (Exception e){}
        }
    }
    
    public static boolean isDownloadDone() {
        return _downloadDone;
    }

    public static void setIsDownloadDone(boolean is) {
        _downloadDone = is;
    }



}
