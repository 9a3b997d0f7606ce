/*
 * Resolves a phone number to a contact record by querying the Android contacts provider's phone
 * lookup, then adds Facebook gender, birthday, assignment and matching data. The three public
 * lookups all go through getContactByNumber. When nothing matches, they fall back to a bare
 * ContactAPI5 that holds only the given number, with its IDs at -1. Whether the local facetones.db
 * file exists decides which set of FacebookContactHandler calls is made. ContactAPI5 is the record
 * type; it can be passed between components as a Parcelable and also implements Serializable.
 */
package com.obsaria.client.facetones;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.Log;

import com.obsaria.client.facetones.model.Settings;

import java.io.File;
import java.io.Serializable;

public class ContactHandler {

    public ContactHandler() {
    }

    // Common interface for contact handlers.
    interface Contact extends Parcelable {
        String getDisplayName();
        String getPhoneLabel();
        String getPhoneNumber();
        String getBirthday();
        String getGender();
        File getFacebookAnimation();
        int getAssignmentType();
        boolean performRealUserSync();
        boolean hasMatching();
    }

    /**
     * Returns null only when context is null. Otherwise it returns either the matched contact or a
     * placeholder holding just the number, so a null check cannot tell a miss from a hit.
     */
    public Contact getContact(Context context, String number) {
        Log.i("MivilorContact", "#### getContact by number ");
        Contact ret = null;
        if(context == null){
            Log.i("MivilorContact", "#### context == null");
        } else {
            ContentResolver cr = context.getContentResolver();
            ret = getContactByNumber(context, cr, number);
            if(ret == null) {
                ContactAPI5 contact = new ContactAPI5(number);
                ret = contact;
            }

        }
        return ret;
    }

    /**
     * Yields the number as stored in the contacts provider when a contact matches; a number with
     * no contact comes back unchanged. A null context gives null.
     */
    public String getContactNumberAsInContactDb(Context context, String number) {
        Log.i("MivilorContact", "#### getContact by number ");
        String ret = null;
        if(context == null){
            Log.i("MivilorContact", "#### context == null");
        } else {
            ContentResolver cr = context.getContentResolver();
            ContactAPI5 contact = getContactByNumber(context, cr, number);
            if(contact == null) {
                contact = new ContactAPI5(number);
            }
            ret = contact.phoneNumber;
        }
        return ret;
    }

    /**
     * Returns -1 for a null context and for no match. It also returns -1 for a match whose second
     * _ID lookup found nothing, since contactID then keeps its -1 default.
     */
    public long getContactID(Context context, String number) {
        Log.i("MivilorContact", "#### getContact by number ");
        long ret = -1;
        if(context == null){
            Log.i("MivilorContact", "#### context == null");
        } else {
            ContentResolver cr = context.getContentResolver();
            ContactAPI5 contact = getContactByNumber(context, cr, number);
            if(contact == null) {
                contact = new ContactAPI5(number);
            }
            ret = contact.contactID;
        }
        return ret;
    }

    /**
     * Runs two PhoneLookup queries: one for the number, label and name, and a second on the
     * matched number to get the _ID. Facebook fields are filled only when that ID is found.
     * Returns null when the number is null, when nothing matches, or when the query throws before
     * the record is created.
     */
    private ContactAPI5 getContactByNumber(Context context, ContentResolver resolver, String mDialTxt) {
        Log.i("MivilorContact", "#### getContactByNumber ");
        boolean newDatabase = false;
        ContactAPI5 contact = null;
        Cursor phones = null;
        File dbFile = context.getDatabasePath("facetones.db");
        // Despite the variable name, this is true when the facetones.db file already exists. An
        // existing file selects the current Facebook lookups; a missing file selects the legacy
        // ones.
        newDatabase = dbFile.exists();


        if (mDialTxt != null) {
            try {
                Uri searchUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mDialTxt));

                // Columns 0 and 3 are both NUMBER, and 5 and 6 are both PHOTO_ID. The code reads
                // indexes 0 to 4 and 6, so the projection order must stay as it is.
                phones = resolver.query(searchUri, new String[] {
                        ContactsContract.PhoneLookup.NUMBER, // 0
                        ContactsContract.PhoneLookup.TYPE, // 1
                        ContactsContract.PhoneLookup.LABEL, // 2
                        ContactsContract.PhoneLookup.NUMBER, // 3
                        ContactsContract.PhoneLookup.DISPLAY_NAME, // 4
                        ContactsContract.PhoneLookup.PHOTO_ID, // 5
                        ContactsContract.PhoneLookup.PHOTO_ID // 6
                }, null, null, null);

                // Only the first matching row is used when several contacts share the number.
                if (phones != null && phones.moveToFirst()) {
                    contact = new ContactAPI5();
              
                    contact.phoneNumber = phones.getString(0);
                    final int phoneTypeInt = phones.getInt(1);
                    final String phoneLabelStr = phones.getString(2);
                    // getTypeLabel turns the numeric phone type into its localized label, using
                    // the custom label text when the type is custom.
                    contact.phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                            phoneTypeInt, phoneLabelStr).toString();
                    contact.displayName = phones.getString(4);
                    // The _ID is looked up in a second query, using the stored number from column
                    // 3 rather than the caller's input.
                    Long contactID = getContactIdByPhoneLookup(resolver, phones.getString(3));
                    if (contactID != null) {
                        contact.contactID = contactID;
                        // Gender and birthday come from app settings, not from the matched
                        // contact, so every matched contact gets the same values.
                        contact.gender = Settings.getFacebookGender(context);
                        contact.birthday = Settings.getFacebookBirthday(context);
                        if(newDatabase) {
                            contact.assignmentType = FacebookContactHandler.getAssignmentType(
                                    context, resolver, contactID.intValue());
                            contact.hasMatching = FacebookContactHandler.hasMatching(context, contactID.intValue(),
                                    "1, 2");
                            // The sync flag is set only on the database path; on the legacy path
                            // it stays false.
                            contact.performRealUserSync = getPerformRealUserSync(context, contactID);
                        } else {
                            Log.i("MivilorContact", "## Database absent - go legacy");
                            contact.assignmentType = FacebookContactHandler.getAssignmentTypeOld(
                                    context, resolver, contactID.intValue());
                            contact.hasMatching = FacebookContactHandler.hasMatchingOld(context,
                                    contactID.intValue(),
                                    "1, 2");
                        }

                    }
                    // A null photo ID is stored as -1.
                    if(phones.isNull(6)) {
                        contact.photoID = -1;
                    } else {
                        contact.photoID = phones.getLong(6);
                    }
                }
            } catch (Exception e){
                // Errors are ignored; whatever was read so far is returned.
            } finally {
                if (phones != null && phones.isClosed() == false) {
                    phones.close();
                }
            }
        }

        return contact;
    }

    /**
     * True only when the contact has Facebook picture data, used here as the friend's Facebook ID,
     * and SyncedFriendDb has not yet recorded that ID as synched. The picture data is read through
     * the application context, while the database is opened with the given context.
     */
    public boolean getPerformRealUserSync(Context context, long contactID) {
        boolean ret = false;
        Context ctx = FacebookApplication.getContext();
        String friendFacebookId= FacebookContactHandler.getFacebookPictureData(ctx, (int) contactID);
        if(friendFacebookId != null){
            SyncedFriendDb db = SyncedFriendDb.getInstance(context);
            ret = !db.isSynched(friendFacebookId);
        }
        return ret;
    }

    /**
     * Get _ID of the first PhoneLookup match for the given value.
     * 
     * @param phoneNumber
     * @return _ID as a Long or null
     */
    private Long getContactIdByPhoneLookup(ContentResolver resolver, String phoneNumber) {
        Cursor cursor = null;
        Log.i("MivilorContact", "#### getContactIdByPhoneLookup " + phoneNumber);
        try {
            Uri searchUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            cursor = resolver.query(searchUri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The _ID is read as a string and parsed. A value that is not numeric throws, is
                // caught, and gives null.
                return Long.parseLong(cursor.getString(0));
            }
        } catch (Exception e) {
            Log.i("MivilorContact", "#### getContactIdByPhoneLookup Exception " + e.getMessage());
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * A plain record filled field by field by getContactByNumber. Fields left unset keep -1 for
     * the IDs and the assignment type, and false for the two flags.
     */
    public static class ContactAPI5 implements Contact,Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Android uses CREATOR to rebuild a ContactAPI5 from a Parcel through the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator<ContactAPI5> CREATOR = new Parcelable.Creator<ContactAPI5>() {
            public ContactAPI5 createFromParcel(Parcel src) {
                return new ContactAPI5(src);
            }

            public ContactAPI5[] newArray(int size) {
                return new ContactAPI5[size];
            }
        };

        private long rawContactID = -1;
        private long contactID = -1;
        private int assignmentType = -1;
        private String displayName;
        private boolean hasMatching = false;
        private boolean performRealUserSync = false;

        public String getDisplayName() {
            return displayName;
        }

        private String buddyID;

        private String phoneNumber;

        public String getPhoneNumber() {
            return phoneNumber;
        }

        private String phoneLabel;

        public String getPhoneLabel() {
            return phoneLabel;
        }

        private String gender;
        public String getGender() {
            return gender;
        }

        private String birthday;
        public String getBirthday() {
            return birthday;
        }

        private long photoID;

        public ContactAPI5() {
        }

        public ContactAPI5(String phone_number) {
            super();
            this.phoneNumber = phone_number;
        }

        private ContactAPI5(Parcel src) {
            readFromParcel(src);
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one order without
         * the other shifts every later field. assignmentType, hasMatching and performRealUserSync
         * are not in the parcel, so a rebuilt copy has -1 and false for them.
         */
        public void readFromParcel(Parcel src) {
            buddyID = src.readString();
            displayName = src.readString();
            phoneNumber = src.readString();
            phoneLabel = src.readString();
            photoID = src.readLong();
            contactID = src.readLong();
            rawContactID = src.readLong();
            gender = src.readString();
            birthday = src.readString();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeString(buddyID);
            out.writeString(displayName);
            out.writeString(phoneNumber);
            out.writeString(phoneLabel);
            out.writeLong(photoID);
            out.writeLong(contactID);
            out.writeLong(rawContactID);
            out.writeString(gender);
            out.writeString(birthday);
        }

        /**
         * Returns the cached video directory named after the contact's Facebook picture data, and
         * only if it already exists on disk. A contact with no ID or no picture data gets null.
         * For example, picture data "abc" gives the cache video dir followed directly by "abc",
         * with no separator added here.
         */
        public File getFacebookAnimation() {
            Log.i("ContactHandlerAPI5", "#### getFacebookAnimation for " + contactID);
            if(contactID != -1) {
                String dirName = "";
                File directory;

                String fBPictureData = FacebookContactHandler.getFacebookPictureData(FacebookApplication.getContext(), (int) contactID);
                if (fBPictureData == null) {
                    return null;
                }

                dirName = SocialNetworkProvider.getCollectionCacheVideoDir() + fBPictureData;

                Log.i("ContactHandlerAPI5", "#### Facebook pictures dir : " + dirName);

                directory = new File(dirName);

                if (directory.exists()) {
                    return directory;
                } else
                    return null;
            } else {
                return null;
            }
        }

        public int getAssignmentType() {
            return assignmentType;
        }

        public boolean performRealUserSync() {
            return performRealUserSync;
        }

        public boolean hasMatching() {
            return hasMatching;
        }

        public long getContactID() {
            return contactID;
        }
    }
}
