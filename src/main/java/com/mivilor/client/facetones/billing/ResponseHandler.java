/*
 * Holds one static observer, read and replaced under the class lock. Each answer is forwarded only
 * when an observer is registered and is otherwise dropped. Forwarding only queues work on the
 * observer's handler, so the lock is held briefly.
 */
package com.mivilor.client.facetones.billing;

import android.content.Context;

import com.mivilor.client.facetones.billing.BillingService.RequestPurchase;
import com.mivilor.client.facetones.billing.BillingService.RestoreTransactions;
import com.mivilor.client.facetones.billing.Consts.PurchaseState;
import com.mivilor.client.facetones.billing.Consts.ResponseCode;

/**
 * Passes the store's answers to the registered {@link PurchaseObserver}. A purchase state is
 * stored in the {@link PurchaseDatabase} first, so it stays when no observer is registered.
 */
public class ResponseHandler {
  
  private static PurchaseObserver sPurchaseObserver;
  
  /**
   * The last observer registered replaces the earlier one.
   */
  public static synchronized void register(PurchaseObserver observer) {
    sPurchaseObserver = observer;
  }
  
  static synchronized void checkBillingSupportedResponse(boolean supported) {
    if (sPurchaseObserver != null) {
      sPurchaseObserver.postBillingSupported(supported);
    }
  }
  
  static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
    if (sPurchaseObserver != null) {
      sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
    }
  }
  
  static synchronized void responseCodeReceived(RestoreTransactions request,
      ResponseCode responseCode) {
    if (sPurchaseObserver != null) {
      sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
    }
  }
  
  static void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
      long purchaseTime, String developerPayload) {
    // A new database is opened and closed for each answer, outside the lock, so disk work never
    // blocks register or the other answers.
    PurchaseDatabase db = new PurchaseDatabase(context);
    // The quantity is 1 for PURCHASED and 0 for CANCELED or REFUNDED, and the observer receives it
    // along with the state.
    int quantity = db.updatePurchase(productId, purchaseState);
    db.close();
    synchronized (ResponseHandler.class) {
      if (sPurchaseObserver != null) {
        sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
            developerPayload);
      }
    }
  }
}
