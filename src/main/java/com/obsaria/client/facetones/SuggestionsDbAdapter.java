package com.obsaria.client.facetones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mivilor.shared.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Simple contacts database access helper class. Defines the basic CRUD operations
 * for the contacts table which contains the suggestions given facebook.
 */
public class SuggestionsDbAdapter extends AbstractDbAdapter 
{
	/**
	 * Each row links a contact lookup id (contactid) to a suggested friend's social network id
	 * (facebookid).
	 */
	public static final String KEY_ROWID = "_id";
    public static final String KEY_CONTACT_ID = "contactid";
    public static final String KEY_FACEBOOK_ID = "facebookid";
    public static final String KEY_WEIGHT = "weight";

    protected static SuggestionsDbAdapter instance = null;
    
    public static final String DATABASE_TABLE = "suggestions";

    /**
     * Lazily created single adapter. The first caller's context is kept for its lifetime.
     */
    public static SuggestionsDbAdapter getInstance(Context ctx) 
    {
        if (instance == null) 
        {
            instance = new SuggestionsDbAdapter(ctx);
        }
        return instance;
    }
    /**
     * Constructor - takes the context to allow the database to be opened/created
     * 
     * @param ctx the Context within which to work
     */
    public SuggestionsDbAdapter(Context ctx) 
    {
    	// open() runs in the constructor, so getInstance returns an adapter ready for queries.
    	super(ctx);
    	open();
    }
    
    /**
     * Create a new suggestion using the parameters provided. If the suggestion is
     * successfully created return the new rowId for that suggestion, otherwise return
     * a -1 to indicate failure.
     * 
     * @param contactID the contact lookup id
     * @param facebookID the social network id
     * @param weight the suggestion weight
     * @return rowId or -1 if failed
     */
    public long createSuggestion(String contactID, String facebookID, String weight) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        ContentValues initialValues = createContentValues(contactID, facebookID, weight);
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Insert a hash table of contact -> contact SocialNetworkData suggestions
     * into the local database.
     * Ideally this operation should take place in one transaction, otherwise
     * some inconsistencies may occur.
     * @param suggestions
     * @return always true
     */
    public boolean commitSuggestionsToDb(Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> suggestions)
    {
        Log.startLogging();
        Log.log("DEBUG", "---matching commitSuggestionsToDb suggestion size " + suggestions.size());
        for (Enumeration<SocialNetworkData> keys = suggestions.keys(); keys.hasMoreElements();) {
            SocialNetworkData key = keys.nextElement();
            ArrayList<SocialNetworkData> currContactSuggestions = suggestions.get(key);
            for (SocialNetworkData contact : currContactSuggestions) {
                Log.log("DEBUG", "---matching before suggestion added to db " + key.getDisplayName() +
                                " to " + contact.getDisplayName() +
                                " lookup " + contact.db_id + " sn ID " + contact.sn_id);
                // The contactid column gets the suggested contact's db_id, and every row is stored
                // with weight "0".
                long res = createSuggestion(contact.db_id, contact.sn_id, "0");
                Log.log("DEBUG", "---matching after suggestion added to db " + key.getDisplayName() +
                        " to " + contact.getDisplayName() + " ret " + res);
            }
        }
        return true;
    }

    /**
     * Update the suggestion using the details provided. The suggestion to be updated is
     * specified using the rowId returned when the suggestion was created, and it is altered
     * to use the contactid, facebookid and weight values passed in
     * 
     * @param rowId id of suggestion to update
     * @param contactID value to set suggestion contact id to
     * @param facebookID value to set suggestion social network id to
     * @param weight value to set suggestion weight to
     * @return true if the suggestion was successfully updated, false otherwise
     */
    public boolean updateSuggestion(long rowId, String contactID, String facebookID, String weight) {
        ContentValues updateValues = createContentValues(contactID, facebookID, weight);
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        // rowId is a long, so putting it into the WHERE clause cannot change the statement's form.
        return mDb.update(DATABASE_TABLE, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public void cleanSuggestions()
    {
        // Removes all rows but keeps the table.
        mDbHelper.getWritableDatabase().execSQL("DELETE FROM " + DATABASE_TABLE);
    }

    /**
     * Delete the suggestion with the given rowId
     * 
     * @param rowId id of suggestion to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteSuggestion(long rowId) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Delete all suggestions for a specific facebook ID
     *
     * @param facebookID
     * @return true if anything was deleted, false otherwise
     */    
    public boolean deleteSuggestionByID(String facebookID)
    {
    
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        // String.valueOf turns a null id into the text "null", so a null argument matches only
        // rows holding that literal.
        return mDb.delete(DATABASE_TABLE, KEY_FACEBOOK_ID + "=?", new String[] {String.valueOf(facebookID)}) > 0;
    }

    /**
     * Return a Cursor over the list of all suggestions in the database
     * 
     * @return Cursor over all suggestions
     */
    public Cursor fetchAllSuggestions() {
    	SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_CONTACT_ID,
                KEY_FACEBOOK_ID, KEY_WEIGHT}, null, null, null, null, null);
    }

    /**
     * Return a Cursor over all SocialNetworkData stored as suggestions for the contact
     * with the given lookupId.
     * @param contactLookupId
     * @return the cursor, or null if the query failed
     */
    public Cursor fetchAllContactSuggestionsByLookupId(String contactLookupId)
    {
        Cursor cursor = null;
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        try {
            cursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_CONTACT_ID,
                        KEY_FACEBOOK_ID, KEY_WEIGHT}, KEY_CONTACT_ID + "=?",
                        new String[] {String.valueOf(contactLookupId)}, null, null, null);
        } catch(Exception e) {
            Log.log("REPORT", this.getClass().getName() + ".getTextualInfo() " + e.getMessage());
            Log.softCrash();
        }
        return cursor;
    }

    /**
     * Return a Cursor positioned at the suggestion that matches the given rowId
     * 
     * @param rowId id of suggestion to retrieve
     * @return Cursor positioned to matching suggestion, if found
     * @throws SQLException if suggestion could not be found/retrieved
     */
    public Cursor fetchSuggestion(long rowId) throws SQLException {

    	SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        // Passing true as the first argument makes this a DISTINCT query.
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                        KEY_CONTACT_ID, KEY_FACEBOOK_ID, KEY_WEIGHT}, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            // When no row matches, moveToFirst returns false and the cursor is still returned,
            // empty.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Create a ContentValues containing the details that are used when
     * creating and updating suggestions.
     * 
     * @param contactID
     * @param facebookID
     * @param weight
     */
    private ContentValues createContentValues(String contactID, String facebookID, String weight) {
        ContentValues values = new ContentValues();
        values.put(KEY_CONTACT_ID, contactID);
        values.put(KEY_FACEBOOK_ID, facebookID);
        values.put(KEY_WEIGHT, weight);
        return values;
    }
}
