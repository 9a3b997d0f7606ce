/*
 * Runs in-app billing for the Pro upgrade and keeps the shared show-ads flag in step with what was
 * bought. The constructor posts setup to the UI thread: it creates the billing service, observer,
 * handler and purchase database, registers the observer, and, only if billing is supported, scans
 * stored purchases on a background thread and keeps a managed cursor. Service callbacks reach the
 * observer, which posts notifications, updates the ads flag and owned set, and triggers a one-time
 * transaction restore recorded in the activity's preferences. start() hands out one shared
 * instance, and purchasePro() requests the first catalog entry once setup has run.
 */
package com.mivilor.client.facetones.billing;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import com.mivilor.client.facetones.R;
import com.mivilor.client.facetones.billing.BillingService.RequestPurchase;
import com.mivilor.client.facetones.billing.BillingService.RestoreTransactions;
import com.mivilor.client.facetones.billing.Consts.PurchaseState;
import com.mivilor.client.facetones.billing.Consts.ResponseCode;
import com.mivilor.shared.GlobalStatics;
import com.mivilor.shared.Log;

import java.util.HashSet;
import java.util.Set;

public class FacetonesBillingManager {
  
  /**
   * Preference key; once stored as true, restoreDatabase no longer calls restoreTransactions.
   */
  private static final String DB_INITIALIZED = "db_initialized";
  
  /**
   * purchasePro reads entry 0, so the Pro SKU has to stay first.
   */
  private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
      new CatalogEntry("facetones_go_pro", R.string.facetones_pro, Managed.MANAGED),
      new CatalogEntry("android.test.purchased", R.string.android_test_purchased,
          Managed.UNMANAGED),
      new CatalogEntry("android.test.canceled", R.string.android_test_canceled,
          Managed.UNMANAGED),
      new CatalogEntry("android.test.refunded", R.string.android_test_refunded, Managed.UNMANAGED),
      new CatalogEntry("android.test.item_unavailable", R.string.android_test_item_unavailable,
          Managed.UNMANAGED), };
  
  private Activity mActivity;
  private Cursor mOwnedItemsCursor;
  /**
   * Changed only by observer callbacks: added on a Pro purchase, removed on cancel or refund.
   */
  private Set<String> mOwnedItems = new HashSet<String>();
  private PurchaseDatabase mPurchaseDatabase;
  
  private BillingService mBillingService;
  private Handler mHandler;
  private MivilorPurchaseObserverNoGui mFacetonesPurchaseObserver;
  
  /**
   * Set only inside the UI-thread setup, so it reads false until that runnable has run, and stays
   * false if the check fails.
   */
  private boolean supportsBilling = false;
  
  /**
   * Held by start(), which reuses it for every later non-null activity.
   */
  protected static FacetonesBillingManager _instance;
  
  /**
   * All billing fields stay null until the posted runnable runs; runOnUiThread runs it at once
   * only when called on the UI thread.
   */
  public FacetonesBillingManager(final Activity activity) {
    mActivity = activity;
    
    // Billing objects are created on the UI thread
    mActivity.runOnUiThread(new Runnable() {
      
      @Override
      public void run() {
        mBillingService = new BillingService();
        mBillingService.setContext(mActivity.getApplicationContext());
        
        // Created on the UI thread, so it binds to the main looper and observer callbacks are
        // posted there.
        mHandler = new Handler();
        mFacetonesPurchaseObserver = new MivilorPurchaseObserverNoGui(mActivity, mHandler);
        mPurchaseDatabase = new PurchaseDatabase(mActivity.getApplicationContext());
        
        // Registered before checkBillingSupported so the supported response can reach
        // onBillingSupported.
        ResponseHandler.register(mFacetonesPurchaseObserver);
        if (mBillingService.checkBillingSupported()) {
          supportsBilling = true;
          initializeOwnedItems();
          
          mOwnedItemsCursor = mPurchaseDatabase.queryAllPurchasedItems();
          // The activity now owns this cursor's lifecycle; it is null when billing is unsupported.
          mActivity.startManagingCursor(mOwnedItemsCursor);
        }
      }
    });
  }
  
  public boolean supportsBilling() {
    return supportsBilling;
  }
  
  /**
   * Asks the database if the user has already purchased items. This
   * happens asynchronously.
   */
  private void initializeOwnedItems() {
    new Thread(new Runnable() {
      public void run() {
        doInitializeOwnedItems();
      }
    }).start();
  }
  
  /**
   * Runs off the UI thread. Ads are switched on first, then off if any stored id is the Pro or
   * test-purchased SKU: rows {"x", "facetones_go_pro"} end with ads off, an empty table leaves
   * them on, and a null cursor leaves the flag untouched.
   */
  private void doInitializeOwnedItems() {
    Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
    if (cursor == null) {
      return;
    }
    
    final Set<String> ownedItems = new HashSet<String>();
    try {
      int productIdCol = cursor.getColumnIndexOrThrow("_id");
      GlobalStatics.setShowAds(mActivity.getApplicationContext(), true);
      while (cursor.moveToNext()) {
        String productId = cursor.getString(productIdCol);
        ownedItems.add(productId);
        if (productId.compareTo("android.test.purchased")==0
        		||productId.compareTo("facetones_go_pro")==0) {
        	GlobalStatics.setShowAds(mActivity.getApplicationContext(), false);
        }
      }
    } finally {
      // Closes the cursor even when the "_id" column lookup throws.
      cursor.close();
    }
  }
  
  /**
   * A {@link PurchaseObserver} is used to get callbacks from the billing service.
   */
  private class MivilorPurchaseObserverNoGui extends PurchaseObserver {
    public MivilorPurchaseObserverNoGui(Activity activity, Handler handler) {
      super(activity, handler);
    }
    
    /**
     * Called with whether billing is supported; restores transactions if so.
     */
    @Override
    public void onBillingSupported(boolean supported) {
      // Restores only when billing is supported, and restoreDatabase skips it once the preference
      // flag is set.
      Log.log("REPORT", "Billing supported: " + supported);
      if (supported) {
        restoreDatabase();
      }
    }
    
    @Override
    public void onPurchaseStateChange(PurchaseState purchaseState,
        String itemId, int quantity, long purchaseTime,
        String developerPayload) {
      // A PURCHASED state counts only for the Pro SKU; purchased test SKUs change nothing here.
      if (purchaseState == PurchaseState.PURCHASED 
          && itemId.compareTo("facetones_go_pro")==0) {
        doPostNotification(
            mActivity.getString(R.string.purchase_notification_youhave_title),
            mActivity.getString(R.string.purchase_notification_youhave_body),
            true);
        mOwnedItems.add(itemId);
        GlobalStatics.setShowAds(mActivity.getApplicationContext(), false);
      }
      else if (purchaseState == PurchaseState.CANCELED) {
        doPostNotification(
            mActivity.getString(R.string.purchase_notification_fail_title),
            mActivity.getString(R.string.purchase_notification_fail_body),
            true);
        mOwnedItems.remove(itemId);
        GlobalStatics.setShowAds(mActivity.getApplicationContext(), true);
      }
      else if (purchaseState == PurchaseState.REFUNDED) {
         doPostNotification(
             mActivity.getString(R.string.purchase_notification_refunded_title),
             mActivity.getString(R.string.purchase_notification_refunded_body),
             true);
         mOwnedItems.remove(itemId);
         GlobalStatics.setShowAds(mActivity.getApplicationContext(), true);        
      }
      // Requeried after every state change, including states that match no branch above.
      if (mOwnedItemsCursor != null) {
        mOwnedItemsCursor.requery();
      }
    }
    
    private void doPostNotification(String ticker, String bodyText, boolean soundOn) {
      CharSequence tickerText = ticker;
      CharSequence contentText = bodyText;
      Context context = mActivity.getApplicationContext();
      Intent notificationIntent = new Intent(mActivity.getApplicationContext(), FacetonesPurchaseActivity.class);
      // Tapping the notification opens the purchase activity (request code 0, no flags).
      PendingIntent contentIntent = PendingIntent.getActivity(mActivity.getApplicationContext(), 0, notificationIntent, 0);
      Notification notification = new Notification(R.drawable.bg_notifiction_icon_top_trey,tickerText, System.currentTimeMillis());
      notification.setLatestEventInfo(context, tickerText, contentText, contentIntent);
      notification.contentIntent = contentIntent;
      
      if (soundOn)  {
        notification.defaults |= Notification.DEFAULT_SOUND;
      }
      
      // Auto-cancel removes the notification when it is tapped.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
      
      // A fixed id means each new purchase notification replaces the one before.
      final int PURCHASE_NOTIFICATION = 12345;
      nm.notify(PURCHASE_NOTIFICATION, notification);
    }
    
    @Override
    public void onRequestPurchaseResponse(RequestPurchase request,
        ResponseCode responseCode) {
      Log.log("REPORT", request.mProductId + ": " + responseCode);
      // Only logs; ownership and ads change later, in onPurchaseStateChange.
      if (responseCode == ResponseCode.RESULT_OK) {
        Log.log("REPORT", "onRequestPurchaseResponse purchase was successfully sent to server");
        Log.log("REPORT", "onRequestPurchaseResponse " + request.mProductId + " sending purchase request");
      } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
        Log.log("REPORT", "onRequestPurchaseResponse user canceled purchase");
        Log.log("REPORT", "onRequestPurchaseResponse " + request.mProductId + " dismissed purchase dialog");
      } else {
        Log.log("REPORT", "purchase failed");
        Log.log("REPORT", "onRequestPurchaseResponse " + request.mProductId + " request purchase returned " + responseCode);
      }
    }
    
    @Override
    public void onRestoreTransactionsResponse(RestoreTransactions request,
        ResponseCode responseCode) {
      if (responseCode == ResponseCode.RESULT_OK) {
        Log.log("REPORT", "completed RestoreTransactions request");
        // Update the shared preferences so that we don't perform 
        // a RestoreTransactions again
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(DB_INITIALIZED, true);
        edit.commit();
      } else {
        // The flag stays false, so the next onBillingSupported with supported true retries the
        // restore.
        Log.log("REPORT", "RestoreTransactions error: " + responseCode);
      }
    }
  }
  
  /**
   * A null activity clears the instance so the next call builds a new one; otherwise an existing
   * instance is returned as is, even for a different activity.
   */
  public static FacetonesBillingManager start(Activity activity) {
	  if(activity == null){
	    _instance = null;
      }
	  else {
	    if(_instance == null){
	      _instance = new FacetonesBillingManager(activity);
	    }
      }
	  return _instance;
  }
  
  /**
   * Returns false while the UI-thread setup has not yet created the service; otherwise it returns
   * requestPurchase's result, sent with a null developer payload.
   */
  public boolean purchasePro() {
    boolean rc = false;
    if (mBillingService != null) {
      CatalogEntry e = CATALOG[0];
      Log.log("REPORT", "Requesting billing services sku=" + e.sku + " productName=" + e.nameId);
      rc = mBillingService.requestPurchase(e.sku, null);
    }
    return rc;
  }
  
  private static class CatalogEntry {
    public String sku;
    public int nameId;
    public Managed managed;
    
    public CatalogEntry(String sku, int nameId, Managed managed) {
      this.sku = sku;
      this.nameId = nameId;
      this.managed = managed;
    }
    
  }

  private enum Managed { MANAGED, UNMANAGED }
  
  /**
   * Restores at most until one RestoreTransactions succeeds, since only that success writes the
   * flag.
   */
  private void restoreDatabase() {
    SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
    if (!initialized) {
      mBillingService.restoreTransactions();
    }
  }
}
