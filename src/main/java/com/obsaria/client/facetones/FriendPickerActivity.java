/*
 * Lets the user pick which Facebook friend matches one phone contact, then saves that match.
 * initialisation finds the contact from the phone number in the intent and sets up the search
 * field, gallery and buttons. It then fills the shared suggestFriends list from suggestions stored
 * for this contact or, if there are none, from the full friends list, and binds that list to a new
 * adapter. The overridden hooks continueInitialization and suggestionsInitialization, together
 * with findNextSuggestionProcess, read and set state inherited from SuggestionActivity such as
 * suggestions, searchDone and showAll. The Done button calls saveMatching, which hands matchFriend
 * to a background task that writes the match and then reloads the friend's pictures.
 */
package com.obsaria.client.facetones;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;
import com.obsaria.client.facetones.facebook.FacebookHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;

public class FriendPickerActivity extends SuggestionActivity 
{
	private String contactID;
	private String lookupKey;
	private String displayName;
	/**
	 * Result of the phone lookup: index 0 holds the lookup key and index 1 the contact id.
	 */
	private String[] contactInfo;
	private TextView contactTitle;
	private Typeface font;
	/**
	 * Intent extra keys: the phone number is used to find the contact, and the display name is
	 * used only for titles and for the merged contact record.
	 */
	private static final String KEY_PHONE_NUMBER = "PhoneNumber";
    private static final String KEY_DISPLAY_NAME = "DisplayName";
    protected ImageButton unmatchMatchButton;
    /**
     * Dialog id shown by the Done button when no network is available.
     */
    private static final int DIALOG_NO_NETWORK_MANUAL_MATCH = 2;
    /**
     * Filters the adapter on every keystroke. It reads facebookList each time it runs, so it
     * filters whichever adapter was assigned most recently.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) {
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) {
	        facebookList.getFilter().filter(s);
	    }

	};
	
	@Override
	protected void initialisation(Bundle savedInstanceState)
	{
		Log.log("REPORT",getClass().getName() + ".initialisation() ");
		
	    /** Force portrait mode on small screens */
        if (isSmallScreen())
        {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }   
	    
	    // The custom font is used only when the application implements ApplicationInterface.
	    // Otherwise font stays null and the title keeps its default typeface.
	    Application app = getApplication();
	    if(app instanceof ApplicationInterface)
    	{
    		ApplicationInterface fbApp = (ApplicationInterface) getApplication();
    		font=fbApp.getFont(true);
    	}
	    
        // Finds the contact from the phone number extra. The returned array must hold at least two
        // entries, since both are read below.
        contactInfo = FacebookContactHandler.getLookupKeyByPhoneLookup(getContentResolver(), getIntent().getStringExtra(KEY_PHONE_NUMBER));
        lookupKey = contactInfo[0];
        contactID = contactInfo[1];
        displayName = getIntent().getStringExtra(KEY_DISPLAY_NAME);
	    
		bottomListView = (Gallery)findViewById(R.id.collection);
		friendIcon = (ImageView) findViewById(R.id.suggest_icon);
		suggestCount = (TextView) findViewById(R.id.suggest_count);

        contactTitle = (TextView) findViewById(R.id.contact_name);
        bottomListView.setEmptyView(findViewById(R.id.empty_view));
        if (font!=null)
        {
        	contactTitle.setTypeface(font);
        }
        
		prevButton = (ImageButton) findViewById(R.id.prevmatch_button);
       	// With no previous-match button, the title uses the suggest format string around the name;
       	// otherwise it shows the bare name. continueInitialization makes the same choice again.
       	if(prevButton.getVisibility()==View.GONE)
  		{
       		contactTitle.setText(this.getString(R.string.suggest, displayName));
  		}
       else
       {
    	   contactTitle.setText(displayName);
    		
       }
       
       TextView facebookListTitle = (TextView)findViewById(R.id.facebook_list_title);
       facebookListTitle.setText(this.getString(R.string.who_is, String.valueOf(displayName)));
        
       // Shows the list, hides the loading indicator, and hides the list title even though its
       // text was just set.
       findViewById(R.id.facebook_list).setVisibility(View.VISIBLE);
       findViewById(R.id.loading_list).setVisibility(View.GONE);
       findViewById(R.id.facebook_list_title).setVisibility(View.GONE);
       findViewById(R.id.list_devider).setVisibility(View.VISIBLE);
       
       searchText = (EditText) findViewById(R.id.search_txt);
       
       // Plain text input with keyboard suggestions turned off.
       searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
       searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		   
		   public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		   {
			   // Returning false keeps the default Done handling after the keyboard has been
			   // hidden.
			   if (actionId == EditorInfo.IME_ACTION_DONE)
			   {
				   Log.log("REPORT",getClass().getName() + ".onEditorAction(IME_ACTION_DONE) ");
				   MivilorUtilities.hideKeyboard(FriendPickerActivity.this);
			    }
			    return false;
		    }
       });
       searchText.addTextChangedListener(filterTextWatcher);
       searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
           public void onFocusChange(View v, boolean hasFocus) 
           {
               // Clears the search text whenever focus is gained or lost, which through the
               // watcher filters again with empty text.
               searchText.setText("");
           }
       });
  
       // Orders friends using SocialNetworkData's own compareTo.
       Comparator<SocialNetworkData> comparator = new Comparator<SocialNetworkData>() {
         @Override
         public int compare(SocialNetworkData object1, SocialNetworkData object2) {
        	 return object1.compareTo(object2); 
         }
       };
       	// Sorts and binds the adapter that exists on entry; near the end of this method the
       	// gallery is bound to a new adapter.
       	facebookList.sort(comparator);
        bottomListView.setAdapter(facebookList);
        bottomListView.setOnItemClickListener(new FacebookFirendListListener());  
        
        doneMatchButton = (ImageButton) findViewById(R.id.donematchpicker_button);
        doneMatchButton.setBackgroundResource(R.drawable.button_done);
        doneMatchButton.setVisibility(View.VISIBLE);
        doneMatchButton.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		Log.log("REPORT",getClass().getName() + ".onClick() doneMatchButton");
        		// Runs before the network check; in this class the override does nothing.
        		stopContactsSuggestions();
        		// Without a network, no match is saved and the activity stays open behind the
        		// dialog. Otherwise the save starts in the background and the activity finishes at
        		// once, without waiting for it.
        		if (!MivilorUtilities.isNetworkAvailable(activityInstance))
				{
					showDialog(DIALOG_NO_NETWORK_MANUAL_MATCH);
				}   	
        		else
        		{
        			saveMatching();
        			finish();
        			MivilorUtilities.hideKeyboard(activityInstance);
        		}
        	}
        });
        
        unmatchButtonInit();
        
        initializationShowAllData();
        
        // Whether suggestions are stored under this contact's lookup key decides which branch
        // fills the list.
        suggestFriends = FacebookHandler.getSuggestionsFromDb(this, lookupKey);
        // Known contact: suggestions are stored in the db
        if (suggestFriends.size()>0)
        {
        	// The show-all entry is created here only if it is still null, then appended after the
        	// stored suggestions as the last item.
        	if(showAllData==null)
    		{
        		showAllData = new SocialNetworkData();
    			showAllData.setFirstName(getString(R.string.show_all));
    			showAllData.setPictureId(R.drawable.show_all_icon);
    		}
        	suggestFriends.add(showAllData);
        	Log.log("DEBUG", "*** FriendPiclerActivity.initialisation have suggestions in db count=" + suggestFriends.size());
        }
        else	//New contact
        {
        	// No stored suggestions: show the search field and offer every loaded friend instead.
        	showSearchTextField();
        	suggestFriends = FacebookHandler.getFriends();
        	if(suggestFriends==null || suggestFriends.size()==0)
        	{
        		Log.log("DEBUG", "*** FriendPiclerActivity.initialisation don't have friends loaded, loading...");
        		// Friends are not in memory, so persisted data is reloaded and the list requested
        		// again. If it is still null, the method returns before the new adapter is built,
        		// leaving the gallery on its earlier adapter.
        		FacebookHandler.getPersistentData();
        		suggestFriends = FacebookHandler.getFriends();
        		if(suggestFriends==null)
        		{
        			Log.log("DEBUG", "*** FriendPiclerActivity.initialisation ...loaded, friends list is null. Stoping initialization.");
                	return;
        		}
        		Log.log("DEBUG", "*** FriendPiclerActivity.initialisation ...loaded " + suggestFriends.size() + " friends");
        	}
        }
        
        
        // Sets up the suggestions, then builds a new adapter over suggestFriends and binds the
        // gallery to it.
        nextSuggestionsInitialization();
        facebookList = new FacebookFriendsArrayAdapter(activityInstance, 0, suggestFriends);
        facebookList.notifyDataSetChanged();
        bottomListView.setVisibility(View.VISIBLE);
        bottomListView.setAdapter(facebookList);
        
        
	}
	
	@Override
	protected void continueInitialization()
	{
		android.util.Log.i("SuggestionActivity", "#### nextSuggestionsInitialization ");
		// Runs only while a suggestion table exists and currContact still indexes into
		// suggestionsKeys; otherwise nothing changes.
		if(suggestions!=null && currContact < suggestionsKeys.length) 
    	{
			nextContact=suggestionsKeys[currContact];	
			if(prevButton.getVisibility()==View.GONE)
			{
				contactTitle.setText(this.getString(R.string.suggest, displayName));
			}
			else
			{
				contactTitle.setText(displayName);
			}
			// Next stays enabled while more than one contact has suggestions or the search has not
			// finished. For example, a single entry after searchDone disables it.
			if((suggestions!=null && suggestions.size() > 1) || !searchDone)
			{
				enableButton(nextButton, true);
			}
			else
			{
				enableButton(nextButton, false);
			}
			suggestionsInitialization();
			android.util.Log.i("SuggestionActivity", "#### nextSuggestionsInitialization finish");
    	}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent e) 
	{
		// Home and Back are consumed here and return true; Back finishes without saving a match.
		// Other keys go to the superclass, whose result is returned.
		boolean handled = true;
		   // Handle key press here
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			Log.log("REPORT",getClass().getName() + ".onKeyDown(KEYCODE_HOME)");
			onKeycodeHome();
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.log("REPORT",getClass().getName() + ".onKeyDown(KEYCODE_BACK)");
			finish();
		}
		else
		{
			handled = super.onKeyDown(keyCode, e);
		}
	    return handled;
	}
	
	@Override
	protected void suggestionsInitialization()
	{
		// Only in show-all mode: the list is refilled in place with every friend.
		if (showAll)
		{
			// An empty but non-null friends list triggers one reload from persisted data. A null
			// list is not reloaded, so suggestFriends is left empty.
			if (fbFriends!=null && fbFriends.size()==0)
			{
				FacebookHandler.getPersistentData();
				fbFriends = FacebookHandler.getFriends();
			}
			suggestFriends.clear();
			if (fbFriends!=null)
			{
				suggestFriends.addAll(fbFriends);
			}
			facebookList.notifyDataSetChanged();
		}
	}
	
	protected Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> findNextSuggestionProcess()
	{
		// Uses the shared suggestions table. When it is empty, one entry is added that maps this
		// contact to all friends (or to an empty list). A null table is returned unchanged.
		Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> nextSuggestions = SuggestionsHelper.getInstance().getSuggestions();
		
		if(nextSuggestions!=null && nextSuggestions.isEmpty())
		{
			SocialNetworkData key = SocialNetworkData.createContactData(lookupKey, displayName);
			nextSuggestions.put(key, fbFriends != null ? fbFriends : new ArrayList<SocialNetworkData>());		
		}
		
		// Marking the search as done lets continueInitialization disable Next once only one entry
		// remains.
		searchDone = true;
		
		return nextSuggestions;
	}
	
	protected boolean saveMatching()
	{
		// Returns true when a save was started, not when it finished. With no friend chosen,
		// nothing happens and false is returned.
		boolean saveMatch = false;
		if (matchFriend!=null)
		{
			// The analytics label records whether the match came from this picker or from another
			// suggestion screen.
			if(activityInstance instanceof FriendPickerActivity)
			{
				FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Matching, FacetonesAnalytics.Action.ManualMatching, "POST_CALL_POPUP");
			}
			else
			{
				FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Matching, FacetonesAnalytics.Action.ManualMatching, "SUGGESTIONS");
			}

			
			PerformMatchTask matchSaveTask = new PerformMatchTask();
			matchSaveTask.execute();
			saveMatch = true;
			
    	}
		
		return saveMatch;
	}	
	
	@Override
	protected void setDefaultContactImage() {
		friendIcon.setImageDrawable(getResources().getDrawable(R.drawable.picture_unknown));
		
	}
	    
	@Override
	protected void unmatchButtonInit() {
		// The button may be missing from the layout. When present, it is shown but disabled until
		// something enables it.
		unmatchButton = (ImageButton) findViewById(R.id.unmatch_button);
        if(unmatchButton!=null)
        {
        	unmatchButton.setVisibility(View.VISIBLE);
        	unmatchButton.setEnabled(false);
        	unmatchButton.setOnClickListener(new View.OnClickListener()
            {
            	public void onClick(View v)
            	{
            		Log.log("REPORT",getClass().getName() + ".onClick() unmutchButton");
            		
            		// Clearing matchFriend means a later Done press saves nothing.
            		matchFriend = null;
            		setDefaultContactImage();  
            		enableButton(unmatchButton, false);
            	}
            });
        }
	}

	@Override
	protected void stopContactsSuggestions() {	
	}
	
	/**
	 * Writes the chosen match off the UI thread, then loads the friend's pictures on the UI thread
	 * in onPostExecute.
	 */
	private class PerformMatchTask extends AsyncTask<Void, Void, Void>
	{
		SocialNetworkData snFriendForContact;
		@Override
		protected Void doInBackground(Void... arg0) {
			// matchFriend is read when the task runs, not when the task was created.
			android.util.Log.i("SuggestionActivity", "#### saveMatching for " + matchFriend.display_name);
			ArrayList<SocialNetworkData> matchedData = new ArrayList<SocialNetworkData>();
			// Merges the friend with a contact record built from lookupKey and displayName into
			// the single item passed to insertFacebookMatchingData.
			matchedData.add(SocialNetworkData.mergeTwo(matchFriend,SocialNetworkData.createContactData(lookupKey, displayName)));
			// onPostExecute uses this copy, so it does not depend on matchFriend after the
			// background step.
			snFriendForContact = (SocialNetworkData) matchFriend.clone();
			android.util.Log.i("Match",">>>> PerformMatchTask calling insertFacebookMatchingData ");
			// Order: mark the friend as a real friend, store the merged match, then fetch the
			// friend's status.
			RealFriendDb.getInstance(activityInstance).addRealFriend(matchFriend.getSocialNetworkId());
			FacebookContactHandler.insertFacebookMatchingData(getApplicationContext(), matchedData, null,false,"2");
			
			// Download the matched friend's FB status
			FacebookHandler.downloadStatus(matchFriend.getSocialNetworkId(), getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) 
		{
			loadFriendProfilePictures(snFriendForContact);
		}	
		
	}
}
