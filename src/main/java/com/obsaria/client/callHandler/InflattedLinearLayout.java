/*
 * Layout that fills whatever size its parent offers and wires its answer and ignore buttons to the
 * hosting ringer activity.
 */
package com.obsaria.client.callHandler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class InflattedLinearLayout extends LinearLayout {
	
	RingerActivity currentRinger = null;

	public InflattedLinearLayout(Context context) {
		super(context);
		
		
	}
	
	public InflattedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflating from XML requires the hosting context to be a RingerActivity; the one-argument
		// constructor leaves currentRinger null, so the buttons do nothing.
		currentRinger = (RingerActivity)context;
		
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        

        // Uses the spec sizes directly; for example, a 480 by 800 spec measures 480 by 800
        // whatever the children need.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
    }
	
	@Override
    protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The layout must contain both the answer and ignore children; each click acts on the
		// call, finishes the ringer and opens the in-call screen.
		View answer = findViewById(R.id.answer);
		answer.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
				if(currentRinger != null){
					currentRinger.answerCall();
					currentRinger.finish();
					currentRinger.showInCallScreen();
					
				}
			}
		});
		
		View hangup = findViewById(R.id.ignore);
		hangup.setOnClickListener(new OnClickListener() {
    		public void onClick(final View v) {
				if(currentRinger != null){
					currentRinger.hangUpCall();
					currentRinger.finish();
					currentRinger.showInCallScreen();

					
				}
			}
		});
		 
	}

}
