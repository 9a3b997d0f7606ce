/*
 * Wraps a one-table SQLite database through SQLiteOpenHelper. The constructor opens it writable at
 * once, so every instance must be closed. ResponseHandler writes through updatePurchase, and
 * readers take all rows from queryAllPurchasedItems.
 */
package com.mivilor.client.facetones.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivilor.client.facetones.billing.Consts.PurchaseState;

/**
 * The items the store says the user owns: one row per product, "_id" is the product id. Only
 * PURCHASED puts a row in; CANCELED and REFUNDED take it out.
 */
public class PurchaseDatabase {
  private static final String DATABASE_NAME = "purchase.db";
  private static final int DATABASE_VERSION = 1;
  private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
  private static final String PURCHASED_PRODUCT_ID_COL = "_id";
  private static final String[] PURCHASED_COLUMNS = { PURCHASED_PRODUCT_ID_COL };
  
  private SQLiteDatabase mDb;
  private DatabaseHelper mDatabaseHelper;
  
  public PurchaseDatabase(Context context) {
    mDatabaseHelper = new DatabaseHelper(context);
    mDb = mDatabaseHelper.getWritableDatabase();
  }
  
  public void close() {
    mDatabaseHelper.close();
  }
  
  /**
   * Returns the quantity now owned (1 or 0).
   */
  public synchronized int updatePurchase(String productId, PurchaseState purchaseState) {
    if (purchaseState == PurchaseState.PURCHASED) {
      ContentValues values = new ContentValues();
      values.put(PURCHASED_PRODUCT_ID_COL, productId);
      // replace inserts a row, or overwrites the row with the same primary key, so a product
      // bought twice still has one row.
      mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
      return 1;
    }
    // Deleting a product that has no row removes nothing and still returns 0.
    mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?",
        new String[] { productId });
    return 0;
  }
  
  /**
   * The caller owns the cursor and must close it before closing this database, as the test's
   * storedPurchase does.
   */
  public Cursor queryAllPurchasedItems() {
    return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
  }
  
  private class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
      // Making the product id the primary key is what keeps at most one row per product.
      db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" + PURCHASED_PRODUCT_ID_COL
          + " TEXT PRIMARY KEY)");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
}
