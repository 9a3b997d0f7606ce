/*
 * Stores and queries rows in the SQLite "matches" table, each linking a phone contact (lookup key
 * and numeric contact id) to a social network id, a profile thumbnail id and a match type. One
 * shared adapter comes from getInstance and calls open() in its constructor; after that, every
 * method asks the inherited mDbHelper for a readable or writable database on each call. Match
 * types are stored as text "1" (automatic), "2" (by hand) and "-1" (removed), and several lookups
 * keep only the real types through an SQL IN list. MatchesData carries either a full row for
 * inserts, or a column/value pair (plus ContentValues for updates) for updates, deletes and
 * key-based checks.
 */
package com.obsaria.client.facetones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.mivilor.shared.Log;

import java.util.ArrayList;

public class MatchesDbAdapter extends AbstractDbAdapter {
	
	protected static MatchesDbAdapter instance = null;
	
	/**
	 * Builds the adapter on the first call with the given context; later calls ignore ctx and
	 * return the same object.
	 */
	public static MatchesDbAdapter getInstance(Context ctx){
		if (instance == null){
			instance = new MatchesDbAdapter(ctx);
		}
		return instance;
	}
    	
    public static final String KEY_ROWID = BaseColumns._ID;
    public static final String KEY_CONTACT_ID = "contact_id";
    public static final String KEY_SOCIAL_NETWORK_ID = "social_network_id";
    public static final String KEY_PROFILE_THUMBNAIL_ID = "profile_thumbnail_id";
    public static final String KEY_CONTACT_LOOKUP_ID = "lookup_id";
    public static final String KEY_MATCH_TYPE_RAW = "match_type";
    
    public static final String DATABASE_TABLE = "matches";
    
    //convenient identifiers of match types
    public static final String SN_AUTO_MATCHING = "1"; 
    public static final String SN_HAND_MATCHING = "2";
    public static final String SN_REMOVED_MATCHING = "-1"; 
    /**
     * Joined with commas so it can sit inside an SQL IN (...) clause: with the values above it
     * reads "1, 2, -1".
     */
    public static final String SN_ALL_MATCHING = SN_AUTO_MATCHING + ", " + SN_HAND_MATCHING + ", " + SN_REMOVED_MATCHING; //used for getting all matches in one query 
    /**
     * Reads "1, 2", so an IN clause built from it matches automatic and hand matches and leaves
     * out removed ones.
     */
    public static final String SN_ALL_REAL_MATCHING = SN_AUTO_MATCHING + ", " + SN_HAND_MATCHING;
    
    /**
     * Holds the same table name as DATABASE_TABLE, and this is the constant the queries below use.
     */
    public static final String MATCHES_TABLE = "matches";
    
    /**
     * Each constructor fills a different subset of fields: the row constructor leaves
     * lookupKeyArgs and contentValues null, so its objects suit insertMatching and addMatching,
     * while the other two suit updateMatching, deleteMatching and hasMatching by key.
     */
    public static class MatchesData extends DatabaseData {

    		/**
    		 * Two-element pair: [0] is a column name pasted into the WHERE clause, and [1] is the
    		 * value bound to its "?", for example {"lookup_id", "abc"}.
    		 */
    		String[] lookupKeyArgs;
    		ContentValues contentValues;
    		String contactLookupId;
    		int contactId;
        String snId;
        String profileThumbId;
        String matchType;
    	
    	MatchesData(String lookupId, int contactId, String snId, String profileThumnId, String matchType){
    		
    		this.contactLookupId = lookupId;
    		this.contactId = contactId;
    		this.snId = snId;
    		this.profileThumbId = profileThumnId;
    		this.matchType = matchType;

    	}
    	
    	//constructor for update()
    	MatchesData(int type, String[] lookupKeyArgs, ContentValues cv){
    		
    		 this.lookupKeyArgs = lookupKeyArgs;
    		 this.contentValues = cv;
    		 
    		 setTableName(type, MATCHES_TABLE);
    	
    	}

    	MatchesData(int type, String[] lookupKeyArgs){
    		
    		this.lookupKeyArgs = lookupKeyArgs;
    		
    		setTableName(type, MATCHES_TABLE);
    	
    	}
    	
    	
    	/**
    	 * Stores the values on the type and tableName fields, which DatabaseData must declare
    	 * because this class does not.
    	 */
    	@Override
    	protected void setTableName(int type, String tableName){
    		
    		this.type = type;
    		this.tableName = tableName;
    		
    	}

    	
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public MatchesDbAdapter(Context ctx) {
    		super(ctx);
    		open();
    }


    /**
     * @return the social network ids of all matches, or null if reading failed
     */
    public ArrayList<String> fetchAllMatches() {
		
    		// fetchAllMatches reads every row whatever its match type, removed ones included, and
    		// keeps only non-empty social network ids.
    		String snId = "";
    		ArrayList<String> matches = new ArrayList<String>();
		
    		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		Cursor cursor = null;
		
		try{

			cursor = mDb.query(MATCHES_TABLE, new String[] {
					KEY_ROWID, KEY_SOCIAL_NETWORK_ID
					}, null, null, null, null, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				
				while(!cursor.isAfterLast()) {
					
					snId = cursor.getString(cursor.getColumnIndex(KEY_SOCIAL_NETWORK_ID));
				
					if (snId != null && snId.length() > 0) {
						
						matches.add(snId);
						Log.log("DEBUG", "matched friend: http://www.facebook.com/profile.php?id=" + snId);
					}
					
					cursor.moveToNext();
				
				}
			}
			
		}catch(Exception e){
			
    			Log.log("REPORT", getClass().getName() + ".fetchAllMatches() " + e.getMessage());
			
			// On any failure the caller gets null rather than a partly filled list.
			matches = null;
		}finally{
			// Runs on both the normal and the failing path, so the cursor is released either way.
			if (cursor != null)
				cursor.close();
		}
			
        return matches;

    }
    

    public void addMatching(Context context, ArrayList<MatchesData> matchedFriendIdsList) {
    	
    		// An empty list returns before a writable database is requested; a null list throws
    		// here.
    		if (matchedFriendIdsList.size() == 0) {
    			
    			return;
    			
    		}
    		
    		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    		
    		int contactIdLookupColumn, contactIdColumn, snIdColumn, profileThumbIdColumn, matchTypeIdColumn;
    		
    		// One compiled insert is reused for every row, so the column indexes are looked up
    		// once below, not per row.
    		InsertHelper ih = new InsertHelper(mDb, MATCHES_TABLE);

    		 contactIdLookupColumn = ih.getColumnIndex(KEY_CONTACT_LOOKUP_ID);
    		 contactIdColumn = ih.getColumnIndex(KEY_CONTACT_ID);
        snIdColumn = ih.getColumnIndex(KEY_SOCIAL_NETWORK_ID);
        profileThumbIdColumn = ih.getColumnIndex(KEY_PROFILE_THUMBNAIL_ID);
        matchTypeIdColumn = ih.getColumnIndex(KEY_MATCH_TYPE_RAW);
        
        for(MatchesData matchesData : matchedFriendIdsList) {

        		// Rows without a lookup id are skipped with no error.
        		if (matchesData.contactLookupId != null){
		        	
            // Starts a fresh row before binding, so values bound for the previous item do not
            // carry over.
            ih.prepareForInsert();
            ih.bind(contactIdLookupColumn, matchesData.contactLookupId);
            ih.bind(contactIdColumn, matchesData.contactId);
            ih.bind(snIdColumn, matchesData.snId);
            ih.bind(profileThumbIdColumn, matchesData.profileThumbId);
            ih.bind(matchTypeIdColumn, matchesData.matchType);
            ih.execute();
        
        		}
        		
        }
        
        // Releases the compiled statement; the helper can't be reused after this.
        ih.close(); 
    }
    
    /**
     * Inserts the matching unless the contact already has a real matching;
     * removed matchings are always inserted.
     */
    public void insertMatching(MatchesData matchesData) {
    	
    		// Insertion needs a lookup id, and then either no type "1" or "2" row for the contact
    		// or a removed type. Example: contact 42 already has a "2" row, so new data of type
    		// "1" is dropped, while type "-1" is still written. contains() is a substring test.
    		if (matchesData.contactLookupId != null && 
    				(!hasMatching(matchesData.contactId, SN_ALL_REAL_MATCHING) || matchesData.matchType.contains(SN_REMOVED_MATCHING))) {
    			
    			SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
				
				ContentValues cv = new ContentValues();

				cv.put(KEY_CONTACT_LOOKUP_ID, matchesData.contactLookupId);
				cv.put(KEY_CONTACT_ID, matchesData.contactId);
				cv.put(KEY_SOCIAL_NETWORK_ID, matchesData.snId);
				cv.put(KEY_PROFILE_THUMBNAIL_ID, matchesData.profileThumbId);
				cv.put(KEY_MATCH_TYPE_RAW, matchesData.matchType);
				
				mDb.insert(MATCHES_TABLE, null, cv);
    		}
    	
    }
    
    public void updateMatching(MatchesData matchesData) {
    	
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		
		ContentValues cv = matchesData.contentValues;
		
		String[] lookupKeyArgs = matchesData.lookupKeyArgs;
		
		// Builds "column=?" from lookupKeyArgs[0] and binds lookupKeyArgs[1], so
		// {"lookup_id","abc"} updates every row with lookup_id "abc"; the number of changed rows
		// is only logged.
		int ret = mDb.update(MATCHES_TABLE, cv, lookupKeyArgs[0] + "=?", new String[] {lookupKeyArgs[1]});
		
		Log.log("DEBUG", "---matching updateMatching returns " + ret);
    }

    /**
     * Delete the matching with the given lookup key and match type
     *
     * @return true if deleted, false otherwise
     */
    public boolean deleteMatching(String lookupKey, String matchType){
    	
    		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		
		// Both conditions must hold, and it returns true when at least one row went.
		// String.valueOf turns a null argument into the text "null", so no null is bound.
		return mDb.delete(MATCHES_TABLE, KEY_CONTACT_LOOKUP_ID + "=? AND " 
					+ KEY_MATCH_TYPE_RAW + " " + "= ?", new String[] {String.valueOf(lookupKey), String.valueOf(matchType)}) > 0;
    	
    }
    
    public boolean deleteMatching(MatchesData matchesData){
    	
    		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	
        // Deletes every row whose column lookupKeyArgs[0] equals lookupKeyArgs[1], for any match
        // type.
        return mDb.delete(MATCHES_TABLE, matchesData.lookupKeyArgs[0] + "=?", new String[] {matchesData.lookupKeyArgs[1]}) > 0;
    	
    }
    
    public boolean deleteMatchingByMatchType(String matchType) {
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		
		// Clears every row of one match type, for example all "-1" rows when given
		// SN_REMOVED_MATCHING.
		return mDb.delete(MATCHES_TABLE, KEY_MATCH_TYPE_RAW + " " + "= ?", new String[] {String.valueOf(matchType)}) > 0;
    	
    }
    
    public void deleteAll() {
    	
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		
		// Removes every row in the table, whatever its type.
		mDb.delete(MATCHES_TABLE, null, null);
    	
    }
    
    /**
     *	Returns null if a friend is not matched.
     *
     * @param lookupKey 
     * @return contact_id, social_network_id, and profile_thumbnail_id if found, otherwise, return null if not found.
     */

    public SocialNetworkData getMatchedFriendsData(String lookupKey, String contactId) {
    	
		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = null;
		
		try{

			// Replacing null with "" keeps null out of the bound arguments.
			if (contactId == null){
				
				contactId = "";
				
			}
			//the lookup key is not used for matching, only the contact id
			lookupKey = "";
			// DISTINCT query limited to real match types; only the first row is turned into a
			// SocialNetworkData, mapping contact_id, social_network_id and profile_thumbnail_id to
			// id, social network id and picture name.
			mCursor = mDb.query(true, MATCHES_TABLE, new String[] {
					KEY_CONTACT_ID, KEY_SOCIAL_NETWORK_ID, KEY_PROFILE_THUMBNAIL_ID
					}, "(" + KEY_CONTACT_LOOKUP_ID + "=?" 
							+ " OR " + KEY_CONTACT_ID + "=?) AND " 
								+ KEY_MATCH_TYPE_RAW + " IN (" + SN_ALL_REAL_MATCHING + ")", new String[] {lookupKey, contactId}, null, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				android.util.Log.d("MatchesDBAdapter", "getMatchedFriendsData mCursor != null  setId  = " + mCursor.getString(0) + "  setSocialNetworkId  =  " + mCursor.getString(1)+ "  setProfilePicName =  " + mCursor.getString(2));

				SocialNetworkData socialNetworkData = new SocialNetworkData();
			    socialNetworkData.setId(mCursor.getString(0));
			    socialNetworkData.setSocialNetworkId(mCursor.getString(1));
			    socialNetworkData.setProfilePicName(mCursor.getString(2));
			    return socialNetworkData;
			}
			else
				android.util.Log.d("MatchesDBAdapter", "getMatchedFriendsData mCursor == null lookupKey == " + lookupKey +  "  contactId  =  " + contactId);
			
		}catch(Exception e){
			
    			Log.log("REPORT", getClass().getName() + ".getMatchedFriendsData() " + e.getMessage());
			Log.softCrash();

			// An error returns null, the same value as "not matched", so callers can't tell the
			// two apart.
			return null;
		}finally {
			
		    if (mCursor != null)
		    		mCursor.close();

		}
			
        return null;

    }

	/**
	 * Collects every distinct real-match row for the social network id, one SocialNetworkData
	 * each, and returns an empty list, never null, both when nothing matches and after an error.
	 */
	public ArrayList<SocialNetworkData> getMatchedFriendsDataBySNID(String snID) {

		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = null;
		ArrayList<SocialNetworkData> socialNetworkDataList = new ArrayList<SocialNetworkData>();
		
		try{
		
			mCursor = mDb.query(true, MATCHES_TABLE, new String[] {
					KEY_CONTACT_ID, KEY_SOCIAL_NETWORK_ID, KEY_PROFILE_THUMBNAIL_ID
					}, KEY_SOCIAL_NETWORK_ID + "=? AND " 
								+ KEY_MATCH_TYPE_RAW + " IN (" + SN_ALL_REAL_MATCHING + ")", new String[] {String.valueOf(snID)}, null, null, null, null);
			
			if (mCursor != null && mCursor.moveToFirst())  {

				do{
					SocialNetworkData socialNetworkData = new SocialNetworkData();
					socialNetworkData.setId(mCursor.getString(0));
					socialNetworkData.setSocialNetworkId(mCursor.getString(1));
					socialNetworkData.setProfilePicName(mCursor.getString(2));
					socialNetworkDataList.add(socialNetworkData);
				}while(mCursor.moveToNext());
		    
			}
			
		}catch(Exception e){
			
    			Log.log("REPORT", getClass().getName() + ".getMatchedFriendsData() " + e.getMessage());
			Log.softCrash();
		}finally {
			
		    if (mCursor != null)
		    		mCursor.close();

		}
		
		return socialNetworkDataList;
	
	}
  
    /**
     * databaseField is used as the only projected column name; the method returns its value from
     * the first row with that lookup key, of any match type, or null when no row matches or the
     * query fails.
     */
    public String getFriendsData(String lookupKey, String databaseField) {
    	
    		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = null;

		try{
			mCursor = mDb.query(true, MATCHES_TABLE, new String[] {
					databaseField
					}, KEY_CONTACT_LOOKUP_ID + "=?", new String[] {String.valueOf(lookupKey)}, null, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
		        return mCursor.getString(0);
			}
		}catch(Exception e){
			
    			Log.log("REPORT", getClass().getName() + ".getFriendsData() " + e.getMessage());
			Log.softCrash();
		}finally {
		    if (mCursor != null)
		    		mCursor.close();
		}
		return null;
    	
    }
    
    /**
     * The int contact id is pasted inside quotes, for example 42 gives contact_id='42'. The method
     * returns the social network id of the first real match, or null.
     */
    public String getSocialNetworkId(int contactId) {

		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = null;
		
		try{
		
			mCursor = mDb.query(true, MATCHES_TABLE, new String[] {
					KEY_SOCIAL_NETWORK_ID
					}, KEY_CONTACT_ID + "='" + contactId + "' AND " 
								+ KEY_MATCH_TYPE_RAW + " IN (" + SN_ALL_REAL_MATCHING + ")", null, null, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
		        return mCursor.getString(0);
			}
			
		}catch(Exception e){
			
    			Log.log("REPORT", getClass().getName() + ".getSocialNetworkId() " + e.getMessage());
			Log.softCrash();
			return null;
		}finally {
			
		    if (mCursor != null)
		    		mCursor.close();

		}
			
        return null;


    }
    
    /**
     * matchingTypes goes into the IN list as raw text, so it must be a comma-separated list such
     * as SN_ALL_REAL_MATCHING. The method returns true as soon as one row exists, and false both
     * for no rows and after an error.
     */
    public boolean hasMatching(int contactId, String matchingTypes) {

		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = null;
		
		try{
		
			mCursor = mDb.query(true, MATCHES_TABLE, new String[] {
					KEY_SOCIAL_NETWORK_ID
					}, KEY_CONTACT_ID + "='" + contactId + "' AND " 
								+ KEY_MATCH_TYPE_RAW + " IN (" + matchingTypes + ")", null, null, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
		        return true;
			}

			
		}catch(Exception e){
			
    			Log.log("REPORT", getClass().getName() + ".hasMatching(int contactId, String matchingTypes) " + e.getMessage());
			Log.softCrash();
			return false;
		}finally {
			
		    if (mCursor != null)
		    		mCursor.close();

		}
			
        return false;

    }
    
    /**
     * Same check as the contact-id version, but filtered by the lookupKeyArgs column/value pair
     * instead.
     */
    public boolean hasMatching(String[] lookupKeyArgs, String matchingTypes) {
    	
		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = null;
		
		try{
		
			mCursor = mDb.query(true, MATCHES_TABLE, new String[] {
					KEY_SOCIAL_NETWORK_ID
					}, lookupKeyArgs[0] + "=? AND " 
								+ KEY_MATCH_TYPE_RAW + " IN (" + matchingTypes + ")", new String[] {String.valueOf(lookupKeyArgs[1])}, null, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
		        return true;
			}

			
		}catch(Exception e){
			
    			Log.log("REPORT", getClass().getName() + ".hasMatching(String[] lookupKeyArgs, String matchingTypes) " + e.getMessage());
			Log.softCrash();
			return false;
		}finally {
			
		    if (mCursor != null)
		    		mCursor.close();

		}
			
        return false;

    }
    
	/**
	 * Gives the same answer as hasMatching(contactId, SN_REMOVED_MATCHING): true when the contact
	 * has a row of type "-1".
	 */
	public boolean hasRemovedMatching(int contactId) {
		
		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = null;
		
		try{
		
			mCursor = mDb.query(true, MATCHES_TABLE, new String[] {
					KEY_SOCIAL_NETWORK_ID
					}, KEY_CONTACT_ID + "='" + contactId + "' AND " 
								+ KEY_MATCH_TYPE_RAW + " IN (" + SN_REMOVED_MATCHING + ")", null, null, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
		        return true;
			}

			
		}catch(Exception e){
			
    			Log.log("REPORT", getClass().getName() + ".hasRemovedMatching() " + e.getMessage());
			Log.softCrash();
			return false;
		}finally {
			
		    if (mCursor != null)
		    		mCursor.close();

		}
			
        return false;
   
    }
	
	/**
	 * Counts all rows, removed matches included.
	 */
	public long getMatchesCount(){
		return DatabaseUtils.queryNumEntries(mDbHelper.getReadableDatabase(), MATCHES_TABLE);
	}

}
