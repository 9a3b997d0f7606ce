/*
 * Shows the fatal error layout as its own screen, whose OK image button closes it through
 * finish().
 */
package com.obsaria.client.facetones;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class FacetonesFatalError extends Activity {
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.fatal_error_dialog);
	        ImageButton btnOK = (ImageButton)findViewById(R.id.btn_ok);
	        
	        
	        View.OnClickListener okListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This ends only this activity, so whichever screen started it comes back into
					// view.
					finish();
				}
			};
			
	       

	        
	        btnOK.setOnClickListener(okListener);
	    }
}
