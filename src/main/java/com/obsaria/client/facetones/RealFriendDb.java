/*
 * Keeps a set of social network ids in the real_friends SQLite table and answers membership
 * queries on it. One shared instance is created lazily by getInstance, which
 * getRealFriendDbAdapter also calls, and it opens the database in its constructor; the other
 * methods then get their database from mDbHelper. addRealFriend and deleteRealFriend both call
 * isRealFriend first, so adding an existing id inserts nothing and deleting an unknown id returns
 * true without touching the table.
 */
package com.obsaria.client.facetones;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mivilor.shared.Log;

import java.util.ArrayList;

public class RealFriendDb extends AbstractDbAdapter {

	public static final String DATABASE_TABLE 		 = "real_friends";
	public static final String KEY_ROWID             = "_id";
	public static final String KEY_SOCIAL_NETWORK_ID = "social_network_id";
	public static final String KEY_REAL_FRIEND 		 = "real_friend";
	
	
	/**
	 * Holds the adapter built by the first getInstance call; later calls ignore their Context
	 * argument.
	 */
	protected static RealFriendDb instance = null;
	
	
	
	/**
	 * Calls open() during construction, so the instance is opened before any other method runs.
	 */
	public RealFriendDb(Context ctx) {
		super(ctx);
		
		open();
		
	}
	
	public static RealFriendDb getInstance(Context ctx) {
		
		if (instance == null) {
			instance = new RealFriendDb(ctx);
		}
		
		return instance;
		
	}
	
	public void addRealFriend(String socialNetworkId) {	
		
		// The existence check keeps this method from adding a second row for the same id.
		if (isRealFriend(socialNetworkId))
				return;
		
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		
		
		// InsertHelper resolves the column indexes once and binds values to them; real_friend is
		// always bound as true.
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDb,
			    DATABASE_TABLE);
		final int socialNetworkIdColumn = ih.getColumnIndex(KEY_SOCIAL_NETWORK_ID);
		
		final int realFriendColumn = ih.getColumnIndex(KEY_REAL_FRIEND);
		
		ih.prepareForInsert();

	    // Bind the values
		ih.bind(socialNetworkIdColumn, socialNetworkId);
		ih.bind(realFriendColumn, true);
		
	   // Insert the row into the database.
	   ih.execute();
	   
	   ih.close(); 
		 
	}
	
	public boolean deleteRealFriend(String socialNetworkId) {
		
		// Seems we don't know this friend
		if (isRealFriend(socialNetworkId) == false)
			return true;
		
		// Delete
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		// Returns true when at least one row was deleted; the id is bound as a query argument
		// rather than joined into the SQL text.
		boolean affected = mDb.delete(DATABASE_TABLE, KEY_SOCIAL_NETWORK_ID 
								+ "=?", new String[] { String.valueOf(socialNetworkId) }) > 0;
		
		return affected;
	}
		 
	public boolean isRealFriend(String socialNetworkID) {
		
		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		
		Cursor mCursor = null;
		try {
			mCursor = mDb.query(DATABASE_TABLE, new String[] {
            		              KEY_ROWID,
								  KEY_SOCIAL_NETWORK_ID,
								  KEY_REAL_FRIEND, 
								  }, 
								  KEY_SOCIAL_NETWORK_ID + "=?", new String[] { String.valueOf(socialNetworkID) },
								  null, null, null);
			// Any row matching the id counts as membership; a query error is logged, reported
			// through Log.softCrash and treated as not a member.
			if (mCursor == null)
				return false;
		    
		    if (mCursor.moveToFirst()) 
		    	return true;
		    else
		    	return false;
		    	
		} catch(Exception e) {
			Log.log("REPORT",this.getClass().getName() + ".isRealFriend() " + e.getMessage());
			Log.softCrash();
		}finally {
			if (mCursor != null)
				mCursor.close();
		}
	
		return false;
	}

	
	public ArrayList<String> fetchAllRealFriends() {
		      
		ArrayList<String> realFriends = new ArrayList<String>();
		  
		SQLiteDatabase mDb = mDbHelper.getReadableDatabase(); 
		Cursor cursor = null;
			 
		try {
	         cursor = mDb.query(DATABASE_TABLE, new String[] {
	        		KEY_ROWID, KEY_SOCIAL_NETWORK_ID}, 
	                null, null, null, null, null);
	         
	         // Rows with a null or empty id are skipped. On an exception the method returns null
	         // rather than a partial list, so callers must handle null as well as an empty list.
	         if (cursor != null && cursor.moveToFirst()) {
	             
	             while(cursor.isAfterLast() == false) {
	            	 String friendSNId = cursor.getString(cursor.getColumnIndex(KEY_SOCIAL_NETWORK_ID));
	            	 if (friendSNId != null && friendSNId.length() > 0)
	            		 realFriends.add(friendSNId);
	            	 cursor.moveToNext();
	             }
	         }
		} catch(Exception e) {
			Log.log("REPORT",this.getClass().getName() + ".fetchAllRealFriends() " + e.getMessage());
			realFriends = null;
		}finally {
			if (cursor != null)
				cursor.close();
		}

		return realFriends;
	}
	
	public static RealFriendDb  getRealFriendDbAdapter(Context context) {
		return getInstance(context);
	}
	
}
