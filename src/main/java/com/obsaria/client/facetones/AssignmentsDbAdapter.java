/*
 * Stores a per-contact assignment type in the assignments table through one lazily created,
 * process-wide adapter that opens its helper on construction. Callers add rows in bulk with
 * addAssignments, read a contact's type with getAssignmentType, and update, remove or clear rows
 * by contact id. Types 0, 1 and 2 are the stored codes. -1 is what a lookup returns when no row
 * exists or the query fails.
 */
package com.obsaria.client.facetones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mivilor.shared.Log;

import java.util.ArrayList;

public class AssignmentsDbAdapter extends AbstractDbAdapter {
	public static final int ASSIGNMENT_TYPE_V2ME = 0;
	public static final int ASSIGNMENT_TYPE_CONTACT = 1;
	public static final int ASSIGNMENT_TYPE_ANIMATION = 2;
	public static final int ASSIGNMENT_TYPE_UNASSIGNED = -1;
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CONTACT_ID = "contact_id";
	public static final String KEY_ASSIGNMENT_TYPE = "assignment_type";

	public static final String DATABASE_TABLE = "assignments";

	protected static AssignmentsDbAdapter instance;
	
	public AssignmentsDbAdapter(Context ctx) {
		super(ctx);
		// Opening in the constructor means an instance from getInstance is ready for queries with
		// no separate open() call.
		this.open();
	}

	/**
	 * The first caller's Context is kept for the life of the instance; later context arguments are
	 * ignored.
	 */
	static public AssignmentsDbAdapter getInstance(Context context) {	
		if ( instance == null ) {
			instance = new AssignmentsDbAdapter(context);
		}

		return instance;
	}

	static public class AssignmentsData extends DatabaseData {
		int contactId;
		int assignmentType;

		/**
		 * type is stored through setTableName, but addAssignments only reads contactId and
		 * assignmentType.
		 */
		AssignmentsData(int type, int contactId ,int assignmentType) {
			this.contactId = contactId;
			this.assignmentType = assignmentType;

			setTableName(type, DATABASE_TABLE);
		}

		@Override
		protected void setTableName(int type, String tableName) {
			this.type = type;
			this.tableName = tableName;
		}
	}

	public void addAssignments(Context context, ArrayList<AssignmentsData> assignments) {
		// An empty list returns before the writable database is opened.
		if ( assignments.size() == 0 ) {
			return;
		}

		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();	

		// InsertHelper compiles the insert once and reuses it for each row; no transaction is
		// opened here, so each insert commits on its own.
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDb, DATABASE_TABLE);
		final int contactIdColumn = ih.getColumnIndex(KEY_CONTACT_ID);		
		final int assignmentTypeIdColumn = ih.getColumnIndex(KEY_ASSIGNMENT_TYPE);

		for( AssignmentsData next: assignments) {
			ih.prepareForInsert();
			ih.bind(contactIdColumn, next.contactId);
			ih.bind(assignmentTypeIdColumn, next.assignmentType);			
			ih.execute();
		}

		ih.close();
	}
	
	public boolean delete(long rowId) {
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();		
		// Returns true only when at least one row was deleted.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public void deleteAll() {
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		mDb.delete(DATABASE_TABLE, null, null);
	}

	public Cursor fetchAll() {
		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();		
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_CONTACT_ID,
				KEY_ASSIGNMENT_TYPE}, null, null, null, 
				null, null);
	}
	
	public int getAssignmentType(int contactId) {
		Log.log("INFO", "FacebookContactHandler.getAssignmentType  " + contactId);
		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();	
		Cursor c = null;
		try {	
			c = mDb.rawQuery("select assignment_type from assignments where contact_id = ?", 
					new String[]{ String.valueOf(contactId)});
			// With several rows for one contact, the first row returned wins, and with no ORDER BY
			// that row is unspecified.
			if ( c != null && c.moveToFirst() ) {
				Log.log("INFO", "FacebookContactHandler.getAssignmentType return " + c.getInt(0));
				return c.getInt(0);
			}			
		} catch (Exception e) {
			Log.log("REPORT", getClass().getName() + "getAssignmentType() " + e.getMessage()); 
			Log.softCrash();
		} finally {
			if ( c!= null) c.close();			
		}
		
		return ASSIGNMENT_TYPE_UNASSIGNED;
	}
	
	public void updateAssignmentType(int contactId, int assignmentType) {
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();	
		ContentValues args = new ContentValues();
		args.put(KEY_ASSIGNMENT_TYPE, assignmentType);
		// Changes every row for the contact; when there is none, nothing is inserted, so a new
		// contact needs addAssignments first.
		mDb.update(DATABASE_TABLE, args, KEY_CONTACT_ID + "=" + contactId, null);
	}
	
	public void removeAssignmentType(int contactId, int assignmentType) {
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();	
		// Deletes only rows that match both the contact and the given type, leaving the contact's
		// other types in place.
		mDb.delete(DATABASE_TABLE,
				KEY_CONTACT_ID + "=?" + " AND " + KEY_ASSIGNMENT_TYPE + "=?",
				new String[] {String.valueOf(contactId), String.valueOf(assignmentType)});
	}
}
