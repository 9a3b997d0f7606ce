/*
 * Defines the shared SQLite schema for facetones.db and the base adapter that table-specific
 * subclasses build on. A subclass is constructed with a Context and must call open() before using
 * mDbHelper to get a readable or writable database; close() releases the helper. DatabaseHelper
 * creates all six tables when the database file is first created. On a version change, onUpgrade
 * runs each step whose range covers the old and new versions, so a jump from 1 to 4 runs all three
 * steps in order. DatabaseData carries a table name and an operation code for callers that batch
 * work against a table.
 */
package com.obsaria.client.facetones;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivilor.shared.Log;

public abstract class AbstractDbAdapter {
	protected static final String TAG = "AbstractDbAdapter";
    
    protected static final String TABLE_CREATE_MATCHES =
        "create table matches (_id integer primary key autoincrement, "
                + "lookup_id text not null, contact_id integer not null, " +
                		"social_network_id text, " +
        				"profile_thumbnail_id text," 
                + " match_type text not null);";  
    
    protected static final String TABLE_CREATE_ASSIGNMENTS =
            "create table assignments (_id integer primary key autoincrement, "
                    + "contact_id integer not null, assignment_type integer not null);"; 
    
    public static final String TABLE_CREATE_SUGGESTIONS =
            "create table suggestions (_id integer primary key autoincrement, "
                    + "contactid text not null, facebookid text not null, weight text not null);";
  
    /**
     * The "if not exists" clause lets both onCreate and the version 3 upgrade step run this
     * statement without failing on an existing table.
     */
    public static final String TABLE_CREATE_REAL_FRIENDS =
    	"create table if not exists real_friends (_id integer primary key autoincrement, "
    		+ "social_network_id text not null, real_friend integer not null);";
    
    public static final String TABLE_CREATE_SYNCHED_FRIENDS =
        	"create table if not exists synched_friends (_id integer primary key autoincrement, "
        		+ "social_network_id text not null, synched_friend integer not null);";
    
    public static final String TABLE_CREATE_FACEBOOK_STATUS =
            "create table if not exists facebook_status (_id integer primary key autoincrement, "
                    + "phone text not null, status text not null, timestamp string not null);";
    
    static final String DATABASE_NAME = "facetones.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions, so each
     * new version needs a matching step there.
     */
    protected static final int DATABASE_VERSION = 4;

    /**
     * Null until open() runs, which is why close() checks it first.
     */
    protected DatabaseHelper mDbHelper;
    
    protected Context mCtx = null;

    public AbstractDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    public AbstractDbAdapter open() throws SQLException {
        // Building the helper does not open the file; SQLiteOpenHelper creates or upgrades it on
        // the first getReadableDatabase or getWritableDatabase call.
        mDbHelper = new DatabaseHelper(mCtx);
        return this;
    }
    
    public void close() {
    	if ( mDbHelper != null ) {
    		mDbHelper.close();
    	}
    }
    
 // used to insert values in the database faster
    public final static int TYPE_BULK_INSERT=1;
 // used to reset the assignement
    public final static int TYPE_UPDATE_ASSIGNMENT=2;
    // used to remove the matching data
    public final static int TYPE_REMOVE_MATCHING=3;
    // used to save the matching data
    public final static int TYPE_UPDATE_MATCHING=4;
    
    /**
     * type starts at 0, which matches none of the TYPE_ codes, until a subclass's setTableName
     * assigns it along with the table name.
     */
    public static abstract class DatabaseData {
    	// used to modify the table that will be impected
    	String tableName = null;

    	// used to provide the structure : delete & reinsert / update
    	int type = 0; 

    	protected abstract void setTableName(int type, String tableName);
    }

    protected static class DatabaseHelper extends SQLiteOpenHelper {
    
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
        	Log.log("REPORT", getClass().getName() + "onCreate()"); 
        	
			// Creating all six tables here means a fresh install at version 4 never runs
			// onUpgrade.
			db.execSQL(TABLE_CREATE_MATCHES);
			db.execSQL(TABLE_CREATE_ASSIGNMENTS);
			db.execSQL(TABLE_CREATE_SUGGESTIONS);
			db.execSQL(TABLE_CREATE_REAL_FRIENDS);
			db.execSQL(TABLE_CREATE_SYNCHED_FRIENDS);
			db.execSQL(TABLE_CREATE_FACEBOOK_STATUS);    
        }
    
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only a database stored at version 1 drops and recreates suggestions, discarding its
            // rows; databases from later versions keep them.
            if (oldVersion == 1 && newVersion > 1){
            	db.execSQL("DROP TABLE IF EXISTS suggestions");
            	db.execSQL(TABLE_CREATE_SUGGESTIONS);
            }

        	// Runs for stored versions 1 and 2, so upgrading from 1 to 3 or 4 both rebuilds
        	// suggestions and adds these two tables.
        	if ( oldVersion < 3 && newVersion >= 3 ) {
    			db.execSQL(TABLE_CREATE_REAL_FRIENDS);
    			db.execSQL(TABLE_CREATE_SYNCHED_FRIENDS);
        	}
        	
            // Any stored version below 4 gets facebook_status, which also uses "if not exists".
            if ( oldVersion < 4 && newVersion >= 4 ) {
                db.execSQL(TABLE_CREATE_FACEBOOK_STATUS);
            }

        }

    }

}
