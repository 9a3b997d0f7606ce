/*
 * Fragment that draws a wizard's next and previous buttons, keeps the current page index and
 * reports moves to a NavigatorListener as +1 or -1 steps, or as finish once Next passes the last
 * page. The host must call setNumberOfViews and setListener. setBackground and setGestureListener
 * use the inflated view, so they work only after onCreateView.
 */
package com.obsaria.client.facetones;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.mivilor.shared.Log;

public class NavigatorWizardPane extends Fragment {
	
	
	/**
	 * Defaults to 0, so until it is set the first Next press finishes the wizard.
	 */
	private int mNumberOfViews;

	//Handles finish and navigation;
	public interface NavigatorListener{
		void finishWizard();
		void onNavigate(int i);
	}
	
	public ImageButton mNext;
	public ImageButton mPrev;
	private int mCurrentViewNum;
	private NavigatorListener mlistener = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.log("REPORT",  getClass().getName() + ".onCreateView()");
		
		// Kept in the view field, which setGestureListener and setBackground read later.
		view = inflater.inflate(R.layout.navigator_wizard_pane, container, false);
		// The index restarts at 0 each time the view is recreated.
		mCurrentViewNum = 0;
		
		initButtons(view);
		
		//the first wizard pane has the previous button disabled and hidden
		setButtonsState(true);

		return view;
		
	}

	private void initButtons(View view) {
		
		mNext = (ImageButton) view.findViewById(R.id.wiz_button_next);
		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				 // The index goes up before the check: with 3 views, presses move 0→1 and 1→2, and
				 // the third makes 3 ≥ 3 and finishes, leaving the index at 3.
				 mCurrentViewNum++;
				 if(mCurrentViewNum >= mNumberOfViews)
					 finishWizard();
				 else
					 next();
			}
		});

		mPrev = (ImageButton) view.findViewById(R.id.wiz_button_prev);
		mPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Keeps the index from going below 0; pressing at page 0 does nothing.
				 if(mCurrentViewNum > 0){
					 mCurrentViewNum--;
					 prev();
				 }
			}
		});
}
	
    View view;

    /**
     * GONE hides the previous button and also frees its layout space, while disabling it stops
     * clicks.
     */
    public void setButtonsState(boolean isFirst) {
    	
        if(isFirst){
        	
			mPrev.setEnabled(false);
	        mPrev.setVisibility(View.GONE);
	
        } else{
        	
        	mPrev.setEnabled(true);
	        mPrev.setVisibility(View.VISIBLE);
	        
        }
	     
    }
    
    /**
     * With no listener set, presses only change the counter.
     */
    private void next(){
       	if (mlistener != null){
    		
       		mlistener.onNavigate(1);
    		
    	}
    }
    
    private void finishWizard(){
    	if (mlistener != null){
    		
    		mlistener.finishWizard();
    		
    	}
    }
    
    private void prev(){
       	if (mlistener != null){
    		
       		mlistener.onNavigate(-1);
    		
    	}
    }
    
    public void setListener(NavigatorListener listener){
    	
    	mlistener = listener;
    	
    }
    
    public void setGestureListener(View.OnTouchListener gestureListener){
    	
    	view.setOnTouchListener(gestureListener);
    	
    }

	public void setNumberOfViews(int numberOfViews) {
		
		mNumberOfViews = numberOfViews;
		
	}
	
	/**
	 * Works from its own index arguments, not mCurrentViewNum. With 3 views: 0 uses the initial
	 * style, 1 uses the normal style with both buttons, and 2 turns Next into a finish button
	 * while keeping the panel background. With one view, index 0 takes the first branch, so no
	 * finish image appears. Indexes out of range change nothing.
	 */
	public void setBackground(int currentViewNumber, int numberOfViews) {
    	
		View main = view.findViewById(R.id.wizard_navigation);
		
    	if (currentViewNumber == 0) {

    		//Note:: For the initial wizard view, there is no "previous" button
    		main.setBackgroundResource(R.drawable.wiz_nav_bg_initial);
			mNext.setBackgroundResource(R.drawable.button_wizard_next);
			setButtonsState(true);
    		
    	}
    	else if( currentViewNumber < numberOfViews - 1){

    		//Note:: If the view is not the first view or last view, then display the previous and next buttons  
    		main.setBackgroundResource(R.drawable.wiz_nav_bg_normal);
    		mNext.setBackgroundResource(R.drawable.button_wizard_next);
			mPrev.setBackgroundResource(R.drawable.button_wizard_prev);
			setButtonsState(false);
			
		}
    	else if(currentViewNumber == numberOfViews - 1) {
    		
    		//Note:: If the view is the last view, then make the next button the finish button
    		mNext.setBackgroundResource(R.drawable.button_wizard_finish);
    		setButtonsState(false);
			
		}
			
	}
	
}
