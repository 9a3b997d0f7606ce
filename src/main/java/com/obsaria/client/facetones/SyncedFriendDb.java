/*
 * Records which social network ids have been synced, in a table that holds at most one row per id
 * when rows come only through addSynched. It offers add, delete and presence checks through a
 * shared instance that opens the database when it is built.
 */
package com.obsaria.client.facetones;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mivilor.shared.Log;

public class SyncedFriendDb extends AbstractDbAdapter {

    /**
     * Created by the first getInstance call with the context given then; later contexts are
     * ignored.
     */
    protected static SyncedFriendDb instance;

    /**
     * Opens the database right away so mDbHelper can be used by every method.
     */
    public SyncedFriendDb(Context ctx) {
        super(ctx);
        open();
    }

    public static SyncedFriendDb getInstance(Context ctx) {
        if (instance == null) {
            instance = new SyncedFriendDb(ctx);
        }

        return instance;
    }

    public static final String KEY_ROWID = "_id";
    public static final String KEY_SOCIAL_NETWORK_ID = "social_network_id";
    public static final String KEY_SYNCHED_FRIEND = "synched_friend";
    public static final String DATABASE_TABLE = "synched_friends";

    /**
     * Inserts only when the id is absent, so repeated calls do not add duplicate rows. The stored
     * flag is always true.
     */
    public void addSynched(String socialNetworkId) {
        if (!isSynched(socialNetworkId)) {
            SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDb, DATABASE_TABLE);
            final int socialNetworkIdColumn = ih.getColumnIndex(KEY_SOCIAL_NETWORK_ID);
            final int realFriendColumn = ih.getColumnIndex(KEY_SYNCHED_FRIEND);
            // prepareForInsert must come before the binds; execute then writes one row.
            ih.prepareForInsert();
            ih.bind(socialNetworkIdColumn, socialNetworkId);
            ih.bind(realFriendColumn, true);
            ih.execute();
            ih.close();
        }
    }

    /**
     * Returns true when the id was not stored, since there is nothing to delete. Otherwise it
     * returns whether at least one row was removed.
     */
    public boolean deleteSynched(String socialNetworkId) {
        boolean ret = true;
        if (isSynched(socialNetworkId)) {
            SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
            ret = mDb.delete(DATABASE_TABLE, KEY_SOCIAL_NETWORK_ID + "=?", new String[] { socialNetworkId }) > 0;
        }

        return ret;
    }

    /**
     * True when any row has this id. A failing query is logged and reported as false, and the
     * cursor is closed in finally on every path.
     */
    public boolean isSynched(String socialNetworkID) {
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();

        Cursor mCursor = null;
        boolean ret = false;

        try {
            mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_SOCIAL_NETWORK_ID, KEY_SYNCHED_FRIEND }, KEY_SOCIAL_NETWORK_ID + "=?", new String[] { socialNetworkID }, null, null, null);
            if (mCursor != null) {
                boolean isMoved = mCursor.moveToFirst();
                if (isMoved) {
                	ret = true;
                } else {
                	ret = false;
                }
            }
        } catch (Exception e) {
        	Log.log("REPORT", getClass().getName() + "isSynched() Exception" + e.getMessage());
            Log.softCrash();        	
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return ret;
    }

    /**
     * Returns the shared RealFriendDb adapter, not this class.
     */
    public static RealFriendDb getRealFriendDbAdapter(Context context) {
        return RealFriendDb.getInstance(context);
    }
}
