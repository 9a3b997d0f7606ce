/*
 * Sends purchase, restore and billing-supported requests to MarketBillingService and turns its
 * numeric answers into the Consts enums for ResponseHandler. A purchase or restore is kept in
 * mSentRequests under the id the store returns. The store's later response code finds it again by
 * that id and removes it. Purchase-state changes carry no request id; they go straight to
 * ResponseHandler with the context from setContext, so setContext has to be called before the
 * store can report a purchase.
 */
package com.mivilor.client.facetones.billing;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;
import com.mivilor.client.facetones.billing.Consts.PurchaseState;
import com.mivilor.client.facetones.billing.Consts.ResponseCode;
import com.mivilor.shared.Log;

import java.util.HashMap;

/**
 * Sends the app's requests to the store's billing service and hands the store's answers to
 * {@link ResponseHandler}.
 */
public class BillingService {
  
  /**
   * Handed to ResponseHandler.purchaseResponse, which opens the PurchaseDatabase with it; it stays
   * null until setContext is called.
   */
  private Context mContext;
  
  /** Requests sent to the store, by request id, until the store answers them. */
  private final HashMap<Long, Object> mSentRequests = new HashMap<Long, Object>();
  
  public static class RequestPurchase {
    public final String mProductId;
    public final String mDeveloperPayload;
    
    public RequestPurchase(String productId, String developerPayload) {
      mProductId = productId;
      mDeveloperPayload = developerPayload;
    }
  }
  
  public static class RestoreTransactions {
  }
  
  private final MarketBillingService.Listener mStoreListener = new MarketBillingService.Listener() {
    
    public void onResponseCode(long requestId, int responseCode) {
      // remove both finds and forgets the request. An id that was never recorded, or was already
      // answered, gives null; then only the log line is written and no observer hears the code.
      Object request = mSentRequests.remove(requestId);
      ResponseCode code = ResponseCode.valueOf(responseCode);
      Log.log("REPORT", "BillingService response " + requestId + ": " + code);
      if (request instanceof RequestPurchase) {
        ResponseHandler.responseCodeReceived((RequestPurchase) request, code);
      } else if (request instanceof RestoreTransactions) {
        ResponseHandler.responseCodeReceived((RestoreTransactions) request, code);
      }
    }
    
    public void onPurchaseStateChanged(int purchaseState, String productId, long purchaseTime,
        String developerPayload) {
      ResponseHandler.purchaseResponse(mContext, PurchaseState.valueOf(purchaseState), productId,
          purchaseTime, developerPayload);
    }
  };
  
  public void setContext(Context context) {
    mContext = context;
  }
  
  /**
   * Asks the store whether it can sell; the registered observer also hears the answer.
   */
  public boolean checkBillingSupported() {
    int responseCode = MarketBillingService.checkBillingSupported(mStoreListener);
    // Any number outside the known codes maps to RESULT_ERROR, so only an exact RESULT_OK counts
    // as supported.
    boolean supported = ResponseCode.valueOf(responseCode) == ResponseCode.RESULT_OK;
    ResponseHandler.checkBillingSupportedResponse(supported);
    return supported;
  }
  
  /**
   * Returns false when the store did not take the request.
   */
  public boolean requestPurchase(String productId, String developerPayload) {
    long requestId = MarketBillingService.requestPurchase(mStoreListener, productId,
        developerPayload);
    // A negative id means the store refused the request; nothing is recorded, so no later response
    // code can be matched to it.
    if (requestId < 0) {
      return false;
    }
    mSentRequests.put(requestId, new RequestPurchase(productId, developerPayload));
    return true;
  }
  
  /**
   * The store answers with the state of every managed item the user owns.
   */
  public boolean restoreTransactions() {
    long requestId = MarketBillingService.restoreTransactions(mStoreListener);
    if (requestId < 0) {
      return false;
    }
    mSentRequests.put(requestId, new RestoreTransactions());
    return true;
  }
}
