/*
 * Runs one pass of friend synchronization. start() reads the user's own record, fetches every
 * friend id with an FQL query, and passes the ids in batches of ten to loadFriendsData(). For each
 * friend that method stores details, matches the friend against address book contacts and may
 * start a thread that downloads the friend's profile and album photos. Results go to the
 * FacebookHandler callbacks and to FacetonesProgressState. The static errorOnFriendId is a resume
 * point shared by start() and the picture threads: it is set on an IOException, lets the next
 * startSync() skip ahead, and is cleared only when a pass completes. The stopped flag, set by
 * stopSync(), is checked between steps by both the sync loop and the picture threads.
 */
package com.obsaria.client.facetones.facebook;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.mivilor.shared.Configurator;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;
import com.obsaria.client.facetones.FacebookContactHandler;
import com.obsaria.client.facetones.FacetonesProgressState;
import com.obsaria.client.facetones.FacetonesSyncService;
import com.obsaria.client.facetones.MatcherActivity;
import com.obsaria.client.facetones.MatchesDbAdapter;
import com.obsaria.client.facetones.R;
import com.obsaria.client.facetones.RealFriendDb;
import com.obsaria.client.facetones.SocialNetworkData;
import com.obsaria.client.facetones.SocialNetworkProvider;
import com.obsaria.client.facetones.SuggestionsHelper;
import com.obsaria.client.facetones.SyncedFriendDb;
import com.obsaria.client.facetones.model.FacebookContactData;
import com.obsaria.client.facetones.model.Settings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronizes the Facebook friends of the logged in user with the local
 * contacts and downloads their profile and album pictures.
 */
public class AsyncRunner {
    /**
     * Joins friend ids inside the IN (...) list of the batch query. The IOException handler in
     * start() also splits idBuf on it to recover the first id of the batch.
     */
    private static final String SQL_DELIMITER = ",";
    private static final String VALUE_JSON = "JSON";
    private static final String PARAM_FORMAT = "format";
    private static final String KEY_PID = "pid";
    private static final String KEY_SRC_BIG = "src_big";
    private static final String KEY_MIDDLE_NAME = "middle_name";
    private static final String KEY_PROFILE_PIC = "pic_big";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_UID2 = "uid2";
    private static final String KEY_UID = "uid";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_GENDER = "gender";
    /**
     * Batch size: start() sends a details query whenever the 1-based friend index is a multiple of
     * this, plus one final query for the last friend.
     */
    private static final int FRIEND_ARRAY_SIZE = 10;
    private static final String KEY_DATA = "data";

    /**
     * Used as both the initial wait and the repeat period of the status timer, in milliseconds: 15
     * * 60 * 1000 = 900000.
     */
    private static int delay = 15*60*1000; // delay for 15 min.
    
    /**
     * Endpoint for both the friend id query and the per-batch details query; both uses pass it
     * through Configurator.getFacebookUrl() first.
     */
    private static final String fbqlUrl = "https://api.facebook.com/method/fql.query";
        
    private static final String friendsSql = "SELECT uid2 FROM friend WHERE uid1 = me()";
    /**
     * Prefix of the details query: callers append comma-separated ids and then sql_in_close.
     * createFQLQuery() reuses it with a single id for the user part of the multiquery.
     */
    private static final String friendDataSql = "SELECT uid, first_name, last_name, middle_name, pic_big FROM user WHERE uid IN (";
    private static final String sql_in_close = ")";
    private static final String profilePicName = "profile_pic.jpg";
    
    private static final String PARAM_QUERY = "query";    
    final static ScheduledExecutorService worker =
    		  Executors.newSingleThreadScheduledExecutor();
        
    Facebook mFacebook;
    Context _context;
	FacebookHandler handler;
	/** Contains information about the changed Facebook contact. It is
	 *  populated in method <b>start()</b>. 
	 */
	ArrayList<SocialNetworkData> updateData;

	/** Contains information about details of the Facebook contacts 
	 * matched with contacts stored in the Address Book. 
	 * It is populated in method <b>matchDBContact()</b>. 
	 */
	ArrayList<SocialNetworkData> matchedData;
	
	/**
	 * New matches found in the last pass. startSync() resets it to 0, and start() replaces it only
	 * on an online sync, as the rise in the matching contact count.
	 */
	Integer noOfAutomatches;
	
	/**
	 * Set by stopSync() and cleared by startSync(). It is tested only at fixed points, so a
	 * request already in progress finishes before the stop takes effect.
	 */
	private boolean stopped = false;
		
	/** keep fb ID where NETWORK ERROR was detected */
	private static volatile String errorOnFriendId = null;
	/**
	 * Default constructor
	 *
	 * @param context - application context
	 * @param fbHandler - Facebook handler receiving the sync callbacks
	 */
	public AsyncRunner(Context context, FacebookHandler fbHandler) {
		_context = context;
		handler = fbHandler;
	    mFacebook = fbHandler.getFacebook();
	    // Both collections are created once and reused across passes; startSync() decides whether
	    // to clear them.
	    updateData = new ArrayList<SocialNetworkData>();
	    matchedData = new ArrayList<SocialNetworkData>();   
	}


	/**
	 * Only raises the flag. start() returns at its next check, which comes after the friend id
	 * query or after the current batch, and picture threads stop at their own checks.
	 */
	public void stopSync(){
		    stopped = true;
    }
		
	/**
	 * Reads the static resume point, so it reports an unfinished earlier pass from any instance,
	 * not only this one.
	 */
	public boolean hasNetworkError(){
		    return (errorOnFriendId != null);
	}

	public void startSync(){
    	
		// Starts at zero so the closing analytics in start() has a value even when the pass is not
		// an online sync.
		noOfAutomatches = new Integer(0); 
		
		stopped = false;
		
		if (!hasNetworkError()){ // reset update and match storages ONLY when there is no network error from previous start
		   updateData.clear();
		   matchedData.clear();
		}
		
    	// The whole pass runs on the calling thread; only picture downloads move to their own
    	// threads.
    	start();
    }
    
  /**
   * Runs the synchronization of the Facebook friends.
   */
    private void start(){
   	 // nextId keeps the last friend id read from the list. The IOException handler falls back to
   	 // it when idBuf is empty, and it is still null if the failure comes before the friend loop.
   	 String nextId = null;
   	 // idBuf collects the comma-separated ids of the batch being built. It is emptied after each
   	 // batch, so a non-empty buffer at an IOException means that batch did not finish.
   	 StringBuffer idBuf = new StringBuffer(20);
	
   	 ArrayList<SocialNetworkData> updSublist = new ArrayList<SocialNetworkData>();
   	 
	 // Progress offset handed to loadFriendsData(). It starts at 1 and becomes the 1-based index
	 // of the last friend of each batch sent, or of the resume id.
	 int startIndex = 1;
	 
	 // Baseline for noOfAutomatches, read before this pass does any matching.
	 long beforeMatches = FacebookContactHandler.getMatchingContactsCount(_context);

	 Integer syncCnt = null;
	 Integer noOfFriends = null;
	 Integer noOfContacts = null;
	 Integer allMatchesCnt = 0;
	 Integer allRealFriendsCnt = 0;
	 
	 Log.log("REPORT", getClass().getName()+"start()");
        		 
	 syncCnt = Settings.autosyncCountGet(_context);
	 // Marks the download phase as running. Picture threads read this to decide whether an
	 // IOException of theirs may set the resume point.
	 FacetonesSyncService.setIsDownloadDone(false);
	 // Automatic refreshes report a start event with the run count and the stored match and real
	 // friend totals; manual syncs skip it.
	 if (!FacetonesSyncService.isManualSync())
	 {
	  ArrayList<String> allMatches = MatchesDbAdapter.getInstance(_context).fetchAllMatches();
	 
	  if (allMatches != null)
		  allMatchesCnt = allMatches.size();
	  
	  ArrayList<String> allRealFriends = RealFriendDb.getInstance(_context).fetchAllRealFriends(); 
	  
	  if (allRealFriends != null)
		  allRealFriendsCnt = allRealFriends.size();
	 
	  FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.General,
			  FacetonesAnalytics.Action.AutoRefresh, "started", syncCnt.toString(), allMatchesCnt.toString(), allRealFriendsCnt.toString());
	 }
	 
	 try
	 {
    	 String res = mFacebook.request("me");
    	 
    	 // An empty reply returns at once, which skips the closing callbacks, the progress
    	 // completion and the analytics at the end of the method.
    	 if(res == null || res.length() == 0 ){
    		return;
    	 }
    	 
    	 JSONObject me = new JSONObject(res);
    	
    	 // On a reply without an id, automatic syncs also mark the session expired and post a
    	 // notification. The thrown FacebookError is caught below and passed to
    	 // handler.handleFacebookError().
    	 if(!me.has("id")){
    		if (!FacetonesSyncService.isManualSync()){
    		 notifyOnFacebookError();
    		}
    		throw new FacebookError("ID_MISSING");
    	 }
    	 
    	 String fbid = me.getString("id");
    	 String fbname = me.getString("name");
    	 
    	 // Fields missing from the reply go to analytics as NA and leave the stored Settings value
    	 // untouched.
    	 String locale =  "NA";
    	 String gender = "NA";
    	 String birthday = "NA";
    	 
    	 /*Gender, Birthday, Locale*/
    	 if (me.has(KEY_GENDER))
    	 {
    		 gender = me.getString(KEY_GENDER);
    		 Settings.setFacebookGender(_context, gender);
    	 }
    	 
    	 if (me.has(KEY_LOCALE))
    	 {
    		 locale = me.getString(KEY_LOCALE);
    		 Settings.setFacebookLocale(_context, locale);
    	 }
    	
    	 
    	 if (me.has(KEY_BIRTHDAY))
    	 {
    		 birthday = me.getString(KEY_BIRTHDAY);
    		 Settings.setFacebookBirthday(_context, birthday);
    	 }
    	 
    	 // The installation event with gender, birthday and locale is sent only once; the flag is
    	 // set before the event goes out.
    	 if (!Settings.getFacebookInfoSent(_context))
    	 {
    	
    		Settings.setFacebookInfoSent(_context);
    	 
    	 FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Installation,
    			 FacetonesAnalytics.Action.FacebookInfo, gender, birthday, locale);
    	 }
    	 
    	 Settings.setFacebookId(_context, fbid);
    	 Settings.setFacebookName(_context, fbname);
	
    	/**
	     * Build the request paramater to send to facebook. To get friends information
	     * from facebook 2 calls have to be made <br>
	     * <b>Call 1</b> - SQL 1 : "SELECT uid2 FROM friend WHERE uid1 = me()" <br>
	     * will give ids of all the current fb users friends <br>
	     * <b>Call 2</b> - SQL 2: "SELECT uid, first_name, last_name, middle_name, pic_big FROM user WHERE uid IN ( ids )" <br>
	     * will give name and picture url for all the ids
	     */
		Bundle params = new Bundle();
		params.putString(PARAM_FORMAT, VALUE_JSON);  
		params.putString(PARAM_QUERY, friendsSql);  
		
		
		 JSONArray friendsList = null;
		 
		 // Only a JSON parse failure is retried. An IOException from the request leaves both the
		 // loop and the try block, and five failed parses leave friendsList null.
		 for (int i=0;i<5;i++){ // repeat 5 times in case of possible json corruption
			try{
				Log.log("INFO","SQL : "+ friendsSql);
                String response =  mFacebook.request(Configurator.getFacebookUrl(fbqlUrl), params);
                Log.log("INFO","RSP : "+ response);
				friendsList = Util.parseJsonArray(response);
                break;
			} catch(JSONException jsone){
				Log.log("REPORT", getClass().getName()+"start() json parse error, retrying..."+jsone.getMessage());
			}
		 }
		
		 // After five failed parses the user sees the network message and the pass ends without
		 // the closing steps.
		 if (friendsList == null){
			 handler.onErrorMessage(_context.getString(R.string.network_unavailable));
			 Log.log("REPORT", getClass().getName()+"start()"+_context.getString(R.string.network_unavailable));
			 return;
		 }
		 
		int totalFriends = friendsList.length();
	    // A stop that arrives during the id query ends the pass here, before any progress is
	    // posted.
	    if (stopped)
		    return;
			    
	    FacetonesProgressState.get().update(true, totalFriends, 0, FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD);
						    
	    // updSublist is still empty here, so the handler first receives an empty list.
	    handler.onLoadingData(updSublist);

		// Becomes true once a resumed pass reaches the resume id; until then ids are skipped.
		boolean afterErrorFriendId = false;
			
	    // Nothing in this method sets it to true, so the matching-start event below is sent
	    // whenever the loop completes.
	    boolean postedStartRefresh = false;
			
	    // i is 1-based so the batch tests work on counts: i % 10 == 0 closes a batch of ten.
	    for(int i = 1; i <= totalFriends; i++){
				
			JSONObject next = friendsList.getJSONObject(i-1);
		    nextId = next.getString(KEY_UID2);
	
		    Log.log("INFO","```` fbID: "+ nextId);
			
/* START  -  On network error restart sync from failed fbid*/
			if (errorOnFriendId != null){ // we are re-starting sync after error
					
				 // On a resumed pass, ids before errorOnFriendId are skipped and the resume id
				 // opens a fresh batch. Example: with 25 friends and the resume id at position 14,
				 // ids 14 to 20 form the first query (seven ids, since 20 % 10 == 0) and
				 // startIndex becomes 14. If the resume id is no longer in the list, every id is
				 // skipped and no details are loaded.
				 if (afterErrorFriendId) // after error id is found - collect it in the idBuf
				   idBuf.append(nextId);
				 else
				 if(errorOnFriendId.equals(nextId)){
				   idBuf.append(nextId);
				   startIndex = i;
				   afterErrorFriendId = true;
				 }
				 else
				   continue;
			
			}else
				 idBuf.append(nextId);
/* END  -  On network error restart sync from failed fbid*/		
			
		    if (!handler.isOnlineSync() && handler.isNewFriend(nextId) && i % FRIEND_ARRAY_SIZE != 0 && i != friendsList.length())
		      {
				// During an offline sync, a new friend that is neither on a batch boundary nor the
				// last friend is left out. Its id is cut back off idBuf, so the next id follows
				// the delimiter already there. New friends on a boundary or in last place are
				// still loaded.
				Log.log("REPORT", getClass().getName()+"start()"+"#### ignore new friend : "+nextId);
				idBuf.setLength(idBuf.length() - nextId.length());
		      }else if( (i == 1 && i < friendsList.length()) || (i % FRIEND_ARRAY_SIZE != 0 && i != friendsList.length()) )
			     idBuf.append(SQL_DELIMITER);
			   else{		 
				 // An IOException from this call reaches the handler below with idBuf still
				 // holding this batch, so the resume point becomes the first id of the batch.
				 loadFriendsData(updSublist, idBuf.toString(), startIndex, totalFriends);
			
				// updateData collects friends across batches. After a resumed pass it still holds
				// the friends of the failed pass, because startSync() did not clear it.
				updateData.addAll(updSublist);
				
				// The progress of the next batch starts from the last index of this one.
				startIndex = i;
				idBuf.delete(0, idBuf.length());
		
				// A stop between batches returns before the handler sees this batch, although its
				// friends are already in updateData.
				if (stopped){
				   return;
				}
			
				// updSublist is cleared and reused right after this call, so the handler sees its
				// contents only during the call.
				handler.onLoadingData(updSublist);
				
				updSublist.clear();
			}
	
	    }

	    if (!postedStartRefresh){
			    
	      // These two counts become non-null only when the loop completes, and the closing
	      // analytics at the end of the method depend on that.
	      noOfFriends =  new Integer(SocialNetworkProvider.getFriendCount(_context));
	      noOfContacts = new Integer(handler.getNoOfContacts());
					
	      FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Matching,
		            FacetonesAnalytics.Action.AutoMatching, "Started", noOfFriends.toString(), noOfContacts.toString());
			    
	      Log.log("REPORT", getClass().getName()+"start()"+"AutoMatching Started");
	                    	    
	    }	
	//insert matching facebook contact list 
	FacetonesProgressState.get().update(true, -1, -1, FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM);
	// The download phase ends here; from now on, IOExceptions in picture threads no longer set the
	// resume point.
	FacetonesSyncService.setIsDownloadDone(true);
	handler.onLoadingData(updSublist);
	// matchedData, filled by matchDBContact(), and updateData are stored together. The returned
	// table is passed to the handler's matching of the remaining contacts.
	Hashtable facebookContactsTable = FacebookContactHandler.insertFacebookMatchingData(_context, matchedData, updateData, false, "1");
	handler.onOtherContactsMatching(updateData,facebookContactsTable, matchedData.size(), true);
	
    // Only an online sync scans suggestions and measures new matches; otherwise noOfAutomatches
    // keeps the 0 set in startSync().
    if (handler.isOnlineSync()) {
    	SuggestionsHelper.getInstance().scanSuggestions(_context, SocialNetworkProvider.getFriends(), handler);
    	
    	long afterMatches = FacebookContactHandler.getMatchingContactsCount(_context);
	    // Example: 40 matching contacts before and 46 after give 6 automatches.
	    noOfAutomatches = new Integer((int) (afterMatches - beforeMatches));
    	
    }
    
	

	handler.onSyncFinished(noOfAutomatches);
	// The resume point is cleared only here. Any exception, early return or stop therefore leaves
	// an earlier resume point for the next startSync().
	errorOnFriendId = null;
    Log.log("REPORT", getClass().getName()+ "start() *************STATUS UPDATE************* sync completed, status sync will start in 15m");
    // The status timer starts only after a completed pass and replaces any earlier timer of this
    // runner.
    startFetchAllStatusTimer();
	
  }catch(FacebookError e) {
	  
	  // Facebook errors, including a missing id in the me reply, are logged and handed to the
	  // handler; the resume point stays unchanged.
	  Log.log("REPORT", getClass().getName()+"start()"+e.getMessage());
	  Log.softCrash();
	  Log.log("DEBUG", MivilorUtilities.getStackTrace(e));
	  
	  //Facebook Specific Error;
	  handler.handleFacebookError(e);
	  
  } catch (JSONException e) {
	  // A malformed reply outside the retried id query ends the pass with the response error text.
	  Log.log("REPORT", getClass().getName()+"start()"+e.getMessage());
	 	  
	  Log.log("DEBUG", MivilorUtilities.getStackTrace(e));
	  
	  Log.softCrash();
	  
	  handler.onErrorMessage(_context.getString(R.string.fb_response_error_text));
	  
  }catch (IOException e) {
	 
	 
	  Log.log("REPORT", getClass().getName()+"start()"+e.getMessage());
	  Log.log("DEBUG", MivilorUtilities.getStackTrace(e));
	  
	  Log.softCrash();
	  
	  // Before the connection error is reported, the handler receives whatever the failed batch
	  // had already added to updSublist.
	  handler.onLoadingData(updSublist);
	  
	  // The resume point is the first id of the batch that failed, so the whole batch loads
	  // again. A failure outside a batch keeps an earlier resume point.
	  if (errorOnFriendId == null || idBuf.length() > 0)
         errorOnFriendId = idBuf.length() > 0 ? idBuf.toString().split(SQL_DELIMITER)[0] : nextId;
	  
	  handler.onConnectionError();
	
	  
  }catch (Exception e) {
	  
	  // Any other exception ends the pass with its message shown; the closing steps below still
	  // run.
	  Log.log("REPORT", getClass().getName()+"start()"+e.getMessage());
	  Log.softCrash();
	  Log.log("DEBUG", MivilorUtilities.getStackTrace(e));
	  
	  handler.onErrorMessage(e.getMessage());
	
  }
	
  // The closing analytics and the autosync counter run only when the friend loop finished, because
  // noOfFriends and noOfContacts are set nowhere else.
  if (noOfFriends != null && noOfContacts != null && noOfAutomatches!= null ) 
  {
	  if (!FacetonesSyncService.isManualSync())
	  {
	  Settings.autosyncCountIncrement(_context);
	  }
	    	  
	  FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Matching,
	            FacetonesAnalytics.Action.AutoMatching, "Ended", noOfFriends.toString(), noOfContacts.toString(), noOfAutomatches.toString(), new Integer(SuggestionsHelper.getInstance().getSuggestionCount()).toString());
	  
	  if (!FacetonesSyncService.isManualSync())
	  {
		  FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.General,
			FacetonesAnalytics.Action.AutoRefresh, "Ended", syncCnt.toString());
	  }
  }
  // These closing steps run after a completed pass and after any caught exception, but not after
  // the early returns or stop checks above.
  handler.onLoadingData(null);
  FacetonesProgressState.get().update(true, 0, 0, FacetonesProgressState.NOTIFY_TYPE_COMPLETE);
  Log.log("REPORT", getClass().getName()+"start() completed");
  MivilorUtilities.writeVersionInfo(_context, SocialNetworkProvider.APPLICATION_FOLDER);
  
 }

 
 
 
 /**
  * Kept so that the next completed pass can cancel the previous schedule.
  */
 private Timer mTimer = null;
 private TimerTask mTimerTask = null;
 /**
  * Each call cancels the earlier timer, so each runner has at most one refresh schedule. The task
  * calls handler.updateAllMatchesStatuses() on the timer's own thread, first after delay and then
  * every delay milliseconds.
  */
 private void startFetchAllStatusTimer() {

	 if (mTimer != null)
		 mTimer.cancel();
	 mTimer = null;
	
	 mTimer = new Timer();
	 mTimerTask = new TimerTask() {
	     public void run() {
	    	 handler.updateAllMatchesStatuses(_context);
	 	 }
	 };
	  
	 if (mTimer != null && mTimerTask != null)
		 mTimer.schedule(mTimerTask, delay, delay);
}
 
 /**
  * Check if profile Bitmap can not be decoded from the cached file.
  * @param friendData - specified Facebook Friend (FacebookContactInfo associated with friend)
  * @return true if there is no profile picture name or the profile Bitmap 
  *       can not be decoded; false for null data or a valid Bitmap.
  */
 private boolean hasInvalidProfileBitmap(FacebookContactData friendData) {
     // Null data counts as valid. The path is the friend's cache folder plus the stored picture
     // name, the same place storeDetailsByPerson() writes to.
     if (friendData != null) {
         return (friendData.getProfilePicName() == null ||
              !MivilorUtilities.isAbleToDecodeBitmapBoundsFromFile(SocialNetworkProvider.getCollectionCacheVideoDir() +  
                     friendData.getSocialNetworkId() + File.separator +friendData.getProfilePicName()));
     }
     return false;
 }
 
 /**
  * Check if profile album is updated. Compare information from local database 
  * and information from scanned contact.  
  * @param friendData - scanned Facebook friend
  * @return true if the stored modification time equals the scanned one
  */
 private boolean isUpdatedProfileAlbum(FacebookContactData friendData){
	 boolean isUpdatedProfileAlbum = false;
	 String[] returnTextualData = FacebookHandler.getTextualInfo(friendData.getSocialNetworkId());
	 // Index 3 of the stored textual info holds the modification time being compared. A missing
	 // array, a short array or a null entry make the album count as not updated, so callers load
	 // pictures.
	 if (returnTextualData != null && returnTextualData.length > 3 && returnTextualData[3] != null) {
		 Log.log("ERROR", "isUpdatedProfileAlbum for " + friendData.getSocialNetworkId() + " " +   
				 friendData.getFirstName() + " " + friendData.getLastName() +
				 " return " + (returnTextualData[3].equals(friendData.getModifiedTime())));
		 isUpdatedProfileAlbum = (returnTextualData[3].equals(friendData.getModifiedTime()));
	 }
	 return isUpdatedProfileAlbum;
 }

 /**
  * Load the details of the given friends (comma separated ids) and add them to friendsList.
  */
 private void loadFriendsData(ArrayList<SocialNetworkData> friendsList, String friendIds, int startInd, int size)
         throws MalformedURLException, IOException {
	 Log.log("REPORT", getClass().getName()+"loadFriendsData()");
	 try {
		 // Example: ids "1,2,3" produce a query ending in WHERE uid IN (1,2,3).
		 String sql = friendDataSql + friendIds + sql_in_close;
		 Log.log("INFO","SQL : "+ sql);
		 
		 Bundle params = new Bundle();
		 params.putString(PARAM_FORMAT, VALUE_JSON);  
		 params.putString(PARAM_QUERY, sql);
		 params.putString("return_ssl_resources", "0");
		 
		 Log.log("REPORT", getClass().getName()+"loadFriendsData() REQ: "+ fbqlUrl);
		 String response =  mFacebook.request(Configurator.getFacebookUrl(fbqlUrl), params);
		 Log.log("REPORT", getClass().getName()+"loadFriendsData() RSP: "+ response);
		 
		 // JSONException and FacebookError from here on are caught below, so a bad reply quietly
		 // ends the batch after the friends already added. An IOException passes up to start(),
		 // which sets the resume point.
		 JSONArray friendsDataList = Util.parseJsonArray(response);
		 
		 for (int i = 0; i < friendsDataList.length(); i++) {
			 JSONObject nextData = friendsDataList.getJSONObject(i);
			 String uid = nextData.getString(KEY_UID);
			 String first_name = nextData.getString(KEY_FIRST_NAME);
			 String last_name = nextData.getString(KEY_LAST_NAME);
			 String middle_name = "";
			 if (nextData.has(KEY_MIDDLE_NAME))
				 middle_name = nextData.getString(KEY_MIDDLE_NAME);
			 String profile_pic = nextData.getString(KEY_PROFILE_PIC);
			 
			 Log.log("INFO","```` first_name: "+ first_name + " last_name: " + last_name);
			 
			 FacebookContactData data = FacebookContactData.createSocialNetworkData(uid, first_name, last_name, middle_name);
			 data.setProfilePicName(profile_pic);
			 
			 // Runs before storeTextualInfo(), so when the download succeeded the name passed on
			 // is already the local file name.
			 storeDetailsByPerson(data);
			 handler.storeTextualInfo(data);
			 
			 // A match already stored in the database qualifies the friend for a picture load, and
			 // so does a new match found by matchDBContact() below.
			 if (FacebookContactHandler.hasMatching(_context, data) && data.getProfilePicName() != null
					 && !isUpdatedProfileAlbum(data))
				 loadFriendProfilePictures(data, false, null, !FacetonesSyncService.isManualSync());
			 
			 // matchDBContact() also appends one clone per matched contact to matchedData, so it
			 // runs for every friend whatever the first check returned.
			 if (matchDBContact(data) && data.getProfilePicName() != null && !isUpdatedProfileAlbum(data))
				 loadFriendProfilePictures(data, false, null, !FacetonesSyncService.isManualSync());
			 
			 // The friend is added before the stop check, so a stop keeps the current friend in
			 // the list.
			 friendsList.add(data);
			 
			 if (stopped)
				 break;
			 
			 // Progress is the 0-based reply index plus startInd. In the second batch of a
			 // 23-friend pass (startInd 10) it reports 10 to 19.
			 FacetonesProgressState.get().update(false, size, i + startInd, FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD);
			 handler.onLoadingData(null);
		 }
	 } catch (JSONException je) {
		 Log.log("REPORT", getClass().getName()+"loadFriendsData() "+ je.getMessage());
		 Log.softCrash();
	 } catch (FacebookError e) {
		 Log.log("REPORT", getClass().getName()+"loadFriendsData() "+ e.getMessage());
		 Log.softCrash();
	 }
	 Log.log("REPORT", getClass().getName()+"loadFriendsData() complete ");
 }
 
 /**
  * Downloads the profile picture into the friend's cache folder at 180 by 180, removes the other
  * profile pictures there, and points the data at the local file. If that file then fails to
  * decode, it is deleted and replaced through loadFriendProfilePictures() in single-picture mode.
  */
 public void storeDetailsByPerson(FacebookContactData data) throws IOException {
	 Log.log("REPORT", getClass().getName()+"storeDetailsByPerson() "+ data.getSocialNetworkId());
	 String id = data.getSocialNetworkId();
	 String picture = data.getProfilePicName();
	 
	 // Nothing is stored without an id or without a usable picture URL, as judged by hasPicture().
	 if (id != null && hasPicture(picture)) {
		 String userPath = SocialNetworkProvider.getCollectionCacheVideoDir() + id;
		 File f = new File(userPath);
		 if (!f.exists())
			 f.mkdirs();
		 
		 String imgFileName = FacebookHandler.storeImageInfo(this, data, userPath, null, true, 180, 180, picture);
		 
		 // A null result from storeImageInfo() leaves the old pictures in place and the name still
		 // set to the remote URL.
		 if (imgFileName != null)
			 handler.deleteOldProfilePictures(f, imgFileName);
		 
		 if (imgFileName != null)
			 data.setProfilePicName(imgFileName);
		 
		 if (hasInvalidProfileBitmap(data)) {
			 try {
				 new File(SocialNetworkProvider.getCollectionCacheVideoDir() + data.getSocialNetworkId(),
						 data.getProfilePicName()).delete();
			 } catch (Exception e) {
				 // the broken file is reloaded below anyway
			 }
			 Log.log("INFO", "Friend " + data.getSocialNetworkId() + " has invalid profile bitmap.");
			 // Passes true for oneForProfilePicture and the current picture name as the target
			 // file name. The thread stores album images under that name until one decodes and
			 // does not call back into this method.
			 loadFriendProfilePictures(data, true, data.getProfilePicName(), !FacetonesSyncService.isManualSync());
		 }
		 Log.log("REPORT", getClass().getName()+"storeDetailsByPerson() complete");
	 }
 }
 
 /**
  * Null data is ignored; otherwise the friend's pictures load on a new thread with
  * oneForProfilePicture false.
  */
 public void loadingFriendPictures(FacebookHandler updateHandler, SocialNetworkData data) {
	 if (data != null)
		 loadingFriendPictures(data);
 }
 
 public void loadingFriendPictures(SocialNetworkData data) {
	 if (data != null) {
		 try {
			 loadFriendProfilePictures(data, false, null, true);
		 } catch (IOException ioe) {
			 // The connection error callback fires only when a handler is set; the failure is
			 // logged either way.
			 if (handler != null) {
				 Log.log("DEBUG", MivilorUtilities.getStackTrace(ioe));
				 handler.onConnectionError();
			 }
			 Log.log("REPORT", getClass().getName()+"loadingFriendPictures() IOException"+ ioe.getMessage());
			 Log.softCrash();
		 }
	 }
 }
  
  /**
   * Build an FQL multiquery with the friend's album photos ("general"), 
   * the latest profile photo ("profile") and the user record ("user").
   * 
   * @param sn_id - Social Network Id of friend (Facebook)
   * @return the multiquery as JSON string
   * @throws UnsupportedEncodingException
   */
  private String createFQLQuery(String sn_id ) throws UnsupportedEncodingException {
	
	  String query = "";
	  // Real friends get up to 10 album photos and others 3; the profile part always asks for the
	  // single newest profile photo.
	  int profilePictureCount = 1;
	  
	  if (RealFriendDb.getRealFriendDbAdapter(_context).isRealFriend(sn_id))
		  profilePictureCount = 10;
	  else
		  profilePictureCount = 3;
	  
	  // Example for id 42 as a real friend: the album query ends in owner='42') ORDER BY created
	  // DESC LIMIT 10.
	  String queryGeneral = generalSelect + sn_id + selectEnd + profilePictureCount;
	  String queryProfile = profileSelect + sn_id + selectEnd + 1;
	  String queryUserProfile = friendDataSql + sn_id + sql_in_close;
	  
	  // The three queries are keyed by general, profile and user, the names
	  // loadFriendProfilePictures() looks for in the reply. The SQL contains only single quotes,
	  // so nothing inside the double-quoted values needs escaping.
	  query += "{\"" + general + "\":\"" + queryGeneral + 
	           "\", \"" + profile + "\":\"" + queryProfile +
	           "\", \"" + user + "\":\"" + queryUserProfile + "\"}";
	  
      return query;
  }
  
  private static final String general = "general";
  private static final String user = "user";
  private static final String profile = "profile";
  /**
   * Selects album photos from one owner's profile, mobile and wall albums, newest first; the owner
   * id and selectEnd with a limit are appended.
   */
  private static final String generalSelect = "SELECT pid, owner, src_big, src_big_height, src_big_width, aid FROM photo "+
												"WHERE aid IN ( "+
											       "SELECT aid FROM album "+
											       "WHERE type in ('profile', 'mobile', 'wall') AND owner='";
  private static final String profileSelect = "SELECT pid, owner, src_big, src_big_height, src_big_width, aid FROM photo "+
									           "WHERE aid IN ( "+
      		                                   "SELECT aid FROM album "+
      		                                    "WHERE type in ('profile') AND owner='";
  private static final String selectEnd = "') ORDER BY created DESC LIMIT ";
    
  private static final String KEY_NAME = "name";
  private static final String KEY_FQL_RESULT_SET = "fql_result_set";
  
  /**
   * Load the profile picture and album pictures of a friend in a background thread.
   */
  private void loadFriendProfilePictures(final SocialNetworkData friendData, final boolean oneForProfilePicture,
                   final String fileName, final boolean showNotificationOnError) throws IOException {  
      
	  // No thread starts without a handler or a valid login.
	  if (handler == null || !handler.loginValid())
		  return;
	  
      if (friendData == null){
 	     Log.log("REPORT", getClass().getName()+"loadFriendProfilePictures() for null friend.");
 	     Log.softCrash();
 	     return;
      }   	 
      
	  // Kept for storeImageInfo() inside the anonymous thread, where this refers to the thread
	  // object.
	  final AsyncRunner runner = this;
      // A new thread starts for each call, so several friends may download at once.
      new Thread(){
         public void run(){
        	try{	    	 
        	  String sql = createFQLQuery(friendData.getSocialNetworkId());
        	  
        	  if (!stopped){
                   String accessToken = mFacebook.getAccessToken();
                   // The log line masks the access token; the real request below carries the token
                   // in its query string.
                   Log.log("REPORT", getClass().getName()+"loadFriendProfilePictures() REQ: " +
                		   "https://graph.facebook.com/fql?access_token=***&q=" + URLEncoder.encode(sql, "UTF-8") +
                		   "&format=json&return_ssl_resources=0");
               	   String response = MivilorUtilities.httpGet(Configurator.getFacebookUrl("https://graph.facebook.com/fql?access_token=" +
               			   accessToken + "&q=" + URLEncoder.encode(sql, "UTF-8") +
               			   "&format=json&return_ssl_resources=0"));
                   
                   if (!stopped){
    			      Log.log("REPORT", getClass().getName()+"loadFriendProfilePictures() RSP : " + response);
                     
                     JSONArray profilePics = null;
                     JSONArray generalPics = null;
                     JSONArray userProfile = null;
                    
                     JSONArray jsonResponseArray = null;
                     // The data array of the reply holds one entry per named query, with its rows
                     // under fql_result_set. A name that is missing leaves the matching array
                     // null.
                     jsonResponseArray = Util.parseJson(response).getJSONArray(KEY_DATA);
                     
                     for (int i = 0; jsonResponseArray != null && i < jsonResponseArray.length(); i++) {
                         JSONObject responsePart = jsonResponseArray.getJSONObject(i);
                         if (responsePart.getString(KEY_NAME).compareTo(profile) == 0){ // profile picture
                             profilePics = responsePart.getJSONArray(KEY_FQL_RESULT_SET);
                         } else if (responsePart.getString(KEY_NAME).compareTo(general) == 0){
                             generalPics = responsePart.getJSONArray(KEY_FQL_RESULT_SET);
                         } else if (responsePart.getString(KEY_NAME).compareTo(user) == 0){
                             userProfile = responsePart.getJSONArray(KEY_FQL_RESULT_SET);
                         }
                     }
                     
                     ArrayList<String> newPics = new ArrayList<String>(); 

                     // The user part supplies the current pic_big URL. If the user result is
                     // absent or empty, an exception here goes to one of the catches at the end
                     // and nothing is stored.
                     JSONObject nextData = userProfile.getJSONObject(0);
                     String userProfilePic = nextData.getString(KEY_PROFILE_PIC);

                     
                     int count = 0; // pictures counter
                     
                     // parseJsonPicList() skips rows it cannot read, so a list may be shorter than
                     // its query limit.
                     ArrayList<PicInfo> profilePicArray = parseJsonPicList(profilePics);
                     
                     ArrayList<PicInfo> generalPicArray = parseJsonPicList(generalPics);
                     
                     // The newest profile photo is stored separately below, so it is taken out of
                     // the album list. If it is not in that list, the last and oldest album entry
                     // is dropped instead. Example: a real friend with 10 album rows keeps 9
                     // either way.
                     boolean profilePicIsInGeneralPics = false;
                     if (!profilePicArray.isEmpty()){
                         PicInfo profilePic = profilePicArray.get(0);

                         for (PicInfo pic: generalPicArray){
                             if (pic.pid.compareTo(profilePic.pid) == 0){
                                 profilePicIsInGeneralPics = true;
                                 generalPicArray.remove(pic);
                                 break;
                             }
                         }
                         
	                    if (!profilePicIsInGeneralPics){ // remove last from array
	                         generalPicArray.remove(generalPicArray.size() - 1);
	                     }
	                    
	                    try {
	                    PicInfo profilePicInfo = profilePicArray.get(0);
						// The profile copy is named Anim_profile_ plus the last path segment of
						// its URL: a src ending in /abc.jpg gives Anim_profile_abc.jpg.
						String fileName = "Anim_profile_" +
						profilePicInfo.src.substring(profilePicInfo.src.lastIndexOf("/") + 1);

						String next = FacebookHandler.storeImageInfo(runner, friendData, SocialNetworkProvider.
								getCollectionCacheVideoDir() + friendData.getSocialNetworkId(), fileName, false,
							      Integer.parseInt(profilePicInfo.height), Integer.parseInt(profilePicInfo.width), profilePicInfo.src, null);

						
						// A fresh copy carrying the current pic_big URL goes to
						// storeDetailsByPerson. If that image does not decode, it starts one
						// more picture load for this friend, which does not come back here.
						FacebookContactData data = FacebookContactData.createSocialNetworkData(friendData.getSocialNetworkId(),
    					        friendData.getFirstName(),
    					         friendData.getLastName(),
    					         friendData.getMiddleName());
	                    
	            			data.setProfilePicName(userProfilePic);
	            			// When the call comes from storeDetailsByPerson() for a broken
	            			// picture, oneForProfilePicture is true and this step is skipped.
	            			if (!oneForProfilePicture)
								storeDetailsByPerson(data);
						
	                    // newPics lists the files to keep; deleteOldProfileAlbumPictures() below
	                    // removes the rest from the folder.
	                    newPics.add(next);
	                    
	                    } catch (Exception e){
	                   	 Log.log("REPORT", getClass().getName()+"loadFriendProfilePictures() Exception "+ e.getMessage());
	               	     Log.softCrash();
	               	 
	                    }
                    }
                     
                 // No pictures found: create the album picture from the profile picture
                 if ((profilePicArray == null || profilePicArray.isEmpty()) && 
                		(generalPicArray == null || generalPicArray.isEmpty())){
                	 
                	 // With neither profile nor album photos, one album image is made from the
                	 // stored profile picture file. Its name is the profile picture name without
                	 // its first eight characters, and the method returns before the cleanup and
                	 // the synced marking.
                	 String picName = friendData.getProfilePicName();
                	 File albumPicture = null;
                
                	 File profilePic = new File(SocialNetworkProvider.getCollectionCacheVideoDir() + 
                    		 friendData.getSocialNetworkId() + "/" + picName);
                	 
                	 albumPicture = new File(SocialNetworkProvider.getCollectionCacheVideoDir() + 
                    		 friendData.getSocialNetworkId() + "/" + picName.subSequence(8, picName.length()));
                	 
                	 FacebookHandler.resize(profilePic, albumPicture, 3, -1, -1);
                	 return;
                 }
                   
                 // Store up to 9 album pictures
                 for (int i = 0; generalPicArray != null && i < generalPicArray.size(); i++) {  
                     // A stop ends the thread without deleting old pictures or marking the friend
                     // as synced.
                     if (stopped)
                    	 return; // exit from async thread 
                     PicInfo nextPic = generalPicArray.get(i);
     				
                     String pid = nextPic.pid;
           	         String src = nextPic.src;
           	         String height = nextPic.height;
           	         String width = nextPic.width;
                  
                     Log.log("INFO", "AsyncRunner loadFriendProfilePictures next picture : "+pid+" "+height+" "+width+" "+src);
                     // count caps the stored album pictures at nine; every row is still logged
                     // above.
                     if (count++ < 9){
                    	
              	      String nextImage = null;
              	      try {
              	    	  // fileName here is the method parameter, not the variable of the profile
              	    	  // step, which was local to its try block.
              	    	  nextImage = FacebookHandler.storeImageInfo(runner, friendData, SocialNetworkProvider.
                    			    getCollectionCacheVideoDir() + friendData.getSocialNetworkId(), fileName, false,
                    			    Integer.parseInt(height), Integer.parseInt(width), src, null);
                     
              	      } catch (Exception e){
              	      	 Log.log("REPORT", getClass().getName()+"loadFriendProfilePictures() storeImageInfo Exception "+ e.getMessage());
              	  	     Log.softCrash();
              	      }

                           if (nextImage != null) {
                               newPics.add(nextImage);
                               
                               // In single-picture mode, the first stored file that decodes sets
                               // count to 9, so the remaining rows are logged but not stored.
                               if (oneForProfilePicture && nextImage != null) {
                                   if (MivilorUtilities.isAbleToDecodeBitmapBoundsFromFile(
                                            new File (SocialNetworkProvider.getCollectionCacheVideoDir() +  
                                                              friendData.getSocialNetworkId() + 
                                                              File.separator + nextImage).getAbsolutePath())){
                                       // one valid picture is enough, skip storing the rest
                                       count = 9;
                                    }
                               }
         		          }	           	                        
                        }
               
                    }
                        
      		          // Runs even when no album picture was stored; newPics then holds at most the
      		          // profile copy.
      		          handler.deleteOldProfileAlbumPictures(new File(SocialNetworkProvider.getCollectionCacheVideoDir() + 
                       		  friendData.getSocialNetworkId()), newPics);
		
                     // Only real friends are recorded as synced after a finished picture load.
                     if (RealFriendDb.getRealFriendDbAdapter(_context).isRealFriend(friendData.getSocialNetworkId()))
                     	   SyncedFriendDb.getInstance(_context).addSynched(friendData.getSocialNetworkId());
           	    
                   } // if (!stopped){           	    	 
                   
        	  } // if (!stopped){
            }
        	catch(IOException ex){
        		// A picture download failure while a sync is still loading friends sets the resume
        		// point to this friend if none is set; otherwise start() owns it.
        		if (errorOnFriendId == null && FacetonesSyncService.isRunning() && !FacetonesSyncService.isDownloadDone())
        			errorOnFriendId = friendData.getSocialNetworkId();
        		Log.log("ERROR", ex);
        		if (handler != null) {
                	handler.onConnectionError();
                	Log.log("DEBUG", MivilorUtilities.getStackTrace(ex));
                }
	      	 	Log.log("REPORT", getClass().getName()+"loadFriendProfilePictures() IOException "+ ex.getMessage());
	      	    Log.softCrash();
        	}catch(JSONException ex){
        		Log.log("DEBUG", MivilorUtilities.getStackTrace(ex));
        		Log.log("REPORT", getClass().getName()+"loadFriendProfilePictures() JSONException "+ ex.getMessage());
        		Log.softCrash();
        	}catch (FacebookError e) {
            	Log.log("DEBUG", MivilorUtilities.getStackTrace(e));
            	Log.log("REPORT", getClass().getName()+"loadFriendProfilePictures() FacebookError "+ e.getMessage());
        		Log.softCrash();
            } catch (Exception ex){
	      	  	Log.log("DEBUG", MivilorUtilities.getStackTrace(ex));
	       	 	Log.log("REPORT", getClass().getName()+"loadFriendProfilePictures() Exception "+ ex.getMessage());
	             Log.softCrash();
           }
        }      
      }.start();
  }
  
  /**
   * Shows the same response error text that start() uses for malformed replies.
   */
  public void onFacebookError(){
		
       handler.onErrorMessage(_context.getString(R.string.fb_response_error_text));
		
  }
  
  public void notifyOnFacebookError(){
	  
	  // The login is marked expired and the stored session cleared before the notification is
	  // built.
	  Settings.setFacebookExpired(_context, true);
	  SessionStore.clear(_context);
	  
		String tickerText = _context.getString(R.string.fb_error_title);
		String notifyText = _context.getString(R.string.fb_error_text);
		
		PendingIntent contentIntent = null;
		
		// Set the icon, scrolling text and timestamp
		 Notification notification = new Notification(R.drawable.bg_notifiction_icon_top_trey, tickerText,
		   System.currentTimeMillis());

		notification.setLatestEventInfo(_context, tickerText, notifyText, contentIntent);
		
		Intent notificationIntent = new Intent(_context, MatcherActivity.class);
        // The pending intent is created after setLatestEventInfo() and assigned to the field
        // directly, so tapping the notification opens MatcherActivity.
        contentIntent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);
		
		notification.contentIntent = contentIntent;

		notification.defaults |= Notification.DEFAULT_SOUND;
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification id is fixed at 1, so a later error notification replaces an earlier one
		// that is still showing.
		notificationManager.notify(1, notification);
		
  }

  /**
   * Holds one photo row as strings. Height and width are parsed to int only when the image is
   * stored, and a non-numeric value there is caught as a general exception.
   */
  private class PicInfo{
	  
	  String pid;
	  String src;
	  String height;
	  String width;
	  
	  public PicInfo(String pid, String src, String height, String width) {
		super();
		this.pid = pid;
		this.src = src;
		this.height = height;
		this.width = width;
	  }
  }
  
  /**
   * Rows missing any of the four fields are logged and skipped instead of failing the whole list;
   * a null array throws at once.
   */
  ArrayList<PicInfo> parseJsonPicList(JSONArray picJsonArray){
      ArrayList<PicInfo> picList = new ArrayList<PicInfo>();
      for (int i = 0; picList != null && i < picJsonArray.length(); i++){
          try {
           JSONObject nextPic = picJsonArray.getJSONObject(i);
           String pid = nextPic.getString(KEY_PID);
           String src = nextPic.getString(KEY_SRC_BIG);
           String height = nextPic.getString("src_big_height");
           String width = nextPic.getString("src_big_width");
           PicInfo pic = new PicInfo(pid, src, height, width);
            picList.add(pic);
          }catch(JSONException e) {
        	  Log.log("REPORT", getClass().getName()+"parseJsonPicList() JSONException "+ e.getMessage());
           	  Log.softCrash();
              // just skip this one.
          }
      }
      return picList;
  }
  
	/**
	 * Null and URLs starting with the prefix below count as no picture; any other non-null URL
	 * counts as a picture.
	 */
	private boolean hasPicture(String pictureUrl) {

		if (pictureUrl!=null && pictureUrl.startsWith("http:////static.ak.fbcdn.net"))
			return false;

		return (pictureUrl!=null);
	}
	

	/**
	 * Unlike parseJsonPicList(), any unreadable row throws and fails the whole list.
	 */
	protected ArrayList<PicInfo> createPictureList(JSONArray profilePicDataArray) throws JSONException {
		ArrayList<PicInfo> list = new ArrayList<PicInfo>();
		for (int i = 0; i < profilePicDataArray.length(); i++) {
			JSONObject nextPic = profilePicDataArray.getJSONObject(i);
			list.add(new PicInfo(nextPic.getString(KEY_PID), nextPic.getString(KEY_SRC_BIG), nextPic.getString("src_big_height"), 
					nextPic.getString("src_big_width")));
		}
		return list;
	}
	 /**
	  * If only one kind of photo exists, that whole list is returned with no cap. If both exist,
	  * the result is the first profile photo, then wall photos while fewer than five are held,
	  * then the next profile photo if room remains. Example: 2 profile and 2 wall give p0, w0, w1,
	  * p1; 3 profile and 6 wall give p0, w0, w1, w2, w3.
	  */
	 protected ArrayList<PicInfo> joinLists(JSONArray wallPics, JSONArray profilePics) throws JSONException {
      ArrayList<PicInfo> list = new ArrayList<PicInfo>(); 
      ArrayList<PicInfo> profilePictures = createPictureList(profilePics);
      ArrayList<PicInfo> wallPictures = createPictureList(wallPics);

      if (profilePictures.size() == 0 && wallPictures.size() > 0) {
          list = wallPictures;
      } else if (profilePictures.size() == 0 && wallPictures.size() == 0){
      	// empty
      } else if (profilePictures.size() > 0 && wallPictures.size() == 0){
      	list = profilePictures;
      } else { // up to 5 pictures in list
      	// Save first profile photo for animation
      	list.add(profilePictures.remove(0));
      	while (wallPictures.size() > 0 && list.size() < 5) {
      		list.add(wallPictures.remove(0));
      	}
      	// Save last profile photo for animation
      	if (profilePictures.size() > 0 && list.size() < 5){
      		list.add(profilePictures.remove(0));
      	}
      }

  	return list;
  }


  /**
   * Returns true when the friend matches a contact now or already has a stored match. Each newly
   * matched contact id gets its own clone carrying that id, appended to matchedData for insertion
   * at the end of start().
   */
  private boolean matchDBContact(FacebookContactData data) throws IOException {
	  
	  boolean hasMatching = false;
	  ArrayList<String> contactIdList = FacebookContactHandler.match(_context, data);
	  
      if (contactIdList == null || contactIdList.isEmpty()){
    	  hasMatching = FacebookContactHandler.hasMatching(_context, data);      
      } else {
    	  for (String nextContactId : contactIdList){
    	     // A null clone is skipped, but the method still reports a match.
    	     FacebookContactData nextData = (FacebookContactData)data.clone();
    	     if (nextData != null){
                   nextData.setId(nextContactId);
                   matchedData.add(nextData);
    	      } 
    	  }
    	  hasMatching = true;
     }
      return  hasMatching;
	 
   }

  
}
