/*
 * Starts FacetonesPurchaseActivity in a new task that stays out of recents, passing the first two
 * params entries as its callback package and activity extras.
 */
package com.mivilor.client.facetones.billing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingImpl {
	
	public static String CALLBACK_PACKAGE = "callbackPackage";
	public static String CALLBACK_ACTIVITY = "callbackActivity";

	/**
	 * params must hold at least two entries, or the array access throws.
	 */
	public void runBilling(Context context,String[] params){
		Log.i("BillingImpl", "runBilling");
		Intent myIntent = new Intent(context, FacetonesPurchaseActivity.class);
		// Without NEW_TASK, starting an activity from a non-Activity context fails.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.putExtra(CALLBACK_PACKAGE, params[0]);
		myIntent.putExtra(CALLBACK_ACTIVITY, params[1]);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    Log.i("BillingImpl", "runBilling broadcastIntent");
	    context.startActivity(myIntent);
	}
}
