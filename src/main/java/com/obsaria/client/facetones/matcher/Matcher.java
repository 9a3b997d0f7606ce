/*
 * Pairs address-book contacts with social-network friends by phonetic name codes. matchLists first
 * indexes each friend under every positive soundex code of its first, middle and last name. It
 * then collects, for each contact with no stored matching, the friends sharing any of its codes. A
 * friend present more than once in that gathered list is a strong hit: exactly one such friend
 * becomes an automatch, and the remaining single-hit friends become suggestions keyed by the
 * contact. Automatched friends and their contacts are then purged from the suggestions, and
 * results are read through the getters after matchLists returns true.
 */
package com.obsaria.client.facetones.matcher;

import android.content.Context;

import com.mivilor.shared.Log;
import com.obsaria.client.facetones.FacebookContactHandler;
import com.obsaria.client.facetones.SocialNetworkData;
import com.obsaria.client.facetones.SocialNetworkListener;
import com.obsaria.client.facetones.SuggestionsHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Instances of this class take contacts and friends and find the best match
 * between friends and contacts
 */
public class Matcher {
	/**
	 * Friends chosen as the single strong match for a contact; each one's id is overwritten with
	 * that contact's id. Null until matchLists runs.
	 */
	private ArrayList<SocialNetworkData> automatches = null;
	private Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> suggestions;  	// list of friends which ambiguously match with contact
	private MatchList misses = null;
	/**
	 * Checked once per friend and once per unmatched contact in matchLists; matchLists clears it
	 * on entry, so calling stopScan() before matchLists has no effect.
	 */
	private boolean stopScan = false;


	/*
	 * For each contact in the contacts list
	 * look up friends with matching soundex codes
	 * store automatches and suggestions appropriately
	 * 
	 * returns false if scan stopped external to the matcher
	 */
	public boolean matchLists(
			ArrayList<Contact> contactsList,
			ArrayList<SocialNetworkData> friendsList, 
			Context context,
			SuggestionsHelper handler,
			SocialNetworkListener listener) {
		Log.log("REPORT", "Matcher.matchLists()");
		
		stopScan 	 = false;
		automatches  = new ArrayList<SocialNetworkData>();
		suggestions = new Hashtable<SocialNetworkData,ArrayList<SocialNetworkData>>();
		// The counter starts at 1 and the total counts friends plus contacts, but contacts that
		// already have a stored matching don't advance it, so the count can finish below
		// progressSize.
		int progressCounter = 1;
		int progressSize = contactsList.size() + friendsList.size();
		
		long timeLists = System.currentTimeMillis();
		// Maps a soundex code to every friend carrying it in any name part; codes of 0 or below
		// are never keys, so a contact code of 0 finds nothing.
		Hashtable<Integer,ArrayList<SocialNetworkData>> suggestionTable = new Hashtable<Integer,ArrayList<SocialNetworkData>>();

		// index friends by the soundex codes of their names
		for( SocialNetworkData friend : friendsList){ 
			updateProgressListeners(context, progressCounter++, progressSize, handler, listener); 
			ContactMatcher.tokenizeFriend(friend);
			ContactMatcher.calculateSoundex(friend);
			// Lists are created before the adds below so that get never returns null there; a
			// friend whose first and last names share a code is stored only once under it.
			if(friend.soundexName > 0 && !suggestionTable.containsKey(friend.soundexName)) {
				suggestionTable.put(friend.soundexName,new ArrayList<SocialNetworkData>());
			}
			if(friend.soundexMiddleName > 0 && !suggestionTable.containsKey(friend.soundexMiddleName)) {
				suggestionTable.put(friend.soundexMiddleName,new ArrayList<SocialNetworkData>());
			}
			if(friend.soundexLastName > 0 && !suggestionTable.containsKey(friend.soundexLastName)) {
				suggestionTable.put(friend.soundexLastName,new ArrayList<SocialNetworkData>());
			}
			if(friend.soundexName > 0 && !suggestionTable.get(friend.soundexName).contains(friend)) {
				suggestionTable.get(friend.soundexName).add(friend);
			}
			if(friend.soundexMiddleName > 0 && !suggestionTable.get(friend.soundexMiddleName).contains(friend)) {
				suggestionTable.get(friend.soundexMiddleName).add(friend);
			}
			if(friend.soundexLastName > 0 && !suggestionTable.get(friend.soundexLastName).contains(friend)) {
				suggestionTable.get(friend.soundexLastName).add(friend);
			}
			if(stopScan) {
				return false;
			}
		}
		
		
		for(Contact contact : contactsList) {
            // Contacts that already have a matching are skipped entirely, with no progress update
            // and no stop check.
            if (!SuggestionsHelper.hasMatchingByDbID(context, contact.id)) {
				updateProgressListeners(context, progressCounter++, progressSize, handler, listener);
				if(stopScan) {
					return false;
				}
				
				ContactMatcher.tokenizeContact(contact);
				ContactMatcher.calculateSoundex(contact);
				
				ArrayList<SocialNetworkData> matchesName = suggestionTable.get(contact.soundexName);
				ArrayList<SocialNetworkData> matchesMiddleName = suggestionTable.get(contact.soundexMiddleName);
				ArrayList<SocialNetworkData> matchesLastName = suggestionTable.get(contact.soundexLastName);
				
			    // Gathers the friends under all three of the contact's codes; extractDuplicates
			    // below treats any friend present more than once as a strong match.
			    ArrayList<SocialNetworkData> masterList = new ArrayList<SocialNetworkData>();
				if(matchesName!=null) {
					SocialNetworkData.addAll(masterList, matchesName);	
				}
				if(matchesMiddleName!=null) {
					SocialNetworkData.addAll(masterList,matchesMiddleName);
				}
				if(matchesLastName!=null) {
					SocialNetworkData.addAll(masterList,matchesLastName);
				}
				
			
				if(masterList.size()==0) {
					continue;
				}

				// Takes the repeated friends out of masterList, leaving only single-hit friends,
				// which become this contact's suggestions.
				ArrayList<SocialNetworkData> automatchesList = extractDuplicates(masterList); 

				for(SocialNetworkData suggestion : masterList) {
					addToSuggestions(contact,suggestion);
				}
				
				// if automatches exist add
				if(automatchesList.size()==1 ) {
					SocialNetworkData automatch = automatchesList.get(0);
					// A friend already automatched to an earlier contact, or whose id already has
					// a stored matching, is not taken again.
					if(!automatches.contains(automatch) && !FacebookContactHandler.hasMatchingByLookupID(context, automatch.getId())) {
						// Mutates the friend object itself, which is also held in friendsList and
						// suggestionTable; its id now holds the contact id that the key cleanup
						// below compares against.
						automatch.setId(contact.id);
						automatches.add(automatch);
					}					
				}
			}
		}
		
		if(!automatches.isEmpty()) {
            // Drops automatched friends from every contact's suggestion list.
            Enumeration<SocialNetworkData> suggestionKeys = suggestions.keys();
            while (suggestionKeys.hasMoreElements()) {
            	SocialNetworkData key = suggestionKeys.nextElement();
            	ArrayList<SocialNetworkData> suggestList = suggestions.get(key);
            	
            	SocialNetworkData.removeAll(suggestList, automatches);	
            }
            
            Iterator<SocialNetworkData> automatchIterator = automatches.iterator();
            while(automatchIterator.hasNext()) {
            	SocialNetworkData contactToRemove = automatchIterator.next();
            	System.out.println("++++ Removing suggestions for "+contactToRemove.getDisplayName()+" sn_id="+contactToRemove.getId());

            	// Removes any suggestion key equal to an automatch under SocialNetworkData's
            	// equality.
            	suggestions.remove(contactToRemove);
            }
            
            // Also drops every contact whose id equals an automatch id, which is the contact each
            // automatch was assigned to, since automatch ids were set to contact ids.
            Enumeration<SocialNetworkData> keys = suggestions.keys();
            while (keys.hasMoreElements()) {
            	SocialNetworkData key = keys.nextElement();
            	System.out.println("++++ have suggestions for "+key.getDisplayName()+" sn_id="+key.getId());
            	
            	automatchIterator = automatches.iterator();
            	while(automatchIterator.hasNext()) {
            		SocialNetworkData automatch = automatchIterator.next();
            		if(automatch.getId().compareTo(key.getId())==0) {
            			suggestions.remove(key);
            			System.out.println("++++ removing "+key.getDisplayName()+" sn_id="+key.getId());            			
            		}
            	}
           	}
		}
		
		long initialMatchTime = System.currentTimeMillis() - timeLists;
		long combinations = contactsList.size() * friendsList.size();
		long averageMatchTime = 0;
		// Average time per contact-friend pair; the zero check avoids dividing by zero when either
		// list is empty.
		if(combinations!=0) averageMatchTime = initialMatchTime / combinations;
		
		Log.log("DEBUG","TIMING calculating scores took "+initialMatchTime+"ms average match took "+averageMatchTime+"ms number of combinations="+combinations);
		Log.log("REPORT", "Matcher.matchLists() completed");
		return true;
	}

	
	public void stopScan() {
		stopScan = true;
	}
	
	/**
	 * True when item occurs at least twice by equals: for [A, B, A], indexOf(A) is 0 and
	 * lastIndexOf(A) is 2.
	 */
	boolean hasDuplicates(ArrayList<SocialNetworkData> list, SocialNetworkData item) {
		return list.indexOf(item) != list.lastIndexOf(item);
	}
	
	/**
	 * Returns each repeated element once and removes them from the passed list in place; for [A,
	 * B, A, C] the result is [A].
	 */
	ArrayList<SocialNetworkData> extractDuplicates(ArrayList<SocialNetworkData> list){
		ArrayList<SocialNetworkData> listOfDuplicates = new ArrayList<SocialNetworkData>();
		for(SocialNetworkData data:list) {
			if(hasDuplicates(list, data) && !listOfDuplicates.contains(data))
				listOfDuplicates.add(data);
		}

		if(listOfDuplicates.size()>0) {
			SocialNetworkData.removeAll(list, listOfDuplicates);
		}

		return listOfDuplicates;		
	}
	
	/**
	 * Stores a clone of the friend, retagged with the contact id, under a key built from the
	 * contact with that same id; a friend already in the contact's list is not added twice.
	 */
	public void addToSuggestions(Contact contact, SocialNetworkData inSuggestion) {
		System.out.println("____ addToSuggestions  "+inSuggestion.getDisplayName()+" contact "+contact.name+" "+contact.surname);

		if((contact==null || inSuggestion==null) && automatches.contains(inSuggestion)) return;
				
		// Creates the table when this is called before matchLists has run.
		if(suggestions == null) suggestions = new Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>>();
		
		// Works on a clone so that setId below is applied to the copy.
		SocialNetworkData suggestion = (SocialNetworkData)inSuggestion.clone();
		SocialNetworkData snContact = new SocialNetworkData(contact);
		suggestion.setId(contact.id);
		snContact.setId(contact.id);
		if(suggestions.containsKey(snContact)){
			ArrayList<SocialNetworkData> suggestedFriendsList = suggestions.get(snContact);
			if(!suggestedFriendsList.contains(suggestion)) {
				suggestedFriendsList.add(suggestion);
			}
		} else {
			ArrayList<SocialNetworkData> suggestionList = new ArrayList<SocialNetworkData>();
			suggestionList.add(suggestion);
			suggestions.put(snContact, suggestionList);
		}
	}
	
	/*
	 * update the notification progress bar EVERY loop
	 * update listeners every 15 iterations
	 */
	private void updateProgressListeners(Context context, int progressCount, int max, SuggestionsHelper handler, SocialNetworkListener listener) {
		handler.updateNotificationProgressBar(context, max, progressCount);
		// Listeners hear only every 15th count; the done flag is true only when the final count is
		// itself a multiple of 15, e.g. max 30 at count 30.
		if(progressCount % 15 == 0) {
			listener.onMatchingData(progressCount==max, max, progressCount);
		}
	}
	
	/**
	 * Null until matchLists has run.
	 */
	public ArrayList<SocialNetworkData> getAutomatches() {
		return automatches;
	}

	public Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> getSuggestions() {
		return suggestions;
	}
	
	public MatchList getMisses() {
		return misses;
	}
}
