/*
 * Shows a caller's picture animation in a window pinned to the top of the screen, with the
 * contact's name and latest status text. Touches outside the window still reach whatever lies
 * behind it. onCreate reads the ContactId, PhoneNo and ContactName extras and fetches the status
 * for the number. It then resolves the contact's picture folder through getFacebookAnimation and
 * hands it to an AnimationSession that drives two ImageManipulation views inside a ViewFlipper. If
 * no folder is found, an error dialog appears, and its button or cancel finishes the activity.
 * finish stops and recycles the session so the animation ends with the activity.
 */
package com.obsaria.client.facetones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mivilor.shared.AnimationSession;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.ImageManipulation;
import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;
import com.obsaria.client.facetones.facebook.FacebookHandler;

import java.io.File;

public class AnimationActivity extends Activity{

	private static final int DIALOG_ANIMATION_ERROR = 1;
	ViewFlipper viewFlipper;
	AnimationSession animationSession;
	/**
	 * number, name and status stay null when their extras are missing; status then falls back to
	 * default text.
	 */
	private String number = null;
	private String name = null;
	private String status = null;
	AnimationActivity _instance;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		Log.log("REPORT", getClass().getName() + ".onCreate()"); 
		FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.General, FacetonesAnalytics.Action.Preview, "");
		super.onCreate(savedInstanceState);
		_instance = this;
		String contactId = getIntent().getStringExtra("ContactId");
		// The status is fetched only when a number was passed in; otherwise it stays null and
		// takes the default text below.
		if(getIntent().hasExtra("PhoneNo")){
			number = getIntent().getStringExtra("PhoneNo"); 
			status = FacebookHandler.fetchLatestUpdate(number, this);
		}
		
		Window window = getWindow();
		// FLAG_NOT_TOUCH_MODAL passes touches outside this window to the windows behind it, and
		// clearing FLAG_DIM_BEHIND leaves the background undimmed.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setGravity(48);
		setContentView(R.layout.animation);
		

		if(getIntent().hasExtra("ContactName")){
			name = getIntent().getStringExtra("ContactName");
			TextView txtName = (TextView)findViewById(R.id.name);
			if(txtName != null)
				txtName.setText(name);
		}
		
		// The fallback text is formatted with name, which is still null when the ContactName extra
		// was absent.
		if(status == null || status.length() == 0){
			status = getString(R.string.status_update,name);
		}else{
			status = MivilorUtilities.U2U(status);
		}
		
		TextView statusView = (TextView)findViewById(R.id.status);
		statusView.setText(status);
			
		
		viewFlipper = (ViewFlipper)findViewById(R.id.viewflipper);
		ImageManipulation nextView = (ImageManipulation)findViewById(R.id.view1);
		ImageManipulation curView = (ImageManipulation)findViewById(R.id.view2);
		animationSession = new AnimationSession(this,viewFlipper,nextView,curView,false);
		// A null result covers a missing ContactId, no stored picture data, and a folder that is
		// not on disk, and all three lead to the error dialog.
		File pictureFolder = getFacebookAnimation(contactId);
		if (pictureFolder != null)
		{
			animationSession.kickOffAnimation(pictureFolder);
	
			// The hide button gets its listener only when the animation started; on the error path
			// the dialog is the only way out.
			View cancelCall = (View)findViewById(R.id.hide_animation);
			if(cancelCall != null)
				cancelCall.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Log.log("REPORT", getClass().getName() + ".onClick() cancel"); 
						finish();
					}
				});
		}
		else
			showDialog(DIALOG_ANIMATION_ERROR);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only DIALOG_ANIMATION_ERROR builds a dialog; any other id returns null.
		switch (id) {
			case DIALOG_ANIMATION_ERROR:
				Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_ANIMATION_ERROR) ");
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.preview_play_error)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel (DialogInterface dialog)	{
								finish();
							}
						})
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.log("REPORT", getClass().getName() + ".onClick(DIALOG_ANIMATION_ERROR) PositiveButton"); 
								finish();
							}
						})
						.create();
				break;
		}
		// Touching outside does not dismiss the dialog, but back still cancels it, and the cancel
		// listener then finishes the activity.
		if (dialog != null)
			dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public File getFacebookAnimation(String contactId) {
		if ( contactId != null) {
			// The contact id is parsed with Integer.valueOf, so a non-numeric ContactId throws
			// NumberFormatException here.
			String pictureDir = FacebookContactHandler.getFacebookPictureData(this, Integer.valueOf(contactId));
			if ( pictureDir == null ) { return null; }				
			
			// The stored value is a path relative to the collection cache video directory.
			pictureDir = SocialNetworkProvider.getCollectionCacheVideoDir() + pictureDir;
			File file = new File(pictureDir);
			if ( file.exists() ) { return file; }
		}
		
		return null;
	}
	
	@Override public void finish() {
		Log.log("REPORT", getClass().getName() + ".finish()"); 
		super.finish();
		// finish can be reached from both the hide button and the dialog; nulling the session
		// makes a second call skip the cleanup.
		if (animationSession != null) {
			animationSession.keepShowingAnimations = false;
			animationSession.recycle();
			animationSession = null;
		}
	}
}
