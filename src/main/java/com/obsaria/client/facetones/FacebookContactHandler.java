/*
 * Links social network friends to device contacts and records those links in two local tables,
 * matches and assignments, through their adapter singletons. Name matching finds candidate
 * contacts by their lookup key, and insertFacebookMatchingData writes a match row for each matched
 * contact and for every other contact that shares one of its phone numbers. Assignment changes are
 * queued as DatabaseData operations, and applyDbBatch runs them once at the end. migrateData
 * copies older custom data rows from the contacts provider into the local tables, then deletes
 * those provider rows with batched ContentProviderOperations. Match types are strings: "1" auto,
 * "2" manual and "-1" for a removed match, which later automatic matching checks for.
 */
package com.obsaria.client.facetones;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.mivilor.shared.Log;
import com.obsaria.client.facetones.AbstractDbAdapter.DatabaseData;
import com.obsaria.client.facetones.AssignmentsDbAdapter.AssignmentsData;
import com.obsaria.client.facetones.MatchesDbAdapter.MatchesData;
import com.obsaria.client.facetones.model.Settings;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class FacebookContactHandler {

    public static final int NUMBER_SUGGESTIONS_TO_READ = 10;

    /**
     * Generic Data columns used by the older provider rows: data1 holds the social network id (or
     * the assignment type on assignment rows), data2 the picture name and data3 the match type, as
     * read back in the migrate methods.
     */
    public static final String SN_ID_RAW = "data1";
    public static final String SN_PICTURE_RAW = "data2";
    public static final String SN_MATCH_TYPE_RAW = "data3";
    /**
     * MIME type of the older assignment rows in the contacts Data table, read by
     * getAssignmentTypeOld and migrateAssignmentMatchingData.
     */
    public static final String ASSIGNMENT_CONTENT_TYPE = "vnd.android.cursor.item/vnd.mivilor.assignment";

    /**
     * Upper bound on operations sent in a single provider batch; applyBatch splits longer lists
     * into chunks below this size.
     */
    private static final int MAX_CONTENT_PROVIDER_OPERATIONS = 500;

    /**
     * Reads the assignment type from the older provider row instead of the local table. Only the
     * first matching row counts, and -1 is returned when there is no row, no cursor or the query
     * throws (the failure is logged).
     */
    public static int getAssignmentTypeOld(Context activity, ContentResolver cr, int contactID) {
        Cursor c = null;
        try {
            c = cr.query(Data.CONTENT_URI,
                    new String[] { Data.DATA1 },
                    Data.MIMETYPE + "=? AND " + Data.CONTACT_ID + "=?",
                    new String[] { ASSIGNMENT_CONTENT_TYPE, String.valueOf(contactID)}, null);
            // An empty result gives -1, the same value setAssignmentType treats as having no
            // assignment yet.
            if(c == null || !c.moveToFirst()) {
                return -1;
            }
            Log.log("INFO", "FacebookContactHandler.getAssignmentType return " + c.getInt(0));
            return c.getInt(0);
        } catch(Exception e) {
            Log.log("REPORT", "FacebookContactHandler.getAssignmentTypeOld() " +
                    e.getMessage());
            Log.softCrash();
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Reads from the local assignments table; setAssignmentType and deleteAssignmentType compare
     * the result with -1, which means no assignment.
     */
    public static int getAssignmentType(Context activity, ContentResolver cr, int contactID) {
        AssignmentsDbAdapter assignmentsDbAdapter = getAssignmentsDbAdapter(activity);
        return assignmentsDbAdapter.getAssignmentType(contactID);
    }

    /**
     * The count comes from the local matches table, not from the contacts provider.
     */
    public static long getMatchingContactsCount(Context context) {
        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(context);
        return matchesDbAdapter.getMatchesCount();
    }

    /**
     * Queues one type 3 delete per friend, keyed on the social_network_id column, and applyDbBatch
     * carries each one out straight away through deleteMatching. A null or empty list returns
     * before any database work.
     */
    public static void removeFacebookFriendMatching(Context activity,
            ArrayList<SocialNetworkData> forRemoveList) {
        if((forRemoveList == null) || forRemoveList.isEmpty()) {
            return;
        }
        final ArrayList<AbstractDbAdapter.DatabaseData> dbOps =
                new ArrayList<AbstractDbAdapter.DatabaseData>();
        for(SocialNetworkData next : forRemoveList) {
            // operation type 3: delete
            dbOps.add(new MatchesDbAdapter.MatchesData(3,
                    new String[] {
                        "social_network_id",
                        next.sn_id
                    }));
        }
        applyDbBatch(activity, dbOps);
    }

    /**
     * matchingType is one type string such as "-1", "1" or "2", checked against the contact id;
     * removeFacebookMatchingForLookupId uses it to decide which rows to delete.
     */
    private static boolean hasMatchingDataByType(Context activity, int contactID, String matchingType) {
        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(activity);
        return  matchesDbAdapter.hasMatching(contactID, matchingType);
    }

    /**
     * Returns lookup keys of contacts that have a phone number and no auto, manual or removed
     * match yet. The name test depends on the script: ASCII names use the provider's name filter,
     * and other names use an exact, case-insensitive comparison against every contact.
     */
    public static ArrayList<String> match(Context ctx, SocialNetworkData snFriend) {
        ContentResolver cr = ctx.getContentResolver();
        ArrayList<String> lookupKeysList = new ArrayList<String>();
        String fName = snFriend.getFirstName();
        String lName = snFriend.getLastName();
        // Example: first "José", last "Ruiz" gives "José Ruiz", which is not ASCII, so
        // matchNonASCII compares "josé ruiz" and "ruiz josé" with each contact's lowercased
        // display name.
        String displayName = fName + " " + lName;
        if (isASCII(displayName)) {
            matchASCII(ctx, cr, lookupKeysList, displayName);
        } else {
            matchNonASCII(ctx, cr, lookupKeysList, fName.toLowerCase(), lName.toLowerCase());
        }
        return lookupKeysList;
    }

    /**
     * Returns the display name from the first Data row carrying this lookup key, or "" when there
     * is no row or the name is empty; the cursor is closed on both paths.
     */
    public static String getContactName(Context context,String id) {
        String SELECTION = ContactsContract.Data.LOOKUP_KEY +" =? ";
        String[] SELECTION_ARGS = {id};
        Cursor orgCur = context.getContentResolver().query(Data.CONTENT_URI, null,
                        SELECTION, SELECTION_ARGS, null);
        // The Data URI exposes the owning contact's display name on each data row, so any row of
        // the contact gives the same name.
        if (orgCur.moveToFirst()){
            String name = orgCur.getString(orgCur.getColumnIndex(Contacts.DISPLAY_NAME));
            if(name.length() > 0){
                orgCur.close();
                return name;
            }
        }
        orgCur.close();
        return "";
    }

    /**
     * Restricts the rows to organization data for the lookup key; only the first organization
     * row's company is looked at.
     */
    public static String getContactEmployer(Context context,String id) {
        String where = Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor orgCur = context.getContentResolver().query(Data.CONTENT_URI, null, where,
                whereParameters, null);
        // Returns "" when the contact has no organization row or its company is missing or empty.
        if (orgCur.moveToFirst()) {
            String employer = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            if(employer != null && employer.length() > 0) {
                orgCur.close();
                return employer;
            }
        }
        orgCur.close();
        return "";
    }

    /**
     * Collects every email address stored under the lookup key, in provider order, keeping
     * duplicates; a contact with none gives an empty list.
     */
    public static ArrayList<String> getEmailAddresses(Context context,String id) {
        ArrayList<String> emails = new ArrayList<String>();

        Cursor emailCur = context.getContentResolver().query(Email.CONTENT_URI , null,
                Email.LOOKUP_KEY + " = ?", new String[] {id}, null);

        while (emailCur.moveToNext()) {
            String e = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
            emails.add(e);
        }
        emailCur.close();
        return emails;
    }

    /**
     * Returns every phone number under the lookup key as stored, without normalizing, so the same
     * number in two formats shows up twice.
     */
    public static ArrayList<String> getPhoneNumbers(Context context,String id) {
        ArrayList<String> phones = new ArrayList<String>();

        Cursor pCur = context.getContentResolver().query(Phone.CONTENT_URI, null,
                Phone.LOOKUP_KEY + " = ?", new String[] {id}, null);
        while (pCur.moveToNext()) {
            phones.add(pCur.getString(pCur.getColumnIndex(Phone.NUMBER)));
        }
        pCur.close();
        return phones;
    }

    /**
     * Scans every contact with no selection and appends hits to the caller's list. An exception is
     * logged and ends the scan, which leaves any keys already added in the list.
     */
    public static void
    matchNonASCII(Context ctx, ContentResolver cr,
            ArrayList<String> lookupKeysList,
            String fNameLC, String lNameLC) {
        Cursor cursor = null;
        // Both name orders are built so that a contact saved family name first, such as "ruiz
        // josé", also matches.
        String first_last_name = fNameLC +" "+ lNameLC;
        String last_first_name = lNameLC +" "+ fNameLC;
        try {
            cursor = cr
                    .query(Contacts.CONTENT_URI,
                            new String[] { Contacts.LOOKUP_KEY,
                                    Contacts.DISPLAY_NAME,
                                    Contacts.HAS_PHONE_NUMBER },
                            null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String lookup = cursor.getString(0);
                String displName = cursor.getString(1);
                String hasPhoneNo = cursor.getString(2);
                // HAS_PHONE_NUMBER holds a count as text; any value above zero counts as having a
                // phone.
                boolean hasPhone = Integer.parseInt(hasPhoneNo) > 0 ? true
                        : false;
                // The phone test comes first, so contacts without phones never cost a
                // matches-table lookup; the display name comparison is exact after lowercasing,
                // with no trimming.
                if (hasPhone
                        && !hasMatchingByLookupID(ctx, lookup)
                        && null != displName
                        && (displName.toLowerCase().equals(first_last_name) ||  displName.toLowerCase().equals(last_first_name))) {
                    lookupKeysList.add(lookup);
                }
            }
        } catch(Exception e) {
            Log.log("REPORT", "FacebookContactHandler.matchNonASCII() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Relies on the provider's name filter, and every row it returns is accepted as long as the
     * contact has a phone and no existing match. Unlike matchNonASCII, no exact name comparison is
     * made here.
     */
    public static void
    matchASCII(Context ctx, ContentResolver cr,
            ArrayList<String> lookupKeysList, String displayName) {
        Cursor cursor = null;
        try {
            Uri uri = Uri
                    .withAppendedPath(
                            Contacts.CONTENT_FILTER_URI,
                            Uri.encode(
                                    displayName,
                                    "UTF-8"));
            // matching by names using Contacts.Filter
            cursor = cr.query(
                    uri,
                    new String[] { Contacts.LOOKUP_KEY,
                            Contacts.HAS_PHONE_NUMBER }, null, null,
                    null);
            // Errors are handled as in matchNonASCII: an exception is logged, keeps the keys
            // already added and closes the cursor.
            while (cursor != null && cursor.moveToNext()) {
                String lookup = cursor.getString(0);
                String hasPhoneNo = cursor.getString(1);
                boolean hasPhone = Integer.parseInt(hasPhoneNo) > 0 ? true
                        : false;
                if (hasPhone && !hasMatchingByLookupID(ctx, lookup)) {
                    lookupKeysList.add(lookup);
                }
            }
        } catch(Exception e) {
            Log.log("REPORT", "FacebookContactHandler.matchASCII() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Looks for a match row on the lookup_id column with type 1, 2 or -1. A contact that has any
     * auto, manual or removed match is therefore left out of new name matching.
     */
    public static boolean hasMatchingByLookupID(Context activity,
            String dbID) {
        return MatchesDbAdapter.getInstance(activity).hasMatching(
                new String[] {
                        "lookup_id",
                        dbID },
                "1, 2, -1");
    }

    /**
     * Encodes with the platform charset and decodes as ASCII; only pure ASCII survives the round
     * trip unchanged. Example: "Ana Li" comes back equal and gives true, while "José" loses its é
     * and gives false. An encoding exception leaves the result false.
     */
    private static boolean isASCII(String str) {
        boolean isASCII = false;
        try {
            String tmpString = new String(str.getBytes(), "ASCII");
            isASCII = str.equals(tmpString);
        } catch (UnsupportedEncodingException e) {
        }
        return isASCII;
    }

    /**
     * The started flag is set before any work and the finished flag in finally, so finished is
     * recorded even when a batch fails. Local writes happen before the provider deletes, so if
     * writing the local copies throws, the older provider rows have not been removed yet.
     */
    public static void migrateData(Context context) {
        Settings.setMigrateStarted(context, true);
        ContentProviderClient cp = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // The client is released in finally whatever path the method takes.
            cp = cr.acquireContentProviderClient(ContactsContract.AUTHORITY);
            ArrayList<ContentProviderOperation> ops =
                    new ArrayList<ContentProviderOperation>();

            ArrayList<AbstractDbAdapter.DatabaseData> dbOps =
                    new ArrayList<AbstractDbAdapter.DatabaseData>();

            // Both helpers add to the same ops list, which then holds deletes for the older rows
            // of both MIME types; assignment inserts go into dbOps.
            migrateMatchingData(context, ops);
            migrateAssignmentMatchingData(context, ops, dbOps);

            applyDbBatch(context, dbOps);
            applyBatch(cp, ops);
        } catch (RemoteException re) {
            Log.log("REPORT", "FacebookContactHandler.migrateData() " + re.getMessage());
            Log.softCrash();
        } catch (OperationApplicationException e) {
            Log.log("REPORT", "FacebookContactHandler.migrateData() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (cp != null) {
                cp.release();
            }
            Settings.setMigrateFinished(context, true);
        }
    }

    /**
     * Copies each older profile row into the local matches table at once, not batched, and queues
     * a delete for its provider row in ops, which the caller must apply. An exception partway
     * leaves the rows copied so far in the table and their deletes queued.
     */
    public static void migrateMatchingData(Context context, ArrayList<ContentProviderOperation> ops) {
        Cursor c = null;
        ContentResolver cr = context.getContentResolver();
        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(context);
        try {
            // The projection order sets the column indexes 0 to 5 read in the loop below.
            c = cr.query(Data.CONTENT_URI,
                    new String[] { Data.CONTACT_ID,
                            Phone.LOOKUP_KEY, SN_ID_RAW, SN_PICTURE_RAW,
                            SN_MATCH_TYPE_RAW, Data._ID },
                            Data.MIMETYPE + "=?", new String[] {
                        "vnd.android.cursor.item/vnd.mivilor.facebook.profile" }, null);
            while (c != null && c.moveToNext()) {
                int contactId = c.getInt(0);
                String lookupKey = c.getString(1);
                String facebookId = c.getString(2);
                String profilePicName = c.getString(3);
                String matchType = c.getString(4);
                int dataId = c.getInt(5);

                matchesDbAdapter.insertMatching(new MatchesData(
                        lookupKey, contactId, facebookId, profilePicName, matchType)
                );

                // The delete targets this single data row by its _ID, so the contact and its other
                // data rows stay.
                ops.add(ContentProviderOperation
                        .newDelete(Data.CONTENT_URI)
                        .withSelection(Data._ID + "=?",
                                new String[] { String.valueOf(dataId) })
                                .build());
            }
        } catch(Exception e) {
            Log.log("REPORT", "FacebookContactHandler.migrateMatchingData() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Works like migrateMatchingData, except the assignment inserts are queued as type 1
     * operations in dbOps rather than written at once. A data1 value that is not an integer
     * throws, which ends the scan with the earlier rows already queued.
     */
    public static void migrateAssignmentMatchingData(Context context, ArrayList<ContentProviderOperation> ops,
            ArrayList<AbstractDbAdapter.DatabaseData> dbOps) {
        android.util.Log.i("ContactHandler", "###### printMatchingData ######");
        Cursor c = null;
        ContentResolver cr = context.getContentResolver();
        try {
            c = cr.query(Data.CONTENT_URI,
                    new String[] { Data.CONTACT_ID,
                            SN_ID_RAW, Data._ID },
                            Data.MIMETYPE + "=?", new String[] { ASSIGNMENT_CONTENT_TYPE }, null);
            // Column indexes follow the projection: 0 contact id, 1 assignment type text, 2 data
            // row id.
            while (c != null && c.moveToNext()) {
                int contactId = c.getInt(0);
                String assignmentType = c.getString(1);
                int dataId = c.getInt(2);

                // operation type 1: insert
                dbOps.add(new AssignmentsData(1,
                        contactId, Integer.parseInt(assignmentType)));

                ops.add(ContentProviderOperation
                        .newDelete(Data.CONTENT_URI)
                        .withSelection(Data._ID + "=?",
                                new String[] { String.valueOf(dataId) })
                                .build());
            }
        } catch(Exception e) {
            Log.log("REPORT", "FacebookContactHandler.migrateAssignmentMatchingData() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    public static void printMatchingData(Context context) {
    }

    /**
     * Returns the first PhoneLookup hit's NUMBER as stored in contacts, which can be formatted
     * differently from the input. A missing match or a failed query gives "", and only a null
     * input gives null.
     */
    public static String getContactNumberFromDb(Context context,
            ContentResolver cr, String number) {
        Log.log("DEBUG", "#### getContactNumberFromContactDb ");
        Cursor c = null;
        String phoneNumber = "";
        File dbFile = context.getDatabasePath("facetones.db");
        dbFile.exists();
        if(number != null) {
            try {
                Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

                c = cr.query(lookupUri, new String[]{
                        PhoneLookup.NUMBER,
                        PhoneLookup.TYPE,
                        PhoneLookup.LABEL,
                        PhoneLookup.NUMBER,
                        PhoneLookup.DISPLAY_NAME,
                        PhoneLookup.PHOTO_ID,
                        PhoneLookup.PHOTO_ID
                }, null, null, null);

                // Only the first matching contact's number is read, even when several contacts
                // share the number.
                if (c != null && c.moveToFirst()) {
                    phoneNumber = c.getString(0);
                }
            } catch(Exception e) {
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return number != null ? phoneNumber : null;
    }

    /**
     * Returns the first phone number row for the lookup key, or null when there is none or the
     * query fails; getLookupKeysByPhoneNumber uses the null to drop contacts with no phone rows.
     */
    public static String getPhoneNumberByLookupKey(ContentResolver cr, String lookupKey) {
        String phoneNum = null;
        Cursor cursor = null;
        try {
            cursor = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                    Phone.LOOKUP_KEY + "=?", new String[] { lookupKey }, null);
            if (cursor != null && cursor.moveToFirst()) {
                phoneNum = cursor.getString(0);
            }
        } catch(Exception e) {
            Log.log("REPORT", "FacebookContactHandler.getPhoneNumberByLookupKey() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return phoneNum;
    }

    /**
     * Returns whatever the matches adapter's getSocialNetworkId gives for this contact id.
     */
    public static String getFacebookPictureData(Context context, int contactID) {
        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(context);
        return matchesDbAdapter.getSocialNetworkId(contactID);
    }

    /**
     * May return null when the adapter finds no matched friend for the lookup key and selection.
     */
    public static SocialNetworkData getBindData(Context context, String lookup, String selectionString) {
        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(context);
        SocialNetworkData networkData = matchesDbAdapter.getMatchedFriendsData(lookup, selectionString);
        if (networkData != null) {
            android.util.Log.i("fACEBOOKContactHandler", "networkData != null "+networkData.getSocialNetworkId());
        } else {
            android.util.Log.i("fACEBOOKContactHandler", "networkData == null ");
        }
        return networkData;
    }

    /**
     * Resolves the contact id and, when an auto match exists and no removed marker does, inserts a
     * "-1" row so later automatic matching skips this contact. It then deletes the auto and manual
     * rows for the lookup key and clears assignment type 2. Example: a contact with only "1" gets
     * a marker and loses "1", while one with only "2" just loses "2". The method always returns
     * false.
     */
    public static boolean removeFacebookMatchingForLookupId(Context context, String extra_id) {
        int contactId = -1;
        ContentResolver cr = context.getContentResolver();
        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(context);

        contactId = getContactIdByLookupKey(cr, extra_id);
        // match types: "-1" removed, "1" auto, "2" manual
        final boolean hasRemovedMatch = hasMatchingDataByType(context, contactId, "-1");
        final boolean hasAutoMatch = hasMatchingDataByType(context, contactId, "1");
        final boolean hasManualMatch = hasMatchingDataByType(context, contactId, "2");

        // Checking for an existing marker first keeps a second "-1" row from being added.
        if(!hasRemovedMatch && hasAutoMatch) {
            final MatchesData matchesData = new MatchesData(extra_id, contactId, null, null,
                    "-1");
            matchesDbAdapter.insertMatching(matchesData);
        }

        if(hasAutoMatch) {
            matchesDbAdapter.deleteMatching(extra_id, "1");
        }
        if(hasManualMatch) {
            matchesDbAdapter.deleteMatching(extra_id, "2");
        }
        // Type 2 is the value addMatching assigns, so only assignments made by matching are
        // removed and other types remain.
        deleteAssignmentType(context, cr, 2, extra_id);
        return false;
    }

    /**
     * Removes the match from the contact and from every contact sharing one of its phone numbers,
     * the same spread insertFacebookMatchingData uses. It then returns true only if an auto or
     * manual row still links the friend's social network id to some contact.
     */
    public static boolean removeFacebookMatching(Context context,
            SocialNetworkData contactData) {

        removeFacebookMatchingForLookupId(context, contactData.db_id);

        HashSet<String> nextOther = getLookupsWithSamePhones(context.getContentResolver(), contactData.db_id);

        Iterator<String> nextOtherIterator = nextOther.iterator();
        while(nextOtherIterator.hasNext()) {
            removeFacebookMatchingForLookupId(context, nextOtherIterator.next());
        }
        return hasMatching(context, contactData);
    }

    /**
     * matchingTypes is a comma-separated type list such as "1, 2", passed as is to the adapter.
     */
    public static boolean hasMatching(Context context, int contactId,
            String matchingTypes) {
        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(context);
        return matchesDbAdapter.hasMatching(contactId, matchingTypes);
    }

    /**
     * Checks the older provider rows instead of the local table. typesList is written word for
     * word into the IN clause, so it must be a comma-separated list like "1, 2". A failed query
     * gives false.
     */
    public static boolean hasMatchingOld(Context context, int contactId, String typesList) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(Data.CONTENT_URI, new String[] { Data._ID },
                    Data.MIMETYPE + "='" + "vnd.android.cursor.item/vnd.mivilor.facebook.profile" + "' AND " +
                            Data.CONTACT_ID + "=?" + " AND " +
                            SN_MATCH_TYPE_RAW + " IN (" + typesList + ")",
                            new String[] { String.valueOf(contactId) }, null);
            if(c == null) {
                return false;
            }
            // Any row at all means a match of one of the listed types exists.
            return c.moveToNext();
        } catch (Exception e) {
            Log.log("REPORT", "FacebookContactHandler.hasMatchingOld() " + e.getMessage());
            Log.softCrash();
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Counts only auto and manual rows for the social network id; removed markers of type "-1" are
     * not counted.
     */
    public static boolean hasMatching(Context context, SocialNetworkData matchedData) {
        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(context);
        return matchesDbAdapter.hasMatching(new String[] { "social_network_id",
        		matchedData.sn_id }, "1, 2");
    }

    /**
     * Empties the matches table and, when the flag is set, the assignments table, through the
     * adapters directly. The ops list is never filled, so applyBatch returns at its empty check.
     */
    public static void cleanOldFacebookMatching(Context context, boolean updateAssignmentTypes) {
        ContentProviderClient cp = null;
        Log.log("INFO", "FacebookContactHandler.cleanOldFacebookMatching");
        try {
            ContentResolver cr = context.getContentResolver();
            cp = cr.acquireContentProviderClient(ContactsContract.AUTHORITY);

            ArrayList<ContentProviderOperation> ops =
                    new ArrayList<ContentProviderOperation>();
            deleteAllMatching(context);
            if (updateAssignmentTypes) {
            	deleteAllAssignments(context);
            }
            applyBatch(cp, ops);
        } catch (RemoteException re) {
            Log.log("REPORT", "FacebookContactHandler.cleanOldFacebookMatching() " + re.getMessage());
            Log.softCrash();
        } catch (OperationApplicationException e) {
            Log.log("REPORT", "FacebookContactHandler.cleanOldFacebookMatching() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (cp != null) {
                cp.release();
            }
        }
    }

    /**
     * Steps: optionally clears matches of the given type, updates thumbnails for updateData, and
     * then for each matched friend adds the match, removes it from the suggestions and spreads it
     * to contacts that share a phone. Assignment changes are collected in dbOps and applied once.
     * Returns a map from each extra contact's lookup key to the friend's social network id.
     */
    public static Hashtable<String, String> insertFacebookMatchingData(Context context,
            ArrayList<SocialNetworkData> matchedData, ArrayList<SocialNetworkData> updateData,
            boolean clean, String matchingType) {
        Log.log("INFO", "#### insertFacebookMatchingData  updateData == " + updateData);
            ContentProviderClient cp = null;
            Hashtable<String, String> otherContactsLookupKeys = new Hashtable<String, String>();
            MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(context);
            try {
                Log.log("INFO", "#### insertFacebookMatchingData " + clean + " " + matchingType);
                ContentResolver cr = context.getContentResolver();
                cp = cr.acquireContentProviderClient(ContactsContract.AUTHORITY);

                ArrayList<AbstractDbAdapter.DatabaseData> dbOps =
                        new ArrayList<AbstractDbAdapter.DatabaseData>();
                if (clean) {
                    android.util.Log.i("ContactHandler", "#### Clean all matching for type " + matchingType);
                    // Cleaning runs before any insert so the rows written below are not deleted; a
                    // null matchingType clears every type.
                    deleteFacebookDeleteDataByMatchingType(context, matchingType);
                }

                if(updateData != null) {
                    for(SocialNetworkData next : updateData) {
                        final ContentValues contentValues = new ContentValues();
                        // Only the thumbnail column changes, on rows chosen by social_network_id,
                        // and the update runs at once instead of going through dbOps.
                        contentValues.put("profile_thumbnail_id",
                                next.profile_pic_name);
                        android.util.Log.i("Facetones", "'''' ---matching matchesDbAdapter.updateMatching " + next.getDisplayName());
                        // operation type 4: matches update
                        matchesDbAdapter.updateMatching(new MatchesDbAdapter.MatchesData(
                                4,
                                new String[] {
                                    "social_network_id",
                                    next.sn_id
                                },
                                contentValues));
                    }
                }

                if(matchedData != null) {
                    for (SocialNetworkData next : matchedData) {
                        android.util.Log.i("ContactHandler", "####  matching for lookupkey " + next.getSocialNetworkId() +
                                " " + next.getDisplayName());
                        android.util.Log.i("Facetones", "'''' ---matching " + next.getDisplayName());
                        // next.getId() is used as the lookup key of the matched device contact.
                        addMatching(context, cr, next.getId(), next, matchingType, dbOps);
                        SuggestionsHelper.getInstance().removeFromContactList(next);
                        HashSet<String> nextOther = getLookupsWithSamePhones(cr, next.getId());
                        Iterator<String> nextOtherIterator = nextOther.iterator();
                        while(nextOtherIterator.hasNext()) {
                        	final String nextLookup = nextOtherIterator.next();
                        	final int nextContactId = getContactIdByLookupKey(cr, nextLookup);
                        	// This skips any contact with a removed marker, whatever the matching
                        	// type, while addMatching itself only skips type "1". Example: a
                        	// manual match for contact A is not spread to contact B if B has a
                        	// "-1" row.
                        	if(!hasMatching(context, nextContactId, "-1")) {
                            	android.util.Log.i("ContactHandler", "#### found other matching " + nextLookup +
                                            " " + nextContactId);
                            	addMatching(context, cr, nextLookup, next, matchingType, dbOps);
                            	// Only the contacts reached through shared phones are reported. If
                            	// two friends reach the same lookup key, the later friend's id
                            	// replaces the earlier one.
                            	otherContactsLookupKeys.put(nextLookup, next.getSocialNetworkId());
                        	}
                        }
                    }
                }

                // Assignment operations from all friends are applied together, and applyDbBatch
                // drops repeated inserts for the same contact.
                applyDbBatch(context, dbOps);
            } catch (RemoteException re) {
                Log.log("REPORT", "FacebookContactHandler.insertFacebookMatchingData() " + re.getMessage());
                Log.softCrash();
            } catch (OperationApplicationException e) {
                Log.log("REPORT", "FacebookContactHandler.insertFacebookMatchingData() " + e.getMessage());
                Log.softCrash();
            } finally {
                if (cp != null) {
                    cp.release();
                }
            }
            return otherContactsLookupKeys;
    }

    /**
     * The match row is inserted at once, while the assignment change is only queued in dbOps for
     * the caller to apply.
     */
    private static void addMatching(Context context, ContentResolver cr, String resId,
            SocialNetworkData next, String matchingType, ArrayList<AbstractDbAdapter.DatabaseData> dbOps)
            throws RemoteException, OperationApplicationException {
        int contactId = getContactIdByLookupKey(cr, resId);
        // an automatic match is not re-added to a contact whose match was removed
        if ("1".equals(matchingType)
                && hasRemovedMatching(context, contactId)) {
            return;
        }
        android.util.Log.i("ContactHandler", "#### matching lookupKey  =  " + resId + "  contactId =  "
                + contactId
                + " contact.getSocialNetworkId() =  " + next.getSocialNetworkId()
                + " contact.getProfilePicName()  =  " + next.getProfilePicName()
                + "  matchingType  =  " + matchingType);

        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(context);
        matchesDbAdapter.insertMatching(new MatchesDbAdapter.MatchesData(
                resId, contactId, next.getSocialNetworkId(), next.getProfilePicName(), matchingType));

        // Matched contacts get assignment type 2; setAssignmentType only inserts it or lowers a
        // larger existing value.
        setAssignmentType(context, cr, 2, contactId, dbOps);
    }

    private static boolean hasRemovedMatching(Context activity, int contactId) {
        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(activity);
        return matchesDbAdapter.hasRemovedMatching(contactId);
    }

    /**
     * Gathers the lookup keys of other contacts that PhoneLookup finds for any of this contact's
     * numbers of the selected types, leaving out the contact's own key. Example: A has a mobile
     * and a home number, B matches the mobile and C matches both, giving {B, C}; the set removes
     * the repeat of C.
     */
    private static HashSet<String> getLookupsWithSamePhones(ContentResolver cr,
            String id) {
        HashSet<String> resList = new HashSet<String>();
        int _id = getContactIdByLookupKey(cr, id);
        HashSet<String> phones = getPhonesByContactId(cr, _id);
        Iterator<String> iterator = phones.iterator();
        while(iterator.hasNext()) {
        	String next_phone = iterator.next();
        	HashSet<String> lookups = getLookupKeysByPhoneNumber(cr, next_phone, id);
        	resList.addAll(lookups);
        }
        return resList;
    }

    /**
     * Each candidate also costs a getPhoneNumberByLookupKey query, and keys with no phone row are
     * skipped. A null ignoreKey skips nothing.
     */
    public static HashSet<String> getLookupKeysByPhoneNumber(ContentResolver cr,
            String phoneNumber, String ignoreKey) {
        Cursor c = null;
        HashSet<String> lookupKeys = new HashSet<String>();
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        try {
            c = cr.query(uri, new String[] { PhoneLookup.LOOKUP_KEY }, null, null, null);
            while (c != null && c.moveToNext()) {
                String nextKey = c.getString(0);
                final String phoneByLookup = getPhoneNumberByLookupKey(cr, nextKey);
				// Keys are skipped when they equal ignoreKey or have no phone row.
				if ((ignoreKey != null && ignoreKey.equals(nextKey)) || (phoneByLookup == null)) {
                    continue;
                }
                lookupKeys.add(nextKey);
            }
        } catch(Exception e) {
            Log.log("REPORT", "FacebookContactHandler.getLookupKeysByPhoneNumber() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return lookupKeys;
    }

    /**
     * Only mobile, home, work, other and work-mobile numbers are read, so custom and other types
     * are left out. Null numbers are dropped, and the set removes only exactly equal strings, not
     * the same number formatted two ways.
     */
    public static HashSet<String> getPhonesByContactId(ContentResolver cr, int contactId) {
        HashSet<String> phonesArr = new HashSet<String>();
        Cursor c = null;
        try {
            c = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                    Phone.TYPE + " IN (" + Phone.TYPE_MOBILE +
                        ", " + Phone.TYPE_HOME + ", " + Phone.TYPE_WORK +
                        ", " + Phone.TYPE_OTHER + ", " + Phone.TYPE_WORK_MOBILE +
                    ") AND " + Phone.CONTACT_ID + "=?",
                    new String[] { String.valueOf(contactId) }, null);
            while (c != null && c.moveToNext()) {
                String next_phone = c.getString(0);
                if(next_phone != null) {
                    phonesArr.add(next_phone);
                }
            }
        } catch (Exception e) {
            Log.log("REPORT", "FacebookContactHandler.getPhonesByContactId() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return phonesArr;
    }

    /**
     * Runs the same query as getPhonesByContactId but keeps provider order and duplicates in a
     * list, and takes the id as a string.
     */
    public static ArrayList<String> getPhonesListByContactId(ContentResolver cr, String contactId) {
        ArrayList<String> phonesArr = new ArrayList<String>();
        Cursor c = null;
        try {
            c = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                    Phone.TYPE + " IN (" + Phone.TYPE_MOBILE +
                        ", " + Phone.TYPE_HOME + ", " + Phone.TYPE_WORK +
                        ", " + Phone.TYPE_OTHER + ", " + Phone.TYPE_WORK_MOBILE +
                    ") AND " + Phone.CONTACT_ID + "=?",
                    new String[] { String.valueOf(contactId) }, null);
            while (c != null && c.moveToNext()) {
                String next_phone = c.getString(0);
                if(next_phone != null) {
                    phonesArr.add(next_phone);
                }
            }
        } catch (Exception e) {
            Log.log("REPORT", "FacebookContactHandler.getPhonesByContactId() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return phonesArr;
    }

    /**
     * Inserts aType when there is no assignment (-1) and updates only when the current value is
     * larger, so smaller numbers win. Example: current 3 and aType 2 give an update to 2, while
     * current 1 stays. The current value comes from the table, not from the queued dbOps, so one
     * batch can hold two inserts for the same contact; applyDbBatch keeps the first.
     */
    private static void setAssignmentType(Context context, ContentResolver cr, int aType,
            int contact_id, ArrayList<DatabaseData> dbOps) {
        int currentAssignType = getAssignmentType(context, cr, contact_id);
        if (currentAssignType == -1) {
            // operation type 1: insert
            dbOps.add(new AssignmentsDbAdapter.AssignmentsData(
                    1, contact_id, aType));
        } else  if (currentAssignType > aType) {
            updateAssignmentType(context, dbOps, contact_id, aType);
        }
    }

    private static void
    updateAssignmentType(Context context, ArrayList<DatabaseData> dbOps,
            int contact_id, int type) {
        // operation type 2: update
        dbOps.add(new AssignmentsDbAdapter.AssignmentsData(
                2, contact_id, type));
    }

    /**
     * Runs at once instead of being queued, and removes the assignment only when it equals aType.
     * Example: aType 2 with a current 1 leaves it in place.
     */
    private static void deleteAssignmentType(Context context, ContentResolver cr, int aType, String lookupKey) {
        int contact_id = getContactIdByLookupKey(cr, lookupKey);
        int currentAssignType = getAssignmentType(context, cr, contact_id);
        if (currentAssignType != -1) {
            if (currentAssignType == aType) {
                getAssignmentsDbAdapter(context).removeAssignmentType(contact_id, currentAssignType);
            }
        }
    }

    /**
     * Resolves the contact row id through the lookup URI and returns -1 when no contact is found
     * or the query throws.
     */
    public static int getContactIdByLookupKey(ContentResolver cr, String id) {
        Cursor c = null;
        try {
            Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, id);
            c = cr.query(lookupUri, new String[] {Contacts._ID}, null, null, null);
            if(c != null && !c.moveToFirst()) {
                return -1;
            }
            return c.getInt(0);
        } catch (Exception e) {
            Log.log("REPORT", "FacebookContactHandler.getContactIdByLookupKey() " + e.getMessage());
            Log.softCrash();
            return -1;
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * A null type deletes every match row; otherwise only rows of that type are deleted.
     */
    private static void deleteFacebookDeleteDataByMatchingType(Context context, String matchType) {
        if(matchType == null) {
            getMatchesDbAdapter(context).deleteAll();
        } else {
            getMatchesDbAdapter(context).deleteMatchingByMatchType(matchType);
        }
    }

    private static void deleteAllMatching(Context context) {
        getMatchesDbAdapter(context).deleteAll();
    }

    private static void deleteAllAssignments(Context context) {
        getAssignmentsDbAdapter(context).deleteAll();
    }

    /**
     * Sends the ops in chunks: while 500 or more remain, the first 499 are sent and cut from the
     * list. Example: 1200 ops go out as 499, 499 and then 202. Failures are logged and not
     * rethrown, and finally empties the caller's list either way.
     */
    private static void applyBatch(ContentProviderClient cp,
            ArrayList<ContentProviderOperation> ops)
            throws RemoteException, OperationApplicationException {
        if ((ops == null) || ops.isEmpty()) {
            return;
        }
        try {
            while (ops.size() >= MAX_CONTENT_PROVIDER_OPERATIONS) {
                final List<ContentProviderOperation> subOps = ops.subList(0,
                        MAX_CONTENT_PROVIDER_OPERATIONS - 1);
                // subList is a view, so the chunk is copied into a new ArrayList for applyBatch,
                // and clearing the view then removes those entries from ops.
                cp.applyBatch(getArrayList(subOps));
                subOps.clear();
            }
            // After the loop, between 1 and 499 operations remain, because the loop only runs
            // while at least 500 are left.
            cp.applyBatch(ops);
        } catch(Exception e) {
            Log.log("REPORT", "FacebookContactHandler.applyBatch() " + e.getMessage());
            Log.softCrash();
        } finally {
            if (ops != null) {
                ops.clear();
            }
        }
    }

    /**
     * Walks the queued operations in order. Assignment updates, match deletes and match updates
     * run at once, while inserts are deduplicated and written in bulk at the end, after every
     * other operation.
     */
    private static void applyDbBatch(Context context, ArrayList<AbstractDbAdapter.DatabaseData> dbOps) {
        if ((dbOps == null) || dbOps.isEmpty()) {
            return;
        }

        final ArrayList<String> matchesKeys = new ArrayList<String>();
    	final ArrayList<MatchesData> matchesUpdates = new ArrayList<MatchesData>();
    	
    	final ArrayList<String> assignmentKeys = new ArrayList<String>();
    	final ArrayList<AssignmentsData> assignmentsUpdates = new ArrayList<AssignmentsData>();
    	
        for(AbstractDbAdapter.DatabaseData next: dbOps) {
        	// operation types: 1 insert, 2 update, 3 delete, 4 matches update
        	switch(next.type) {
        	// Inserts are only collected here; the adapters write them after the loop.
        	case AbstractDbAdapter.TYPE_BULK_INSERT:
        		final String tableName = next.tableName;
        		// tableName tells which DatabaseData subtype this is, and the casts below rely on
        		// it.
        		if(tableName.equals("matches")) {
        			final MatchesData matchesData = (MatchesData)next;
        			
        			// storing batch data for later use
        			final String matchKey = String.valueOf(matchesData.contactId)
        				+"-"+matchesData.matchType;
        			// The key joins contact id and match type. Example: contact 7 with type "1"
        			// gives "7-1", so a second "7-1" is dropped while "7-2" is kept. Rows with no
        			// positive contact id or a null thumbnail id are not written.
        			if (!matchesKeys.contains(matchKey) && (matchesData.contactId > 0) &&
        					(matchesData.profileThumbId != null)) {
                		matchesKeys.add(matchKey);
                		matchesUpdates.add(matchesData);
            		}
        		} else if(tableName.equals("assignments")) {
        			final AssignmentsData assignmentData = (AssignmentsData)next;        			
        			
        			// storing batch data for later use
        			final String contactId = String.valueOf(assignmentData.contactId);
        			// The first insert for a contact wins, and later assignment types for that
        			// contact are dropped even when smaller.
        			if (!assignmentKeys.contains(contactId)) {
        				assignmentKeys.add(contactId);
        				assignmentsUpdates.add(assignmentData);
        			}
        		}
        		break;
        	case AbstractDbAdapter.TYPE_UPDATE_ASSIGNMENT:
        		final AssignmentsData assignmentsData = (AssignmentsData)next;
        		getAssignmentsDbAdapter(context).updateAssignmentType(assignmentsData.contactId,
        				assignmentsData.assignmentType);
        		break;
        	case AbstractDbAdapter.TYPE_REMOVE_MATCHING:
        		getMatchesDbAdapter(context).deleteMatching((MatchesData)next);
        		break;
        	case AbstractDbAdapter.TYPE_UPDATE_MATCHING:
        		getMatchesDbAdapter(context).updateMatching((MatchesData)next);
        		break;
        	default:
        		break;
        	}
        }

    	// Both bulk writes run when either list has entries, so one of them may get an empty list.
    	if (!matchesUpdates.isEmpty() || !assignmentsUpdates. isEmpty()) {
    		getMatchesDbAdapter(context).addMatching(context, matchesUpdates);
    		getAssignmentsDbAdapter(context).addAssignments(context, assignmentsUpdates);
    	}

    }

    /**
     * Returns a two-element array of lookup key and contact _ID from the first PhoneLookup hit, or
     * null when nothing matches or the query fails.
     */
    public static final String[] getLookupKeyByPhoneLookup(ContentResolver cr, String phone) {
        Cursor cursor = null;
        String[] stringsResult = new String[2];
        try {
            final Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            cursor = cr.query(lookupUri, new String[] { ContactsContract.PhoneLookup.LOOKUP_KEY,
                Contacts._ID}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                stringsResult[0] = cursor.getString(0);
                stringsResult[1] = cursor.getString(1);
            } else {
                return null;
            }
        } catch(Exception e) {
            Log.log("REPORT", "FacebookContactHandler.getLookupKeyByPhoneLookup() " + e.getMessage());
            Log.softCrash();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return stringsResult;
    }

    /**
     * Copies the list, or list view, into a new ArrayList of exactly its size, keeping the order.
     */
    private static ArrayList<ContentProviderOperation> getArrayList(
            List<ContentProviderOperation> subOps) {
        final ArrayList<ContentProviderOperation> array = new ArrayList<ContentProviderOperation>(subOps.size());
        for (ContentProviderOperation next : subOps) {
            array.add(next);
        }
        return array;
    }

	public static ArrayList<SocialNetworkData> getMatchedFriendsDataBySNID(
			String id, Context context) {
        MatchesDbAdapter matchesDbAdapter = getMatchesDbAdapter(context);
		return matchesDbAdapter.getMatchedFriendsDataBySNID(id);
	}
	
	/**
	 * Every local database access in this class goes through these adapter singleton accessors,
	 * with no instance cached here.
	 */
	private static MatchesDbAdapter getMatchesDbAdapter(Context context) {
	       return MatchesDbAdapter.getInstance(context);
	}
	
	private static AssignmentsDbAdapter getAssignmentsDbAdapter(Context context) {
	       return AssignmentsDbAdapter.getInstance(context);
	}
}
