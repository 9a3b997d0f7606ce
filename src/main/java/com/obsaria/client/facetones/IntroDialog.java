/*
 * Shows the intro screen as an activity and tells its caller how it was closed. The dismiss button
 * and a right-to-left swipe both finish with INTRO_DIALOG_RESULT_CODE_DONE. Back opens a yes/no
 * confirmation: Yes finishes with INTRO_DIALOG_RESULT_CODE_FINISH and No only closes the dialog.
 * Swipes are detected by sending the main view's touches to a GestureDetector backed by
 * MyGestureDetector.
 */
package com.obsaria.client.facetones;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.mivilor.shared.Log;
import com.obsaria.client.facetones.util.AlertDialogBuilder;

public class IntroDialog extends Activity {
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Swipe limits in pixels and pixels per second: horizontal travel over 120, vertical drift of
	 * at most 250, and horizontal speed over 200.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final int DIALOG_DONE = 1;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.log("REPORT",getClass().getName() + ".onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		// Plays the wizard's back-slide animation when this screen appears.
		this.overridePendingTransition(R.anim.slide_in_wizard_back, R.anim.slide_out_wizard_back);
		gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        View mainview = (View) findViewById(R.id.intro_main);

        mainview.setOnTouchListener(new View.OnTouchListener() 
        {
        	public boolean onTouch(View v, MotionEvent event) 
        	{
        		return gestureDetector.onTouchEvent(event);
        	}
        });
        
        ImageButton dismissButton = (ImageButton)findViewById(R.id.intro_button);
        dismissButton.setOnClickListener(new View.OnClickListener()
        {
                public void onClick(View v) {
                       IntroDialog.this.setResult(MatcherActivity.INTRO_DIALOG_RESULT_CODE_DONE);
                       IntroDialog.this.finish();
                }
        });
    }
    
    /**
     * Created by the activity's managed-dialog mechanism after showDialog; any id other than
     * DIALOG_DONE yields null.
     */
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
        switch(id) 
        {
            case DIALOG_DONE:
            	{
            		// The builder is final so the button listeners can reach its dialog and
            		// dismiss it.
            		final AlertDialogBuilder dlgBuilder= new AlertDialogBuilder(this,false);
            		
					
            		 View.OnClickListener negativeListener = new View.OnClickListener() {
						public void onClick(View dialog) {
							dlgBuilder.getDialog().dismiss();
						}					
					};
					
					View.OnClickListener positiveListener = new View.OnClickListener() {
						public void onClick(View dialog) {
							dlgBuilder.getDialog().dismiss();
							IntroDialog.this.setResult(MatcherActivity.INTRO_DIALOG_RESULT_CODE_FINISH);
		    	       		IntroDialog.this.finish();     
						}						
					};
					
					// The message is the quit confirmation with an empty second text; Yes and No
					// use their selector drawables.
					dialog = dlgBuilder.showYesNoDlgWithBtn(this.getString(R.string.quit_confirmation), "",
							R.drawable.button_yes_selector, R.drawable.button_no_selector ,
							positiveListener, negativeListener).getDialog();
            	}
                break;
        }
        return dialog;
	}
    
    /**
     * Back does not leave directly; it asks for confirmation first.
     */
    public void onBackPressed()
    {
    	Log.log("REPORT",getClass().getName() + ".onBackPressed()");
    	showDialog(DIALOG_DONE);
    }
    
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
        	Log.log("REPORT",getClass().getName() + ".onFling()");
            // Any exception thrown while reading the events is ignored, and the fling counts as
            // unhandled.
            try 
            {
                // Example: a fling from x=400 to x=250 with vertical drift 40 and velocityX -350
                // travels 150 > 120 at 350 > 200, so the screen finishes. A vertical drift of 260
                // would return false at once.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
                {
                	IntroDialog.this.setResult(MatcherActivity.INTRO_DIALOG_RESULT_CODE_DONE);
    	       		IntroDialog.this.finish();

                }
            } catch (Exception e) {
                    // nothing
            }
            // Returns false even after finishing, so the fling is reported as unhandled.
            return false;
        }

		/**
		 * Returning true on the down event lets the detector receive the rest of the gesture and
		 * recognise a fling.
		 */
		@Override
		public boolean onDown(MotionEvent e)
		{
			 return true;
		}
	}
	
    
}
