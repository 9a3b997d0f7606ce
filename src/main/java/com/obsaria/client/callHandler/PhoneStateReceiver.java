/*
 * Turns outgoing-call, SMS-received and phone-state broadcasts into calls on the abstract hooks
 * that subclasses implement. An outgoing-call broadcast, when the enable switches allow it, looks
 * up the dialed number's contact, initializes the call-handler library and calls onPreOutgoing. An
 * SMS broadcast builds messages from the "pdus" extra and hands the first one to onSMS with a
 * show-animation flag derived from lock, screen, animation and ringing state. Any other broadcast,
 * or an SMS broadcast that yields no message, is read as a phone-state change: the static current
 * state is updated from the EXTRA_STATE string, and the pair of previous and new states picks
 * onPreIncoming, onIncall or onPostCall. Because that state is static, transitions are judged
 * across all receiver instances in the order broadcasts arrive.
 */
package com.obsaria.client.callHandler;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.mivilor.shared.GlobalStatics;
import com.mivilor.shared.Log;

/**
 * An abstract receiver class for acting on phone state changes.
 *
 */
public abstract class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Name of the shared-preferences file from which RingByeActivity reads the call's PhoneNumber,
     * DisplayText and DisplayName.
     */
    public final static String PREFS_FILE = "psprefs";
    public static final String EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER";
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Static, so one value is shared by every instance and subclass. It starts as IDLE, so the
     * first RINGING seen in a process counts as an IDLE to RINGING transition.
     */
    private static int _iCurrentState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Static like the call state, so a value set through setPatternLockEnabled is seen by every
     * receiver instance; onReceive itself never reads it.
     */
    private static boolean patternLockEnabled = false;
    
	/**
	 * Context and intent of the latest onReceive call, exposed to subclasses through the getters;
	 * both are null until the first broadcast arrives.
	 */
	private Context _context;
    private Intent _intent;

    protected Context getContext() { return _context; }
    protected Intent getIntent() { return _intent; }
    protected int getCurrentState() { return _iCurrentState; }
    protected boolean getPatternLockEnabled() {return patternLockEnabled;}
    protected void setPatternLockEnabled(boolean enabled) {
    	patternLockEnabled = enabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Replaces the process-wide default handler on every broadcast, so it covers any thread
        // that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(
        		new CallHandlerExceptionHandler());
 
        Log.log("REPORT", this.getClass().getName() + ".onReceive()");
        Log.log("REPORT", this.getClass().getName() + " Action = " + intent.getAction());

        _context = context;
        _intent = intent;

        Library_callHandler.startLogging();
        
        // Save the actual state. When state is updated, it'll be set to
        // that new state.
        int iPrevState = _iCurrentState;
        
        // Outgoing-call broadcasts are handled only here and never update _iCurrentState, so the
        // next phone-state broadcast still sees the earlier state as the previous one.
        if (intent.getAction().equalsIgnoreCase(
        		Intent.ACTION_NEW_OUTGOING_CALL)) {	 
        	 // The outgoing hook runs only if both the global switch and the outgoing switch are
        	 // on.
        	 if (!Library_callHandler.isEnabled(context) || !Library_callHandler.isOutgoingEnabled(context)) {
                 Log.log("REPORT", this.getClass().getName() + " Call handler is disabled");
             } else {
	            // The contact is looked up before initialize runs, and both finish before
	            // onPreOutgoing is called; the hook's boolean result is not used.
	            String phonenbr = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
	            Object caller = Library_callHandler.getContact(phonenbr);
	
	            Library_callHandler.initialize(context);
	        	onPreOutgoing(phonenbr, caller);
             }
        } else {
          if (intent.getAction().equalsIgnoreCase(SMS_RECEIVED)) {
        	// SMS handling needs both the global switch and the SMS switch. Otherwise the
        	// broadcast is dropped here, before any phone state is read.
        	if (!Library_callHandler.isEnabled(context) || !Library_callHandler.isSMSEnabled(context)) return;
        	// Locked means the keyguard is in restricted input mode; screen state comes from the
        	// static flag on ScreenReceiver.
        	KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        	boolean isLocked = km.inKeyguardRestrictedInputMode();
        	boolean isScreenOff = !ScreenReceiver.isScreenOn;
        	boolean isPlaying = GlobalStatics.getIsPlayingSMSAnimation(context);
        	Log.log("REPORT", this.getClass().getName() + "onReceive() isLocked=" + isLocked + " isPlaying=" 
        			+ isPlaying + " isScreenOff=" + isScreenOff
        			+ " is ringing " +  (getCurrentState() == TelephonyManager.CALL_STATE_RINGING));
    		//---get the SMS message passed in---
    		Bundle bundle = intent.getExtras();        
    		// With no extras bundle, msgs stays null, no onSMS call happens and control falls
    		// through to the phone-state code below.
    		SmsMessage[] msgs = null;
    		if (bundle != null)
    		{
    			//---retrieve the SMS message received---
    			Object[] pdus = (Object[]) bundle.get("pdus");
    			// An empty pdus array also skips the loop and falls through in the same way.
    			msgs = new SmsMessage[pdus.length];            
    			for (int i=0; i<msgs.length; i++){
    				msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
    				String phonenbr = msgs[i].getDisplayOriginatingAddress();
    				String addr = msgs[i].getOriginatingAddress();
    				// The flag passed to onSMS is true when the phone is locked, the screen is off
    				// or an animation is playing, and the tracked state is not RINGING. For
    				// example, a locked phone with no call gives true, the same phone while
    				// ringing gives false, and an unlocked, lit, idle phone gives false.
    				Log.log("REPORT", this.getClass().getName() + "onReceive() phonenbr=" + phonenbr 
    						+ " addr=" + addr);
    				// Only the first message is handled.
    				onSMS(addr, phonenbr,
    						(isLocked || isScreenOff || isPlaying) 
    						&& 
    						(getCurrentState() != TelephonyManager.CALL_STATE_RINGING)  );
    				// Returning here skips the phone-state code, so an SMS never changes
    				// _iCurrentState.
    				return;
    			}
    		}
          }
            // When no SMS was handled above, processing continues with the phone state.
            //Get state of phone out of intent, for sanity's sake
            String strPhoneState = getIntent().getStringExtra(TelephonyManager.EXTRA_STATE);     
            // A state string that matches none of the three leaves _iCurrentState as it was, so
            // the switch below sees a same-state transition.
            if (strPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
            	_iCurrentState = TelephonyManager.CALL_STATE_IDLE;		//Phone was being idle (doing nothing)
            else if (strPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            	_iCurrentState = TelephonyManager.CALL_STATE_OFFHOOK;	//Phone off hook (in call)
            else if (strPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
            	_iCurrentState = TelephonyManager.CALL_STATE_RINGING;	//Phone is ringing/notifying user of incoming call
            
            // The state is updated before this check, so transitions are still tracked while the
            // handler is disabled, and a later enable starts from the real state.
            if (!Library_callHandler.isEnabled(context)) {
	            Library_callHandler.info("Ignoring phone state change because Mivilor is disabled.");
            } else {
	            // The nested switch on previous state, then new state, gives for example: an
	            // answered incoming call runs IDLE to RINGING (onPreIncoming), RINGING to OFFHOOK
	            // (onIncall), then OFFHOOK to IDLE (onPostCall). A missed call runs IDLE to
	            // RINGING, then RINGING to IDLE (onPostCall). An outgoing call only logs IDLE to
	            // OFFHOOK and then gets onPostCall on OFFHOOK to IDLE.
	            switch (iPrevState) {
		            case TelephonyManager.CALL_STATE_IDLE:
		            	switch( _iCurrentState ) {
		                    case TelephonyManager.CALL_STATE_IDLE:
		                        Log.log("INFO", 
		                        		"PhoneStateReceiver --> CALL_STATE_IDLE ->CALL_STATE_IDLE");
		                        // A repeated IDLE report also calls onPostCall, so that hook can
		                        // run when no call has taken place.
		                        onPostCall();
		                        break;
		                        
		                    case TelephonyManager.CALL_STATE_RINGING:
                                // Initialized just before the incoming hook, as on the outgoing
                                // path; the hook runs only while the incoming switch is on.
                                if (Library_callHandler.isIncomingEnabled(context)) {
                                    Library_callHandler.initialize(context);
		                    	    onPreIncoming();
                                }
		                        break;
		
		                    // The outgoing hook is driven by the NEW_OUTGOING_CALL branch above,
		                    // so this transition is only logged.
		                    case TelephonyManager.CALL_STATE_OFFHOOK:
		                        Library_callHandler.info("Transition from IDLE to OFFHOOK. Outgoing call?");
		                        break;
		            	}
	                	break;
		            case TelephonyManager.CALL_STATE_OFFHOOK:
		            	switch (_iCurrentState) {
		                    case TelephonyManager.CALL_STATE_IDLE:
		                        Log.log("INFO", 
		                        		"PhoneStateReceiver --> CALL_STATE_OFFHOOK ->CALL_STATE_IDLE");
		                        onPostCall();
		                        break;
		
		                    case TelephonyManager.CALL_STATE_OFFHOOK:
		                        Library_callHandler.info("Unexpected transition OFFHOOK-->OFFHOOK");
		                        break;
		
		                    // A call that rings while another call is active does not trigger
		                    // onPreIncoming.
		                    case TelephonyManager.CALL_STATE_RINGING:
		                        Library_callHandler.info("Not showing Mivilor; phone already active.");
		                        break;
		            	}
	                	break;
		            case TelephonyManager.CALL_STATE_RINGING:
		            	switch (_iCurrentState) {
		                    case TelephonyManager.CALL_STATE_IDLE:
		                        Log.log("INFO", 
		                        		"MARGOT PhoneStateReceiver --> CALL_STATE_RINGING ->CALL_STATE_IDLE");
		                        onPostCall();
		                        break;
		
		                    case TelephonyManager.CALL_STATE_OFFHOOK:
		                        Log.log("INFO", 
		                        		"MARGOT PhoneStateReceiver --> CALL_STATE_RINGING ->CALL_STATE_OFFHOOK");
		                        // onIncall runs before the answer is logged.
		                        onIncall();
		                        Library_callHandler.info("Phone answered.");
		                        break;
		
		                    case TelephonyManager.CALL_STATE_RINGING:
		                        Library_callHandler.info("Unexpected transition RINGING-->RINGING");
		                        break;
		            	}
	                	break;
	            }
            }
        }
    }

    /**
     * Receives the dialed number from Intent.EXTRA_PHONE_NUMBER and whatever getContact returned
     * for it. onReceive ignores the boolean result, as it does for every hook.
     */
    public abstract boolean onPreOutgoing(String sPhoneNumber, Object caller);

    public abstract boolean onPreIncoming();
    
    public abstract boolean onIncall();

    public abstract boolean onPostCall();
    
    /**
     * addr is the originating address and phonenbr its display form; showAnimation is the flag
     * computed in onReceive.
     */
    public abstract boolean onSMS(String addr, String phonenbr, boolean showAnimation);
}
