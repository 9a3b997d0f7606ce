/*
 * Maps the store's integer answers to enums by position, so the order of the constants is the
 * numbering and must not change.
 */
package com.mivilor.client.facetones.billing;

/**
 * The store's answers, numbered as the store numbers them (valueOf takes the store's number).
 */
public class Consts {
  
  public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;
    
    /**
     * An unknown number is an error.
     */
    public static ResponseCode valueOf(int index) {
      // Example: 3 gives RESULT_BILLING_UNAVAILABLE, while 7 or -1 fall outside the seven values
      // and give RESULT_ERROR.
      ResponseCode[] values = ResponseCode.values();
      if (index < 0 || index >= values.length) {
        return RESULT_ERROR;
      }
      return values[index];
    }
  }
  
  public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;
    
    /**
     * An unknown number never counts as a purchase.
     */
    public static PurchaseState valueOf(int index) {
      // Example: 0 is PURCHASED and 2 is REFUNDED, while 5 becomes CANCELED, which
      // PurchaseDatabase treats as not owned.
      PurchaseState[] values = PurchaseState.values();
      if (index < 0 || index >= values.length) {
        return CANCELED;
      }
      return values[index];
    }
  }
}
