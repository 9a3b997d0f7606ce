/*
 * Caches social network friends on external storage and rebuilds in-memory friend lists from that
 * cache. Each entry under the cache root is read as a friend id: its directory holds an info.txt
 * whose first line lists the names, plus profile picture files. The first getInstance(Class,
 * Context) call creates one static provider by reflection, then runs setContext and
 * initialization. getPersistentData refills the static snFriends list through getTextualInfo and
 * getProfilePicture. getSuggestionsFromDb joins rows of the suggestions database with the same
 * cache. snFriends and oldsnFriends are static, so every instance shares them.
 */
package com.obsaria.client.facetones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsaria.client.facetones.facebook.AsyncRunner;
import com.obsaria.client.facetones.facebook.FacebookHandler;
import com.obsaria.client.facetones.model.FacebookContactData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * Base for social network providers, holding one shared provider instance and the cached friend
 * list. Each friend's data lives in a directory named by their social network id under
 * getCollectionCacheVideoDir().
 */
public abstract class SocialNetworkProvider implements SocialNetworkListener, Observer
{

    /************************************************************
     * Static definitions section
     */
    public static final String TAG = "SocialNetworkProvider";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mivilor.sn.profile";

    /**
     * Prefix that marks a profile picture in a friend's directory; getProfilePicture returns the
     * first such file, and PicturesArrayFilter never selects it for deletion.
     */
    public static final String FRIEND_PROFILE_PICTURE = "Profile_";
    /**
     * Per-friend text file whose first line holds the names; storeTextualInfo writes it and
     * getTextualInfo reads it.
     */
    public static final String FRIEND_INFO_FILE = "info.txt";
    protected static final String NO_MEDIA_FILE_NAME = ".nomedia";
    /**
     * Not final, so the root returned by getCollectionCacheVideoDir follows any change made to
     * this field.
     */
    public static String APPLICATION_FOLDER = "facetones";

    /**
     * Positions in the three-element array built by getFriendData; storeTextualInfo writes the
     * names in this same order.
     */
    public static final int INDEX_FIRST_NAME = 0;
    public static final int INDEX_LAST_NAME = 1;
    public static final int INDEX_MIDDLE_NAME = 2;
    /**
     * Written after each name, so a friend with no middle name is stored as "Ann;Lee;;".
     */
    protected static final String NAMES_DELIMITER = ";";

    protected Activity _activity;

    protected boolean show_process = false; //transform all loading pictures inList thread in show_process picture
    protected boolean has_permissions = true; //can display real friends

    /**
     * Assigned only by startInstance, so after the first success every getInstance call returns
     * this object, whatever class it is given.
     */
    protected static SocialNetworkProvider _instance=null;
    /**
     * Current friend list, null until cleanFriends first runs; getPersistentData clears and
     * refills this same object.
     */
    protected static ArrayList<SocialNetworkData> snFriends;
    /**
     * Exposed through getRemovedFriends and emptied together with snFriends by cleanFriends and
     * clear.
     */
    protected static ArrayList<SocialNetworkData> oldsnFriends;

    /************************************************************
     * Accessors methods section
     */
    public static String getCollectionCacheVideoDir() {
        // Rebuilt on each call; the trailing slash lets callers append a friend id directly,
        // giving e.g. <storage root>/facetones/FacebookInfo/12345.
        return Environment.getExternalStorageDirectory()
                + "/" + APPLICATION_FOLDER + "/FacebookInfo/";
    }

    private int noOfContacts = 0;

    public int getNoOfContacts() {
        return noOfContacts;
    }

    public void setNoOfContacts(int count) {
        this.noOfContacts = count;
    }

    public static int getFriendCount(Context context)
    {
        // Creates a FacebookHandler provider if none exists yet, then reports the cached list
        // size; yields 0 if creation failed or the list has not been built yet.
        return getInstance(FacebookHandler.class, context) != null && getFriends() != null ? getFriends().size() : 0;
    }

    private Context _context;

    protected void setContext(Context context)
    {
        this._context = context;
    }

    /**
     * Hook that startInstance calls right after setContext, so an override can already use
     * getContext(); empty here.
     */
    protected void initialization() {}

    /**
     * This method sets the Activity and SocialNetworkListener for messages transfer.
     * @param _activity
     * @param _snListener
     */
    public void setViewHandlerInstance(Activity _activity, SocialNetworkListener _snListener)
    {
        this._activity = _activity;
        this._snListener = _snListener;
    }

    /************************************************************
     * Static methods
     */
    public static SocialNetworkProvider getInstance(Class<? extends SocialNetworkProvider> providerClass, Context context)
    {
        // Only the first successful call creates the provider; the class and context passed by
        // later calls are ignored.
        if (_instance == null) {
            Log.i(TAG, "#### _instance is null");
            startInstance(providerClass, context);
        }
        return _instance;
    }

    public static SocialNetworkProvider getInstance()
    {
        // Returns null until getInstance(Class, Context) has created a provider.
        return _instance;
    }

    private static void startInstance(Class<? extends SocialNetworkProvider> providerClass, Context context)
    {
        try {
            // newInstance needs an accessible no-argument constructor; if it throws, _instance
            // stays null and the failure is logged and passed to softCrash.
            _instance = providerClass.newInstance();

            _instance.setContext(context);
            _instance.initialization();
        } catch (InstantiationException ie) {
            com.mivilor.shared.Log.log("REPORT", providerClass.getName() + ".startInstance() " + ie.getMessage());
            com.mivilor.shared.Log.softCrash();
        } catch (IllegalAccessException iae) {
            com.mivilor.shared.Log.log("REPORT", providerClass.getName() + ".startInstance() " + iae.getMessage());
            com.mivilor.shared.Log.softCrash();
        }
    }

    /***********************************************************
     * Service methods
     */
    public void showProcessInActivity(boolean showProcess) {
        this.show_process = showProcess;
    }

    /**
     * Default does nothing and reports success; subclasses can override it.
     */
    public boolean postLikeToWall()
    {
        return true;
    }

    /**
     * Open share dialog in external application.
     * Each provider can override this method in order to specialize it.
     * @param context
     */
    public boolean showShareDialog(Activity context) {
        return true; //the command gives a positive feedback to user
    }

    protected SocialNetworkListener _snListener;

    /************************************************************
     * Persistent Storage methods
     */
    public static synchronized void getPersistentData()
    {
        // Clears both lists first, so a failed read leaves snFriends empty rather than stale; the
        // class-level lock keeps two rebuilds from mixing their entries.
        com.mivilor.shared.Log.log("INFO", "FacebookHandler.getsnFriendsPersistentData ");
        cleanFriends();
        checkCacheDir();
        String cacheDirName = getCollectionCacheVideoDir();
        File cacheDir = new File(cacheDirName);
        // list() returns null when the directory cannot be read, leaving snFriends empty and
        // unsorted.
        String[] lists = cacheDir.list();
        if(lists!=null)
        {
            for(String friendDirName:lists)
            {
                if(friendDirName==null)continue;
                String[] names = getTextualInfo(friendDirName);
                // An entry whose info.txt is missing or empty gives null names and is skipped;
                // getTextualInfo has already reported it.
                if(names!=null){
                SocialNetworkData friendData = FacebookContactData.createSocialNetworkData(
                        friendDirName, names[INDEX_FIRST_NAME], names[INDEX_LAST_NAME], names[INDEX_MIDDLE_NAME]);
                updateFriendData(friendData, names, cacheDirName+friendDirName);
                snFriends.add(friendData);
                }
            }
            // Order comes from SocialNetworkData's natural ordering.
            Collections.sort(snFriends);
        }
    }

    /**
     * Notifies the listener about getting the loading button push.
     */
    public void listenerOnLoadingData()
    {
        if (_snListener != null) {
            _snListener.onLoadingData(null);
        }
    }

    /**
     * Reads one friend straight from the cache without touching snFriends; returns null for a null
     * id or an unreadable info file.
     */
    public SocialNetworkData getFriendData(String fbID)
    {
        com.mivilor.shared.Log.log("INFO", "FacebookHandler.getFriendData ");
        String cacheDirName = getCollectionCacheVideoDir();
        SocialNetworkData friendData = null;
        if(fbID!=null){
            String[] names = getTextualInfo(fbID);
            if (names != null) {
                friendData = FacebookContactData.createSocialNetworkData(
                        fbID, names[INDEX_FIRST_NAME], names[INDEX_LAST_NAME], names[INDEX_MIDDLE_NAME]);
                updateFriendData(friendData, names, cacheDirName+fbID);
            }
        }
        return friendData;
    }

    /**
     * Returns suggestions for one contact from the suggestions database.
     * @param ctx
     * @param lookupId
     */
    public static ArrayList<SocialNetworkData> getSuggestionsFromDb(Context ctx, String lookupId)
    {
        ArrayList<SocialNetworkData> suggestions = new ArrayList<SocialNetworkData>();
        SuggestionsDbAdapter suggestionsDbAdapter = SuggestionsDbAdapter.getInstance(ctx);

        // May be null if the query failed; the loop and close below both check for that.
        Cursor cursor = suggestionsDbAdapter.fetchAllContactSuggestionsByLookupId(lookupId);

        String cacheDirName =  SocialNetworkProvider.getCollectionCacheVideoDir();
        SocialNetworkData friendData = null;
        if (cursor != null && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                // Each row's social network id names a cache directory, which supplies the names
                // and profile picture.
                String contactSnId = cursor.getString(cursor.getColumnIndex(SuggestionsDbAdapter.KEY_FACEBOOK_ID));

                String[] names = SocialNetworkProvider.getTextualInfo(contactSnId);
                if (names != null && names.length > 0)
                {
                    String middleName = "";
                    // getTextualInfo returns either null or a three-element array, so this holds
                    // whenever names was non-null.
                    if(names.length >= 3)
                        middleName = names[INDEX_MIDDLE_NAME];
                    friendData = FacebookContactData.createSocialNetworkData(
                            contactSnId,
                            names[SocialNetworkProvider.INDEX_FIRST_NAME],
                            names[SocialNetworkProvider.INDEX_LAST_NAME],
                            middleName);
                    updateFriendData(friendData, names, cacheDirName+ contactSnId);
                    // Several rows for the same friend add one entry, as far as
                    // SocialNetworkData.equals treats them as equal.
                    if (friendData != null && !suggestions.contains(friendData))
                    {
                        suggestions.add(friendData);
                    }
                }
                cursor.moveToNext();
            }

        }
        // Sorted before the cursor is closed; an empty or null cursor still yields an empty,
        // non-null list.
        Collections.sort(suggestions);
        if (cursor != null)
            cursor.close();
        return suggestions;
    }

    protected static void updateFriendData(SocialNetworkData friendData, String[] names, String dirName)
    {
        // Sets only the profile picture file name found by scanning dirName; the names argument is
        // not read here.
        friendData.setProfilePicName(getProfilePicture(dirName));
    }

    protected void loadCustomProperties()
    {
    }

    /**
     * Rewrites the stored textual info of the given contact.
     */
    public void deleteModifyInfo(SocialNetworkData contactData)
    {
        // Null is ignored; otherwise the info file is rewritten from the object's current fields.
        if (contactData != null) {
            storeTextualInfo(contactData);
        }
    }

    public void storeTextualInfo(SocialNetworkData contactData)
    {
        // Null name fields are written as empty strings, so the file always holds exactly three
        // delimited fields before any custom data.
        FileOutputStream info_fos = null;

        String first_name = "";
        String last_name = "";
        String middle_name = "";

        if (contactData.getFirstName() != null) {
            first_name = contactData.getFirstName();
        }
        if (contactData.getLastName() != null) {
            last_name = contactData.getLastName();
        }
        if (contactData.getMiddleName() != null) {
            middle_name = contactData.getMiddleName();
        }

        com.mivilor.shared.Log.log("INFO", "FacebookHandler  storeTextualInfo : "
                + contactData.getSocialNetworkId()
                + " " + first_name
                + " " + last_name);

        try
        {
            File infoFile = new File(getCollectionCacheVideoDir() +
                    contactData.getSocialNetworkId(), FRIEND_INFO_FILE);
            // Opening the stream truncates any earlier info.txt; the friend's directory must
            // already exist, otherwise the IOException is reported through softCrash.
            info_fos = new FileOutputStream(infoFile);
            info_fos.write((first_name+NAMES_DELIMITER).getBytes());
            info_fos.write((last_name+NAMES_DELIMITER).getBytes());
            info_fos.write((middle_name+NAMES_DELIMITER).getBytes());
            // Subclass hook that appends extra data after the names with the stream still open;
            // getTextualInfo reads only the first line.
            storeCustomTextualInfo(info_fos, contactData);
        }
        catch (IOException ioe) {
            com.mivilor.shared.Log.log("REPORT", this.getClass().getName() + ".storeTextualInfo() " + ioe.getMessage());
            com.mivilor.shared.Log.softCrash();
        } finally {
            // Closing in finally releases the file even when a write failed.
            try { if (info_fos != null) info_fos.close(); } catch (IOException ioe) {}
        }
    }

    protected void storeCustomTextualInfo(FileOutputStream fos, SocialNetworkData contactData) throws IOException
    {
    }

    public static ArrayList<SocialNetworkData> getFriends()
    {
        // Returns the shared list itself, so callers see later rebuilds; null until cleanFriends
        // has run.
        return snFriends;
    }

    /**
     * Gets the SocialNetworkData entity whose sn id matches the given one.
     * @param fbID
     */
    public SocialNetworkData getFriend(String fbID, ArrayList<SocialNetworkData> fromList)
    {
        // Linear scan returning the first entry whose social network id matches; null for null or
        // empty input.
        if (fbID == null || fromList == null || fromList.isEmpty())
            return null;

        SocialNetworkData resultAfbData = null;

        for (SocialNetworkData currAfbData : fromList) {
            if (fbID.equals(currAfbData.getSocialNetworkId())) {
                resultAfbData = currAfbData;
                break;
            }
        }
        return resultAfbData;
    }


    /**
     * Delete friends persistent data and variable list
     */
    protected static void cleanFriends() {
        if (snFriends == null) {
            // Reuses the existing list when there is one, so references obtained from getFriends
            // stay valid and see the list empty.
            snFriends = new ArrayList<SocialNetworkData>();
        } else {
            snFriends.clear();
        }
        if (oldsnFriends != null) {
            oldsnFriends.clear();
        }
    }

    /**
     * Delete the social networking id and the profile photo
     * @param contactData
     */
    public void removeMatching(SocialNetworkData contactData)
    {
        // Changes only this object; the friend's files on disk are left in place.
        contactData.setSocialNetworkId(null);
        contactData.setProfilePicName(null);
    }

    /**
     * Overload chosen at compile time when the argument's static type is FacebookContactData; that
     * call does nothing instead of rewriting the info file.
     */
    public void deleteModifyInfo(FacebookContactData contactData)
    {
    }

    public void deleteOldProfileAlbumPictures(File profilePicDir, ArrayList<String> saveItPictures)
    {
        // Deletes every file the filter accepts, i.e. everything except info text, profile
        // picture, .nomedia and the names kept in saveItPictures.
        FilenameFilter profileFilter = new PicturesArrayFilter(saveItPictures);
        String[] deletables = profilePicDir.list(profileFilter);
        deleteFiles(profilePicDir, deletables);
    }

    protected static String getProfilePicture(String directory)
    {
        // Returns null when the directory is missing or has no file with the profile prefix.
        String[] profileJpg = null; //every friend has profile picture inList list with only one element
        String profileJpegFile = null;
        try {
            File sd = new File(directory);

            profileJpg = sd.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.startsWith(FRIEND_PROFILE_PICTURE);
                }
            });

            if (profileJpg != null) {
                // Takes the first match; File.list gives no fixed order, so with several profile
                // files the choice is not predictable.
                for (String filename : profileJpg) {
                    profileJpegFile = filename;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.mivilor.shared.Log.log("REPORT", "SocialNetworkProvider.storeTextualInfo() " + e.getMessage());
            com.mivilor.shared.Log.softCrash();
        }
        return profileJpegFile;
    }

    public static String[] getTextualInfo(String directory)
    {
        BufferedReader br = null;

        String[] friendData = null;
        // directory is a friend id relative to the cache root, not a full path.
        File cacheDir = new File(getCollectionCacheVideoDir()+directory, FRIEND_INFO_FILE);
        FileReader fr = null;
        try {
            fr = new FileReader(cacheDir);
            br = new BufferedReader(fr, 1024);
            //first line of text file is: "first_name;last_name;middle_name;"
            StringTokenizer strTk = new StringTokenizer(br.readLine(), NAMES_DELIMITER);
            friendData = getFriendData(strTk);
        }
        catch (Exception e) {
            com.mivilor.shared.Log.log("REPORT", "SocialNetworkProvider.getTextualInfo() " + e.getMessage());
            com.mivilor.shared.Log.softCrash();
        } finally {
            // Closing the BufferedReader also closes the FileReader it wraps.
            try { if (br != null) br.close(); } catch (Exception e) {}
        }
        return friendData;
    }

    protected static String[] getFriendData(StringTokenizer strTk)
    {
        // Always three elements; missing tokens become "", so "Ann;Lee;" gives {"Ann", "Lee", ""}.
        String[] friend_info;
        String firstName = "";
        String lastName = "";
        String middleName = "";

        if (strTk.hasMoreTokens()) {
            firstName = strTk.nextToken();
        }
        if (strTk.hasMoreTokens()) {
            lastName = strTk.nextToken();
        }
        if (strTk.hasMoreTokens()) {
            middleName = strTk.nextToken();
        }
        friend_info = new String[3];
        friend_info[INDEX_FIRST_NAME] = firstName;
        friend_info[INDEX_LAST_NAME] = lastName;
        friend_info[INDEX_MIDDLE_NAME] = middleName;
        return friend_info;
    }

    public static void checkCacheDir()
    {
        File cacheDir = new File(getCollectionCacheVideoDir());
        if (!cacheDir.exists()) {
            // The result of mkdirs is not checked; callers find an unusable directory only when
            // listing or writing fails.
            cacheDir.mkdirs();
        }
    }

    /*
     * Method removes persistent data for the friends no more displayed
     * whether they were removed
     */
    protected void removeOldFriendsPersistentData(
            ArrayList<SocialNetworkData> newsnFriends,
            ArrayList<SocialNetworkData> oldsnFriends2) {
        // Removes from the old list every entry still in the new one, then deletes the files of
        // those left; for old {A,B,C} and new {B,D}, A and C are deleted. The passed old list is
        // changed in place.
        if (oldsnFriends2 != null) {
            Iterator<SocialNetworkData> ifr = newsnFriends.iterator();
            SocialNetworkData frData = null;
            while (ifr.hasNext()) {
                frData = ifr.next();
                oldsnFriends2.remove(frData);
            }
            ifr = oldsnFriends2.iterator();
            while (ifr.hasNext()) {
                frData = ifr.next();
                removeFriendPersistentData(frData);
            }
        }
    }

    /**
     * Deletes the cached files and the cache directory of the given friend.
     * @param frData
     */
    protected void removeFriendPersistentData(SocialNetworkData frData) {

        com.mivilor.shared.Log.log("INFO", "FacebookHandler.removeFriendPersistentData for "
                + frData.getSocialNetworkId() + " "
                + frData.getDisplayName());
        // Files are deleted one by one before the directory, because File.delete does not remove a
        // non-empty directory; results are not checked.
        String path = getCollectionCacheVideoDir() + frData.getSocialNetworkId();
        File frDir = new File(path);
        if (frDir != null) {
            String[] files = frDir.list();
            if (files != null) {
                for (String next : files) {
                    try {
                        File todel = new File(path, next);
                        todel.delete();
                    } catch (Exception e) {
                    }
                }
                try {
                    frDir.delete();
                } catch (Exception e) {
                }
            }
        }

    }

    protected void deleteFiles(File profilePicDir, String[] deletables)
    {
        // Null arrives when profilePicDir.list could not read the directory.
        if (deletables == null) return;

        for (String nextProfilePicture : deletables) {
            File todel = new File(profilePicDir, nextProfilePicture);
            if (todel != null) {
                todel.delete();
                com.mivilor.shared.Log.log("INFO", "FacebookHandler.deleteFiles "
                        + nextProfilePicture + " in "
                        + profilePicDir.getAbsolutePath());
            }
        }
    }

    public SocialNetworkData getContactByKey(ArrayList<SocialNetworkData> list, String contactKey)
    {
        // Matches on getId rather than the social network id and returns the first hit or null.
        for (SocialNetworkData data : list) {
            if (data.getId().equals(contactKey)) {
                return data;
            }
        }
        return null;
    }

    public SocialNetworkData getFriendBySnId(ArrayList<SocialNetworkData> list, String snId)
    {
        // Same lookup as getFriend, but without its null checks on the id or the list.
        for (SocialNetworkData data : list) {
            if (data.getSocialNetworkId().equals(snId)) {
                return data;
            }
        }
        return null;
    }

    /**
     * Keeps only the bare file names of saveItPictures so they can be compared with names from
     * File.list.
     */
    protected class PicturesArrayFilter implements FilenameFilter {

        private ArrayList<String> savedNamesList;

        PicturesArrayFilter(ArrayList<String> saveItPictures)
        {
            savedNamesList = new ArrayList<String>();
            for (String next : saveItPictures) {
                if (next != null) {
                    // Strips any path: "/sdcard/pics/a.jpg" becomes "a.jpg"; a name with no slash
                    // stays whole since lastIndexOf gives -1 and substring starts at 0.
                    String name = next.substring(next.lastIndexOf("/") + 1);
                    savedNamesList.add(name);
                }
            }
        }

        @Override
        public boolean accept(File dir, String filename) {
            // Text files, profile pictures and .nomedia are never accepted, so they are never
            // deleted.
            if (filename.endsWith(".txt")
                    || filename.startsWith(FRIEND_PROFILE_PICTURE)
                    || filename.endsWith(NO_MEDIA_FILE_NAME)) {
                return false;
            }
            for (String next : savedNamesList) {
                if (filename.equals(next)) {
                    return false;
                }
            }
            return true;
        }
    }

    public ArrayList<SocialNetworkData> getRemovedFriends()
    {
        // Returns the shared oldsnFriends list, which can be null.
        return oldsnFriends;
    }

    /**
     * This method erases all the friends inList this social networking list and
     * frees the memory
     */
    public void clear() {
        // Empties both lists but keeps the objects; cached files on disk remain.
        if (snFriends != null) {
            snFriends.clear();
        }
        if (oldsnFriends != null) {
            oldsnFriends.clear();
        }
    }

    /**
     * Plain holder of three TextViews and one ImageView, with no behaviour of its own.
     */
    static class SocialNetworkItemCache
    {
        public TextView nameView;
        public TextView firstNameView;
        public TextView lastNameView;
        public ImageView facebookImgView;
    }

    public boolean hasFriends()
    {
        // True if the cache root has any entry, file or directory, without reading info files or
        // looking at snFriends.
        String cacheDirName = SocialNetworkProvider.getCollectionCacheVideoDir();
        File cacheDir = new File(cacheDirName);
        String[] lists = cacheDir.list();
        return lists != null && lists.length > 0;
    }

    /**
     * Observer callback ignored by this base class.
     */
    @Override
    public void update(Observable observable, Object data)
    {
    }

    public Context getContext() {
        return _context;
    }

    public AsyncRunner getRunner()
    {
        // Null by default; subclasses that run asynchronous requests can return their own runner.
        return null;
    }
    /**
     * Network-specific authorization, session, status update, syncing and picture loading are left
     * to each subclass.
     */
    public abstract boolean authorize(final Context context);
    public abstract String getStringName();
    public abstract boolean hasPermissions();
    public abstract void updateAllMatchesStatuses(Context context);
    public abstract boolean isSessionValid();
    public abstract void updateAllStatuses(ArrayList<String> snIds, Context context);
    public abstract void refreshFriends(Context context);
    public abstract void updateAllRealFriendsStatuses(Context context);
    public abstract void stopSync();
    public abstract void loadingFriendPictures(SocialNetworkData friendData);
    public abstract void authorizeCallback(int requestCode, int resultCode, Intent data);
}
