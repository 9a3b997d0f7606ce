/*
 * Runs the Go Pro screen as a small state machine over layouts. When ads are already off it shows
 * the success popup, when billing is unsupported it shows a notice, and otherwise the buy button
 * sends the request and swaps to a progress view. mWaitingForPurchase marks that this screen's own
 * purchase is in flight. The observer's callbacks check it, so answers that arrive when nothing
 * was bought leave the view alone. Every popup clears the flag, and its OK button leads back to
 * the caller.
 */
package com.mivilor.client.facetones.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivilor.client.facetones.R;
import com.mivilor.client.facetones.billing.Consts.ResponseCode;
import com.mivilor.shared.GlobalStatics;

/**
 * The Go Pro screen: the buy button sends the purchase to the store; the store's answer is shown
 * (its {@link PurchaseObserver} calls back here). OK returns to the caller named by the extras
 * callbackPackage and callbackActivity, when both are given.
 */
public class FacetonesPurchaseActivity extends Activity {
  
  private FacetonesBillingManager mBillingManager;
  private boolean mWaitingForPurchase = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mBillingManager = FacetonesBillingManager.start(this);
    // Ads already off means the upgrade was applied earlier, so the screen goes straight to the
    // success popup.
    if (!GlobalStatics.getShowAds(getApplicationContext())) {
      showPopup(R.string.upgraded_to_go_pro_popup_text);
    } else if (!mBillingManager.supportsBilling()) {
      setContentView(R.layout.billing_not_supported);
    } else {
      setContentView(R.layout.facetones_billing);
      findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // purchasePro is false when the request could not be sent; the failure popup then shows
          // at once and the flag stays false.
          if (mBillingManager.purchasePro()) {
            mWaitingForPurchase = true;
            setContentView(R.layout.purchase_progress);
          } else {
            showPopup(R.string.upgraded_to_go_pro_popup_fail_text);
          }
        }
      });
    }
  }
  
  @Override
  protected void onDestroy() {
    // The next screen starts its own manager with itself as the activity.
    FacetonesBillingManager.start(null);
    super.onDestroy();
  }
  
  void showRequestPurchaseResponse(ResponseCode responseCode) {
    if (isFinishing() || !mWaitingForPurchase) {
      return;
    }
    // RESULT_OK only says the store took the request; the flag stays set so showPurchaseState can
    // judge the purchase state that follows.
    if (responseCode == ResponseCode.RESULT_OK) {
      ((TextView) findViewById(R.id.facetones_purchase_ok)).setText(
          R.string.waiting_for_purchase_stage_two);
    } else {
      showPopup(R.string.upgraded_to_go_pro_popup_fail_text);
    }
  }
  
  /**
   * Called after the manager has applied a purchase state, so the ads setting tells the result.
   */
  void showPurchaseState() {
    if (isFinishing()) {
      return;
    }
    if (!GlobalStatics.getShowAds(getApplicationContext())) {
      showPopup(R.string.upgraded_to_go_pro_popup_text);
    } else if (mWaitingForPurchase) {
      showPopup(R.string.upgraded_to_go_pro_popup_fail_text);
    }
  }
  
  private void showPopup(int textId) {
    mWaitingForPurchase = false;
    setContentView(R.layout.purchase_popup);
    ((TextView) findViewById(R.id.text_popup)).setText(textId);
    findViewById(R.id.ok_popup).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        returnToCaller();
      }
    });
  }
  
  private void returnToCaller() {
    String callbackPackage = getIntent().getStringExtra(BillingImpl.CALLBACK_PACKAGE);
    String callbackActivity = getIntent().getStringExtra(BillingImpl.CALLBACK_ACTIVITY);
    if (callbackPackage != null && callbackPackage.length() > 0 && callbackActivity != null
        && callbackActivity.length() > 0) {
      Intent back = new Intent();
      back.setClassName(callbackPackage, callbackActivity);
      // CLEAR_TOP with SINGLE_TOP brings an existing caller back to the front instead of stacking
      // a new copy; this screen finishes either way.
      back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(back);
    }
    finish();
  }
}
