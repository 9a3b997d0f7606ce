/*
 * Base class for whatever reacts to billing answers. ResponseHandler may call the post methods
 * from any thread; each one queues a Runnable on mHandler, so the abstract callback runs on that
 * handler's thread with the captured values. For purchase states and purchase response codes, the
 * subclass callback runs first and only then the purchase screen refreshes, so the screen sees
 * what the subclass has applied.
 */
package com.mivilor.client.facetones.billing;

import android.app.Activity;
import android.os.Handler;

import com.mivilor.client.facetones.billing.BillingService.RequestPurchase;
import com.mivilor.client.facetones.billing.BillingService.RestoreTransactions;
import com.mivilor.client.facetones.billing.Consts.PurchaseState;
import com.mivilor.client.facetones.billing.Consts.ResponseCode;

/**
 * Hears the store's answers (through {@link ResponseHandler}) on the handler's thread. After each
 * answer, a purchase screen given as the activity shows it.
 */
public abstract class PurchaseObserver {
  /**
   * Only a FacetonesPurchaseActivity is told about answers; any other activity, or null, just gets
   * the abstract callbacks.
   */
  private final Activity mActivity;
  private final Handler mHandler;
  
  public PurchaseObserver(Activity activity, Handler handler) {
    mActivity = activity;
    mHandler = handler;
  }
  
  public abstract void onBillingSupported(boolean supported);
  
  public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
      int quantity, long purchaseTime, String developerPayload);
  
  public abstract void onRequestPurchaseResponse(RequestPurchase request,
      ResponseCode responseCode);
  
  public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
      ResponseCode responseCode);
  
  void postBillingSupported(final boolean supported) {
    mHandler.post(new Runnable() {
      public void run() {
        onBillingSupported(supported);
      }
    });
  }
  
  void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
      final int quantity, final long purchaseTime, final String developerPayload) {
    mHandler.post(new Runnable() {
      public void run() {
        onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
        // showPurchaseState reads the ads setting, which is why it must run after
        // onPurchaseStateChange.
        if (mActivity instanceof FacetonesPurchaseActivity) {
          ((FacetonesPurchaseActivity) mActivity).showPurchaseState();
        }
      }
    });
  }
  
  void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
    mHandler.post(new Runnable() {
      public void run() {
        onRequestPurchaseResponse(request, responseCode);
        if (mActivity instanceof FacetonesPurchaseActivity) {
          ((FacetonesPurchaseActivity) mActivity).showRequestPurchaseResponse(responseCode);
        }
      }
    });
  }
  
  void postRestoreTransactionsResponse(final RestoreTransactions request,
      final ResponseCode responseCode) {
    mHandler.post(new Runnable() {
      public void run() {
        // Restore answers reach only the subclass; the screen is not updated for them.
        onRestoreTransactionsResponse(request, responseCode);
      }
    });
  }
}
