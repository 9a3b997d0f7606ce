/*
 * Runs a swipeable tutorial whose panes live in a ViewFlipper, moved by fling gestures or by a
 * NavigatorWizardPane fragment that calls back through onNavigate. Each move updates the
 * navigator's display and starts a demo AnimationSession on the last pane, or stops it on any
 * other pane. Leaving by the back key asks for confirmation. Finishing while FacetonesSyncService
 * is still running and its download is not done offers to continue in the background, which sets a
 * background flag in Settings and posts a progress notification built from the shared
 * FacetonesProgressState.
 */
package com.obsaria.client.facetones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.mivilor.shared.AnimationSession;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.ImageManipulation;
import com.mivilor.shared.Log;
import com.obsaria.client.facetones.model.Settings;
import com.obsaria.client.facetones.util.AlertDialogBuilder;
import com.obsaria.client.facetones.util.AlertDialogBuilderNew;

import java.io.File;
import java.io.IOException;

public class FacetonesWizardActivity extends FragmentActivity implements NavigatorWizardPane.NavigatorListener {

	private ViewFlipper viewFlipper;

	/**
	 * Fling limits in pixels and pixels per second: a fling counts only if its vertical travel
	 * stays within 250, its horizontal travel exceeds 120 and its horizontal speed exceeds 200.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;	
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private NavigatorWizardPane navigator;
	private AnimationSession animationSession;
	
	/**
	 * The notification and its PendingIntent are rebuilt on each posting; both posting methods
	 * read and then replace the stored contentIntent.
	 */
	private Notification notification;
	private PendingIntent contentIntent;
	
	/**
	 * Count of panes left in the flipper after the optional first pane is removed; the last pane's
	 * index is numberOfPanes - 1.
	 */
	private int numberOfPanes;

	/**
	 * Same object as this; used to show dialogs and handed to each AnimationSession.
	 */
	private Activity wizardActivity;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private final static int DIALOG_DONE = 1;
	private final static int DIALOG_ANIMATION_ERROR = 2;
	private final static int DIALOG_SEND_TO_BG = 3;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		Log.log("REPORT", getClass().getName() + ".onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);

		wizardActivity = this;
		
		viewFlipper = (ViewFlipper) findViewById(R.id.details);

		// A missing extra defaults to true, which keeps the first pane; only an explicit false
		// removes it.
		boolean IsFromHelp= getIntent().getBooleanExtra("IsFromHelp", true);
		
		if(!IsFromHelp)
		{	
			((ImageView)viewFlipper.findViewById(R.id.wizard_image)).setImageResource(R.drawable.wizard_1);
			// Removing the first child here, before numberOfPanes is read, makes the pane count
			// and the navigator's view count match the shortened flipper.
			viewFlipper.removeViewAt(0);
		}
		
        gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        
        // Touches on the flipper go to the detector; because onDown returns true, the detector
        // keeps getting the rest of the gesture and can report onFling.
        viewFlipper.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
                
        numberOfPanes = viewFlipper.getChildCount();
        
        navigator = (NavigatorWizardPane) getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
        // Registers this activity so the navigator's buttons reach navigate through onNavigate.
        navigator.setListener(this);
        
        //notify navigation fragment on number of views has changed
        navigator.setNumberOfViews(numberOfPanes);
                
        Settings.setWizardShown(this);
	}
	
	/**
	 * A positive position moves one pane forward and a negative one moves one pane back, each with
	 * its own slide animations; zero moves nothing but still refreshes the navigator and the
	 * animation check.
	 */
	public void navigate(int position) {

		if (position > 0) {
			if( viewFlipper.getDisplayedChild() < numberOfPanes ) {
				viewFlipper.setInAnimation(getBaseContext(), R.anim.slide_in_wizard);
				viewFlipper.setOutAnimation(getBaseContext(), R.anim.slide_out_wizard);
				viewFlipper.showNext();
			}				
		} else if (position < 0) {
			if( viewFlipper.getDisplayedChild() > 0) {
				viewFlipper.setInAnimation(getBaseContext(), R.anim.slide_in_wizard_back);
				viewFlipper.setOutAnimation(getBaseContext(), R.anim.slide_out_wizard_back);
				viewFlipper.showPrevious();
			}
		}
		// Runs after any move so the navigator gets the new index together with the total, e.g.
		// index 2 of 4.
		navigator.setBackground(viewFlipper.getDisplayedChild(), numberOfPanes);

		// Called after every navigation, so arriving at the last pane starts the demo and leaving
		// it stops the demo.
		checkIfStartAnimation();
	}
	
	private void checkIfStartAnimation() {		
		// The last pane has index numberOfPanes - 1. Every navigation there starts a new animation
		// session, and any other pane stops the current one.
		if( viewFlipper.getDisplayedChild() == numberOfPanes - 1)  {	
			
			// The comparison ignores case, so any stored value other than "male" in some casing
			// swaps the mobile_bottom background.
			if (!Settings.getFacebookGender(getBaseContext()).equalsIgnoreCase("male")) {
				ImageView ti = (ImageView) findViewById(R.id.mobile_bottom);
				ti.setBackgroundResource(R.drawable.mobile_bottom_boy);
			}
			startAnimation();
		} else {
			finishAnimation();
		}
	}
	
	/**
	 * Builds a new AnimationSession each time it runs, using the inner flipper and the two
	 * ImageManipulation views, then lists the demo_anim_pics asset folder before starting
	 * playback.
	 */
	private void startAnimation() {
		Log.log("REPORT", getClass().getName() + ".startAnimation()");
		ViewFlipper viewFlipperAnimation = (ViewFlipper) findViewById(R.id.viewflipper);
		ImageManipulation nextView = (ImageManipulation) findViewById(R.id.view1);
		ImageManipulation curView  = (ImageManipulation) findViewById(R.id.view2);
		
		animationSession = new AnimationSession(wizardActivity, viewFlipperAnimation, nextView, curView, false);
		AssetManager aMan = getBaseContext().getAssets();
		String []filelist = null;
		try {
			filelist = aMan.list("demo_anim_pics");
		}catch(IOException e) {
		    // An IOException is logged and reported through Log.softCrash, and the method goes on
		    // with filelist still null.
		    Log.log("REPORT", getClass().getName() + ".startAnimation() " + e.getMessage());
		    Log.softCrash();
		}
		File pictureFolder = new File(filelist[0]);

		//kick off the demo animation play
		if (pictureFolder != null) {
			// The stored gender is passed so the session can choose its demo pictures.
			animationSession.kickOffAnimationDemoPics(getBaseContext(), Settings.getFacebookGender(getBaseContext()));
		}
	}

	@Override
	public void finishWizard() {
		Log.log("REPORT", getClass().getName() + ".finishWizard()");
	    // Only while the sync service is running and its download is not done does the user get
	    // the background offer; otherwise the demo stops and the activity closes at once.
	    if(!FacetonesSyncService.isDownloadDone() && FacetonesSyncService.isRunning()) {
	    	wizardActivity.showDialog(DIALOG_SEND_TO_BG);
	    } else {
	    	finishAnimation();
	    	finish();
	    }
	}
		
	//NavigatorListener interface
	@Override
	public void onNavigate(int navigation) {
		navigate(navigation);
	}
	
	/**
	 * Turns horizontal flings into navigator button clicks, so swipes and taps take the same path
	 * into navigate.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A fling that drifts more than 250 pixels vertically is treated as not horizontal
				// and ignored.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					navigator.mNext.performClick();
				}  // left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// A back swipe on the first pane is dropped, so no click is sent.
					if(viewFlipper.getDisplayedChild() > 0 )
						navigator.mPrev.performClick();
				}
			} catch (Exception e) {
				// ignore
			}
			// Any exception inside the fling check is swallowed, and false is returned in every
			// case.
			return false;
		}
	
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture at its start; without this the detector would not
			// see the later events it needs for onFling.
			return true;
		}
	}
	
	@Override
	public void onPause() {
		Log.log("REPORT", getClass().getName() + ".onPause()");
		// Unlike finishAnimation, this also clears the reference, so a later finishAnimation call
		// finds null and does nothing.
		if (animationSession != null) {
			animationSession.keepShowingAnimations = false;
			animationSession.recycle();
			animationSession = null;
		}
		super.onPause();	
	}
	
	  @Override
	  public void onBackPressed() {
		Log.log("REPORT", getClass().getName() + ".onBackPressed()");
	    // Replaces the default back behavior with the quit confirmation dialog.
	    wizardActivity.showDialog(DIALOG_DONE);
	  }
	  
	  /**
	   * Stops playback and recycles the session but keeps the reference.
	   */
	  private void finishAnimation() {	
		if (animationSession != null) {
			animationSession.keepShowingAnimations = false;
			animationSession.recycle();
		}
	  }
	  
		@Override
	    protected Dialog onCreateDialog(int id) {
	        Dialog dialog = null;
	        if(id == DIALOG_DONE){
	        	Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_DONE)");
	        	
	        	View.OnClickListener negativeListener; 
	        	View.OnClickListener positiveListener; 

	        	// Declared final so both click listeners can reach the builder's dialog.
	        	final AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(this,false);
	        	
	        	negativeListener = new View.OnClickListener() {
	        	    @Override
	        	    public void onClick(View v) {
						Log.log("REPORT", getClass().getName() + ".onCancel(DIALOG_DONE) negativeListener");
					    dlgBuilder.getDialog().dismiss();
	        	    };
	        	};

	        	// Confirming stops the demo and closes the wizard; the negative button only
	        	// dismisses the dialog.
	        	positiveListener = new View.OnClickListener() {
	        	    @Override
	        	    public void onClick(View v) {
	        			Log.log("REPORT", getClass().getName() + ".onCancel(DIALOG_DONE) positiveListener");
						finishAnimation();
						finish();
	        	    };
	        	};

				dialog = dlgBuilder.showYesNoDlgWithBtn(getString(R.string.quit_tutorial_confirmation), "", R.drawable.button_yes_selector, R.drawable.button_no_selector, positiveListener, negativeListener).getDialog();

	        }else if(id == DIALOG_ANIMATION_ERROR){
	            Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_ANIMATION_ERROR)");
	            // Cancelling by the back key and pressing OK both stop the demo and close the
	            // wizard; touches outside the dialog do not cancel it.
	            dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.preview_play_error).
	            setOnCancelListener(new DialogInterface.OnCancelListener() {
	              @Override
	              public void onCancel(DialogInterface dialog) {
	            	  Log.log("REPORT", getClass().getName() + ".onCancel(DIALOG_ANIMATION_ERROR) CancelListener");
	            	  finishAnimation();
	            	  finish();					}
	            }).
	            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						finishAnimation();
						finish();
                    }
	             }).create();
	            dialog.setCanceledOnTouchOutside(false);
	        } else if(id == DIALOG_SEND_TO_BG) {
	    		Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_SEND_TO_BG) ");

	    		{	
	    			final AlertDialogBuilderNew dialogBuilder = new AlertDialogBuilderNew(this, false);

	    			
	    			View.OnClickListener listenerPositive = new View.OnClickListener() {
	    	 
	    		      @Override
	    		      public void onClick(View arg0) {
	    					Log.log("REPORT", getClass().getName() + ".onCancel(DIALOG_DONE) listenerPositive");
	    					// The background flag must be set before initiateProgressIndicator,
	    					// because updateNotificationProgressBar posts only while that flag is
	    					// true.
	    					Settings.setIsInBackground(getApplicationContext(), true);
		    		      	initiateProgressIndicator();
		    		        // After the notification is posted, the task goes to the back, the
		    		        // event is traced, and the wizard stops its demo and finishes.
		    		        moveTaskToBack(true);   
		    		        FacetonesAnalytics.traceSendToBgEvent(true);
		    		        dialogBuilder.getDialog().dismiss();
							finishAnimation();
							finish();
	    		      }
	    		    };
	    			
					dialog = dialogBuilder.showInfoDlg(getString(R.string.send_to_bg_dialog), R.drawable.button_ok, listenerPositive).getDialog();
	    		}	    			    		
		     } 
	        return dialog;
	    }
		
		/**
		 * Reads the shared progress state and posts the first notification with forceNotify set
		 * and no sound, then updates it right away with the current count and maximum.
		 */
		private void initiateProgressIndicator() {
			Log.log("REPORT", getClass().getName() + ".initiateProgressIndicator() ");

		 	int notifyType =FacetonesProgressState.get().state;
		 	int textId = 0;
		 	
		 	if(notifyType == FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD) {
		 		textId = R.string.getting_friends_photos;
		 	} else if (notifyType == FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM) {
		 		textId = R.string.process_done_progress_small;
	    	} else if (notifyType == FacetonesProgressState.NOTIFY_TYPE_COMPLETE) {
		 		textId = R.string.process_done_progress_small;
	    	} else {
		 		textId = R.string.facebook_friend_downloading;
	    	}
	    	// The second call in this method uses the same notification id, so its notification
	    	// replaces this one.
	    	doPostNotification(notifyType, false, true);
			updateNotificationProgressBar(FacetonesProgressState.get().max, FacetonesProgressState.get().count, FacetonesProgressState.get().state);
		}

		/**
		 * Does nothing unless the background flag is set; otherwise builds a notification with a
		 * percentage or, when no valid progress is known, indeterminate text.
		 */
		private void updateNotificationProgressBar(int max, int progress, int notifyType) {
			if(Settings.getIsInBackground(this)) {
				int notifyTickerTextId = 0;
				int notifyTextId = 0;
		    	
		        // The default case uses the same texts as the friends-download case.
		        switch (notifyType)
		        {
		            case FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD:
				 		notifyTickerTextId = R.string.setup_notification_pictures_ticker;
						notifyTextId = R.string.setup_notification_pictures;
		        		break;
		            case FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM:
				 		notifyTickerTextId = R.string.setup_notification_matching_ticker;
						notifyTextId = R.string.setup_notification_matching;
		        		break;
		            case FacetonesProgressState.NOTIFY_TYPE_COMPLETE:
				 		notifyTickerTextId = R.string.setup_notification_done_ticker;
						notifyTextId = R.string.setup_notification_done;
		        		break;
		            default:
			        	notifyTickerTextId = R.string.setup_notification_pictures_ticker;
						notifyTextId = R.string.setup_notification_pictures;
		        }
		        
				CharSequence tickerText = getString(notifyTickerTextId);
				CharSequence inteterminateText = getString(R.string.setup_notification_inteterminate);
		        CharSequence notifyText;
		        // Integer percentage: progress 37 of max 120 gives 3700 / 120 = 30, shown as "30%
		        // " before the message; a negative progress or a max of 0 falls back to the
		        // indeterminate text.
		        if (progress >= 0 && max > 0) {
		            String progressText = (progress * 100 / max) + "% ";
	            	notifyText = progressText + getString(notifyTextId);
		        }
		        else {
			        notifyText = inteterminateText;
		        }
		        notification = new Notification(R.drawable.bg_notifiction_icon_top_trey, tickerText, System.currentTimeMillis());
		        notification.setLatestEventInfo(this, tickerText, notifyText, contentIntent);
				Intent notificationIntent = new Intent(this, MatcherActivity.class);
				// Tapping the notification opens MatcherActivity.
				contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				notification.contentIntent = contentIntent;
		        notification.setLatestEventInfo(this, tickerText, notifyText, contentIntent);
		        String ns = Context.NOTIFICATION_SERVICE;
		        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		        // Posting under SYNC_FRIENDS_NOTIFICATION replaces any earlier notification with
		        // that id.
		        mNotificationManager.notify(Settings.SYNC_FRIENDS_NOTIFICATION, notification);
			}
	    }

		/**
		 * Unknown types return before anything is built; only the friends-download case prefixes
		 * "0% " to its text.
		 */
		private void doPostNotification(int notifyType, boolean doSound, boolean forceNotify) {
			String addedTxt = "";
			int notifyTickerTextId = 0;
			int notifyTextId = 0;
	    	
	        switch (notifyType) {
		       case FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD:
		    	   notifyTickerTextId = R.string.setup_notification_pictures_ticker;
		    	   notifyTextId = R.string.setup_notification_pictures;
		    	   addedTxt = "0% ";
		    	   break;
		       case FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM:
		    	   notifyTickerTextId = R.string.setup_notification_matching_ticker;
		    	   notifyTextId = R.string.setup_notification_matching;
		    	   break;
		       case FacetonesProgressState.NOTIFY_TYPE_COMPLETE:
		    	   notifyTickerTextId = R.string.setup_notification_done_ticker;
		    	   notifyTextId = R.string.setup_notification_done;
		    	   break;
		       default:
		    	   return;
	        }

			CharSequence tickerText = getString(notifyTickerTextId);
		    CharSequence notifyText = addedTxt + getString(notifyTextId);
		    
			notification = new Notification(R.drawable.bg_notifiction_icon_top_trey, tickerText, System.currentTimeMillis());
			notification.setLatestEventInfo(this, tickerText, notifyText, contentIntent);
			Intent notificationIntent = new Intent(this, MatcherActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;

			if (doSound) { 
				// Sound is added only on request, through the notification defaults.
				notification.defaults |= Notification.DEFAULT_SOUND; 
			}
			// Auto-cancel removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
	        // forceNotify posts even while the background flag is false.
	        if(Settings.getIsInBackground(this) || forceNotify) {
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				mNotificationManager.notify(Settings.SYNC_FRIENDS_NOTIFICATION, notification);
			}
	    }
}
