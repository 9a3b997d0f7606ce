package com.obsaria.client.facetones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mivilor.shared.Log;
import com.mivilor.shared.StatusNotifier;
import com.mivilor.shared.MivilorUtilities;
import com.obsaria.client.facetones.facebook.FacebookStatus;

/**
 * Keeps the latest status per phone number, with numbers stored in normalized form. Use
 * getInstance to get the shared instance.
 */
public class FacebookStatusDb extends AbstractDbAdapter {
	

    public static final String DATABASE_TABLE = "facebook_status";
    // Table columns
    public static final String KEY_ROWID = "_id";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_STATUS = "status";
    public static final String KEY_TIMESTAMP = "timestamp";
    

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public FacebookStatusDb(Context ctx) {
    	super(ctx);
        // The database is opened once here. None of the methods below open it again.
        open(); // open for record update
    }
    
	// Singleton instance
	protected static FacebookStatusDb instance = null;
	
	/**
	 * The context from the first call is kept for the life of the instance. Later contexts are
	 * ignored.
	 */
	public static FacebookStatusDb getInstance(Context ctx) {
		if (instance == null) {
			instance= new FacebookStatusDb(ctx);
		}
		
		return instance;
	}

    /**
     * Create a new row if the phone number does not exist or 
     * update the existing status in the database using the details provided.
     * Empty statuses are ignored.
     */
    public void addStatus(String phoneNumber, FacebookStatus status) {
    	
    	if (status == null || status.status == null || status.status.length() == 0) {
    		Log.log("DEBUG", "FacebookStatusDb.addStatus status is empty, not overwriting in status db!");
    		return;
    	}

        Log.log("DEBUG", "FacebookStatusDb.addStatus phoneNumber="+phoneNumber+" status="+status.toString(mCtx));

    	// All the numbers must be stored in normalized form.	
    	String normalizedPhone = MivilorUtilities.normalizePhoneNumber(phoneNumber);
        Log.log("DEBUG", "FacebookStatusDb.addStatus normalizedPhone="+normalizedPhone);
    	   
    	// hasStatus does not normalize its argument, so it must receive the normalized number.
    	if (hasStatus(normalizedPhone)) 
    		this.updateStatus(normalizedPhone, status);
    	else {
    		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
	   
    		// Column indexes are resolved once and values are then bound by index.
    		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDb, DATABASE_TABLE);
	   
		    final int phoneColumn = ih.getColumnIndex(KEY_PHONE);
		    final int statusColumn = ih.getColumnIndex(KEY_STATUS);
		    final int timestampColumn = ih.getColumnIndex(KEY_TIMESTAMP);
	  
		    ih.prepareForInsert();
		   
		    // Create row's content.
		    ih.bind(statusColumn, status.status);	    
		    ih.bind(phoneColumn, normalizedPhone);
		    // The timestamp is stored as decimal text. fetchStatus turns it back into a long with
		    // Long.parseLong.
		    ih.bind(timestampColumn, Long.toString(status.statusTimestamp));
		   
		    // Run the query.
		    ih.execute();
		    ih.close();
    	}

    }


    /**
     * Delete the status stored for the given phone number
     * 
     * @param phoneNo phone number whose status to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteStatus(String phoneNo) {
    	
    	String phoneNumber = MivilorUtilities.normalizePhoneNumber(phoneNo);
    	
    	SQLiteDatabase mDb = null;
    	mDb = mDbHelper.getWritableDatabase();
    	
    	// Listeners for this number are unregistered even when no row exists.
    	StatusNotifier.get().unregister(null,phoneNumber);
    	
    	// Deletes every row for the number. Returns true only if at least one row was removed.
    	return mDb.delete(DATABASE_TABLE, KEY_PHONE+"=?", new String[] {String.valueOf(phoneNumber)}) > 0;

    }

    /**
     * Update the status stored for the given phone number.
     * 
     * @param phoneNumber phone number whose row to update
     * @param status new status and its timestamp
     * @return true if the row was successfully updated, false otherwise
     */
    public boolean updateStatus(String phoneNumber, FacebookStatus status) {

        Log.log("DEBUG", "FacebookStatusDb.updateStatus phoneNumber="+phoneNumber+" status="+status);
        // findPhone normalizes the number again. Only the first row found for the number is
        // updated, matched by its _id.
        String rowId = findPhone(phoneNumber);

        ContentValues values = new ContentValues();
        values.put(KEY_PHONE, phoneNumber);
        values.put(KEY_STATUS, status.status);   
        values.put(KEY_TIMESTAMP, Long.toString(status.statusTimestamp));
        
        SQLiteDatabase mDb = null;
        mDb = mDbHelper.getWritableDatabase();

        return mDb.update(DATABASE_TABLE, values, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return FacebookStatus based on phone number.
     * 
     * @param phone phone number.
     * @return FacebookStatus (with an empty status if none is stored) or null on error.
     */
    public FacebookStatus fetchStatus(final String phone) {
        
    	// All the numbers must be stored in normalized form.
    	String phoneNo = MivilorUtilities.normalizePhoneNumber(phone);
        
        Log.log("DEBUG", "FacebookStatusDb.fetchStatus phoneNumber="+phone);
        
        FacebookStatus rc = null;
        
        String retString = "";
        long timestamp = 0L;
        Cursor cursor = null;
        boolean moved = false;
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        
        try {
            // Returns the first row whose status is non-empty. If no row has text, the status is
            // "" and the timestamp comes from the last row read, or 0 when no row matches.
            cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_STATUS, KEY_TIMESTAMP}, KEY_PHONE+"=?", new String[] {String.valueOf(phoneNo)}, null, null, null);
            Log.log("DEBUG", "FacebookStatusDb.fetchStatus dbSize="+DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE));            

            retString = "";
            moved = cursor.moveToFirst();
    	    if (cursor != null && moved) 
    	    {
        		while (!cursor.isAfterLast()) 
        		{
       				retString = cursor.getString(cursor.getColumnIndex(KEY_STATUS));
       				String timestampStr = cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP));
       				
       				try {
       					// An unparsable timestamp keeps the previous value, starting at 0.
       					timestamp = Long.parseLong(timestampStr);
       				}
       				catch (NumberFormatException e) {
       				}
       				if (retString != null && retString.length() > 0) {
                        Log.log("DEBUG", "FacebookStatusDb.fetchStatus found status ="+retString);
       					break;
       				}
       				cursor.moveToNext();
        		}
        	}

    	    rc = new FacebookStatus(retString, timestamp);

        } catch (Exception ex) {
        	rc = null;
    		Log.log("REPORT", getClass().getName()+".fetchStatus() "+ex.getMessage());
    		Log.log("DEBUG", MivilorUtilities.getStackTrace(ex));
    		Log.softCrash();
        } finally {
        	try {
            	if (cursor != null)
            		cursor.close();
        	} catch (Exception e) {
        		// DO NOTHING!
        	}
        }
    	
	    return rc;
        
    }

    
    /**
     * Returns the _id of the first matching row as text. Returns "" when no row matches and null
     * on error.
     */
    public String findPhone(final String phone) {
        
    	// All the numbers must be stored in normalized form.
    	String phoneNo = MivilorUtilities.normalizePhoneNumber(phone);
        
        Log.log("DEBUG", "FacebookStatusDb.findPhone phoneNumber="+phone);
        
        String retString = "";
        Cursor cursor = null;
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        
        try {
        	
            cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_STATUS, KEY_TIMESTAMP}, KEY_PHONE+"=?", new String[] {String.valueOf(phoneNo)}, null, null, null);
    	    if (cursor != null && cursor.moveToFirst()) 
    	    {
        		while (!cursor.isAfterLast()) 
        		{
       				retString = cursor.getString(cursor.getColumnIndex(KEY_ROWID));
       				if (retString != null && retString.length() > 0) {
                        break;
       				}
       			
       				cursor.moveToNext();
        		}
        	}

    	    Log.log("DEBUG", "FacebookStatusDb.findPhone found at row="+retString);

        } catch (Exception ex) {
        	retString = null;
    		Log.log("REPORT", getClass().getName()+".findPhone() "+ex.getMessage());
    		Log.log("DEBUG", MivilorUtilities.getStackTrace(ex));
    		Log.softCrash();
        } finally {
        	try {
            	if (cursor != null)
            		cursor.close();
        	} catch (Exception e) {
        		// DO NOTHING!
        	}
        }
    	
	    return retString;
        
    }

    
    /**
     * Compares the phone column with the argument exactly, without normalizing. A database error
     * also yields false.
     */
    public boolean hasStatus(final String phone) {
        
        Log.log("DEBUG", "FacebookStatusDb.hasStatus ");
        
        Cursor cursor = null;
        SQLiteDatabase mDb = null;
        
        mDb = mDbHelper.getReadableDatabase();
        
        try {
            cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_STATUS, KEY_TIMESTAMP}, KEY_PHONE+"=?", new String[] {String.valueOf(phone)}, null, null, null);
    	    if (cursor != null && (cursor.moveToFirst()) == true) 
    	    {
    	        Log.log("DEBUG", "FacebookStatusDb.hasStatus true");
        		return true;
        	}
        	else {
        		Log.log("DEBUG", "FacebookStatusDb.hasStatus false");
        		return false;
        	}
        } catch (Exception ex) {
    		Log.log("REPORT", getClass().getName()+".hasStatus() "+ex.getMessage());
    		Log.log("DEBUG", MivilorUtilities.getStackTrace(ex));
    		Log.softCrash();
        } finally {
        	try {
            	if (cursor != null)
            		cursor.close();
        	} catch (Exception e) {
        		// DO NOTHING!
        	}
        }
    	
	    return false;        
    }

    /**
     * Returns the RealFriendDb singleton, not this adapter.
     */
    public static RealFriendDb getRealFriendDbAdapter(Context context) {
        return RealFriendDb.getInstance(context);
    }
}
