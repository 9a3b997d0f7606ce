/*
 * Loads the device contacts that have a phone number and no stored match, matches them against
 * social network friends, and keeps the resulting automatic matches and suggestions. It is used
 * through one shared instance from getInstance. scanSuggestions drives the run in this order: it
 * posts a notification, drops friends already matched, calls loadContactList (which caches
 * contacts until cleanContacts), clears stored suggestions, runs a new Matcher, and then calls
 * commitToDb. stopScan sets a flag that the contact loop checks on each row and also forwards to
 * the current matcher. Progress is shown through one notification id, and only while Settings
 * reports the app is in the background.
 */
package com.obsaria.client.facetones;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.RemoteViews;

import com.mivilor.shared.Log;
import com.obsaria.client.facetones.facebook.FacebookHandler;
import com.obsaria.client.facetones.matcher.Contact;
import com.obsaria.client.facetones.matcher.ContactMatcher;
import com.obsaria.client.facetones.matcher.Matcher;
import com.obsaria.client.facetones.model.Settings;

import java.util.ArrayList;
import java.util.Hashtable;

public class SuggestionsHelper {
	/**
	 * ORDER BY clause for the contacts query, so contacts are read sorted by display name without
	 * regard to case.
	 */
	private static final String SORT_ORDER = " LOWER(display_name) ASC";

	/**
	 * Created on the first getInstance call. insertAutomatched reaches the contact list through
	 * this field rather than through this.
	 */
	public static SuggestionsHelper instance;
	
	/**
	 * Maps each friend to its candidate contacts. It is replaced only when matchLists returns
	 * true, and getSuggestionCount reports its key count.
	 */
	Hashtable<SocialNetworkData, ArrayList<SocialNetworkData> > suggestions;
	/**
	 * Matches the matcher returned as automatic; commitToDb inserts them before it writes the
	 * suggestions.
	 */
	ArrayList<SocialNetworkData> automatches;

	Notification notification;
	
	/**
	 * Static, so stopSuggestions can close the cursor that loadContactList is reading; it is set
	 * back to null after each close.
	 */
	private static Cursor contactDBCursor = null;
	/**
	 * Cleared at the start of each load and checked once per cursor row, so a stop takes effect
	 * only when the next row is read.
	 */
	private boolean stopScan = false;

	public static SuggestionsHelper getInstance() {
		if (instance == null) {
			Log.log("DEBUG", "---matching SuggestionsHelper getInstance instance is null");
			instance = new SuggestionsHelper();
		}
		return instance;
	}

	SuggestionsHelper() {
	}

	/**
	 * A new Matcher is made for each scanSuggestions call, so stopScan reaches only the latest
	 * run.
	 */
	Matcher matcher = null;
	
	/**
	 * Closes and clears the shared contacts cursor if one is open; otherwise does nothing.
	 */
	public void stopSuggestions() {
		if (contactDBCursor != null && !contactDBCursor.isClosed()) {
			contactDBCursor.close();
			contactDBCursor = null;
		}
	}
	
	/**
	 * Sets the flag read by the loadContactList loop and passes the stop on to the current
	 * matcher, if there is one.
	 */
	public void stopScan() {
		this.stopScan = true;
		
		if (matcher != null) {
			matcher.stopScan();
		}
	}
	
	/**
	 * Drops the cached list so the next loadContactList queries the database again; does nothing
	 * unless a list was marked loaded.
	 */
	public void cleanContacts() {
		if(listLoaded) {
			contacts.clear();
			contacts = null;
			listLoaded = false;
		}
	}
	
	/**
	 * Removes each item in turn; each call to the single-item overload takes the lock separately.
	 */
	public void removeFromContactList(ArrayList<SocialNetworkData> listToRemove) {
		for(SocialNetworkData matchedData : listToRemove) {
			removeFromContactList(matchedData);
		}
		
	}
	
	/**
	 * Wraps the data in a Contact and removes one equal element from the cache. Whether anything
	 * is found depends on how Contact defines equals. Nothing happens before the first load.
	 */
	public synchronized void removeFromContactList(SocialNetworkData contactToRemove) {
		
		Log.log("DEBUG", "---matching removeFromContactList " + contactToRemove.getDisplayName() + " ID " + contactToRemove.getId());
		
		Contact contact = new Contact(contactToRemove);
		if (contacts != null && contacts.contains(contact)) {
			Log.log("DEBUG", "---matching removeFromContactList found contact id " + contact.id);
			contacts.remove(contact);
		}
	}

	/**
	 * Cached unmatched contacts with tokens and soundex already computed, handed to Matcher. It is
	 * null before the first load and after cleanContacts.
	 */
	private ArrayList<Contact> contacts = null;

	/**
	 * True only after a load that was not stopped and found at least one contact; while true,
	 * loadContactList returns at once.
	 */
	private boolean listLoaded = false;

	public synchronized void loadContactList(Context context) {
		if (listLoaded) {
			Log.log("DEBUG", "---matching loadContactList loaded, doing nothing");
		} else {
			Log.log("DEBUG", "---matching loadContactList not loaded");

			long startLoadLists = System.currentTimeMillis();

			// Closes any cursor left from an earlier load before the static field is replaced.
			stopSuggestions();

			// Clears a stop left over from an earlier scan so it does not end this load.
			stopScan = false;

			try {
				// The "1" binds to the ? so that only contacts with a phone number are returned;
				// only the lookup key and id columns are read.
				contactDBCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						new String[] { ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID },
						ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?", new String[] { "1" }, SORT_ORDER);
			} catch (Exception e) {
				Log.log("REPORT", getClass().getName() + ".loadContactList()" + " " + e.getMessage());
				Log.softCrash();
			}

			// A fresh list is made on each real load, discarding whatever the previous cache held.
			contacts = new ArrayList<Contact>();

			int i = 0;

			try {
				while (contactDBCursor.moveToNext()) {
					// The finally block still runs after this return; a partly built list is not
					// marked loaded.
					if (stopScan) {
						stopSuggestions();
						return;
					}

					String lookup = contactDBCursor.getString(contactDBCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					String contactID = contactDBCursor.getString(contactDBCursor.getColumnIndex(ContactsContract.Contacts._ID));

					String displayName = FacebookContactHandler.getContactName(context, lookup);
					String name = "";
					String lastName = "";
					String otherNames = "";

					// Splits the name on single spaces. For example, "Ana Maria de Souza" gives
					// four parts: name "Ana Maria " (with a trailing space), otherNames "de",
					// lastName "Souza". "A B C" maps to name A, other B, last C. An empty display
					// name splits to one empty part, giving name "".
					String[] names = displayName.split(" ");
					if (names != null) {
						if (names.length > 3) {
							for (int j = 0; j < names.length - 2; j++) {
								name += names[j] + " ";
							}

							otherNames = names[names.length - 2];
							lastName = names[names.length - 1];
						} else if (names.length == 1) {
							name = displayName;
						} else if (names.length == 2) {
							name = names[0];
							lastName = names[1];
						} else if (names.length == 3) {
							name = names[0];
							otherNames = names[1];
							lastName = names[2];
						}
					}

					try {
						// Contacts that already have a stored match are skipped. A failing
						// parseInt or lookup is caught here, so one bad row does not end the loop.
						if (!FacebookContactHandler.hasMatching(context, Integer.parseInt(contactID), "1, 2, -1")) {
							Contact contact = new Contact(name, lastName, otherNames, lookup, false, "");

							// Tokens and soundex are computed once at load time so the matcher
							// works on prepared keys.
							ContactMatcher.tokenizeContact(contact);
							ContactMatcher.calculateSoundex(contact);

							contacts.add(contact);
						}
					} catch (Exception e) {
						Log.log("REPORT", getClass().getName() + ".loadContactList()" + " " + e.getMessage());
						Log.softCrash();
					}

					i++;
				}
			} catch (Exception e) {
				Log.log("REPORT", getClass().getName() + ".loadContactList()" + " " + e.getMessage());
				Log.softCrash();
			} finally {
				// Runs on every exit, including the early return on stop, so the cursor never
				// stays open after a load.
				if (contactDBCursor != null && !contactDBCursor.isClosed()) {
					contactDBCursor.close();
					contactDBCursor = null;
				}
				// A stopped load, or one that found no contacts (also when the query failed), is
				// not marked loaded, so the next scan loads the contacts again.
				listLoaded = !stopScan && !contacts.isEmpty();
				Log.log("DEBUG", "TIMING: loading of contact list from db took " + Long.toString(System.currentTimeMillis() - startLoadLists) + " ms");
			}
		}
	}

	RemoteViews contentView;
	
	public void scanSuggestions(Context context, ArrayList<SocialNetworkData> friends, SocialNetworkListener listener) {
		// With no friends the method returns before posting a notification or loading contacts.
		if (friends == null || friends.isEmpty()) {
			return;
		}

		CharSequence tickerText = context.getString(R.string.setup_notification_matching_ticker);
		CharSequence notifyText = context.getString(R.string.setup_notification_matching);
		
		doPostNotification(context, tickerText, notifyText);		
		// Passing -1 and -1 gives step 1 and a negative progress, so the notification shows the
		// indeterminate text.
		updateNotificationProgressBar(context, -1, -1);

		    ArrayList<SocialNetworkData> cleanFriends = new ArrayList<SocialNetworkData>();
		    // Friends that already have a stored match are left out of matching.
		    for (SocialNetworkData friend : friends) {
		
		        if (!FacebookContactHandler.hasMatching(context, friend)) {
		            cleanFriends.add(friend);
		        }
		    }
		    friends = cleanFriends;

		loadContactList(context);

		// Old suggestions are cleared before the new ones are computed, even if matchLists then
		// returns false.
		getSuggestionsDbAdapter(context).cleanSuggestions();

		long timeStart = System.currentTimeMillis();

		matcher = new Matcher();
		// The results are read only when matchLists returns true; on false, the fields keep the
		// previous scan's values and nothing is committed.
		boolean ret = matcher.matchLists(contacts, friends, context, this, listener);
		if(ret) {
			automatches = matcher.getAutomatches();
			suggestions = matcher.getSuggestions();
	
			Log.log("DEBUG", "TIMING: calculating suggestions took " + Long.toString(System.currentTimeMillis() - timeStart) + " ms");
	
			commitToDb(context, listener);
			// With max 100 the step is 1, so this always posts "100% " followed by the matching
			// text.
			updateNotificationProgressBar(context, 100, 100);		
		}
	}
	
	/**
	 * Number of friends that have suggestions; 0 before any successful scan.
	 */
	public int getSuggestionCount () {
		return suggestions == null ? 0 : suggestions.keySet().size();
	}
	
	/**
	 * Writes the automatic matches first and then the suggestions. Exceptions are logged and
	 * reported, not rethrown to scanSuggestions.
	 */
	private void commitToDb(final Context context, final SocialNetworkListener handler) {
		Log.log("DEBUG", "---matching calling commitToDb()");
		Thread dbWriterThread = new Thread(new Runnable() {
			public void run() {
				try {
					long dbCommit = System.currentTimeMillis();
				    if(automatches.size() > 0) {
				    	insertAutomatched(context, automatches, handler);
				    }
					SuggestionsDbAdapter suggestionsDbAdapter = getSuggestionsDbAdapter(context);
					suggestionsDbAdapter.commitSuggestionsToDb(suggestions);
					Log.log("DEBUG", "TIMING: commiting suggestions to database took " + Long.toString(System.currentTimeMillis() - dbCommit) + " ms");					
				} catch (Exception e) {
					Log.log("REPORT", getClass().getName() + ".commitToDb()" + " " + e.getMessage());
					Log.softCrash();
				}
			}
		});

		// run() executes on the calling thread, not a new one
		dbWriterThread.run();
	}

	public Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> getSuggestions() {
		return suggestions;
	}

	public void setSuggestions(Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> suggestions) {
		this.suggestions = suggestions;
	}

	public ArrayList<Contact> getContactList() {
		return contacts;
	}

	public boolean hasSuggestions() {
		return suggestions != null && suggestions.size() > 0;
	}

	/**
	 * Stores the matches with state "1" and removes them from the cached contacts so a later scan
	 * cannot match them again. It then loads each friend's pictures and tells the handler, if any,
	 * with the match count.
	 */
	public void insertAutomatched(Context context, ArrayList<SocialNetworkData> matchedData, SocialNetworkListener handler) {
		android.util.Log.i("Facetones", "'''' >>>insertAutomatched start ");

		SocialNetworkProvider snHandler = SocialNetworkProvider.getInstance(FacebookHandler.class, context);		
			
		Hashtable<String,String> otherContactsMatching = FacebookContactHandler.insertFacebookMatchingData(context, matchedData, null, false, "1");
		
		SuggestionsHelper.getInstance().removeFromContactList(matchedData);
		
		for (SocialNetworkData snFriend : matchedData) {
			snHandler.loadingFriendPictures(snFriend);
		}
		
		if(handler != null) {
			handler.onOtherContactsMatching(matchedData, otherContactsMatching, matchedData.size(), true);
		}

		android.util.Log.i("Facetones", "'''' >>>insertAutomatched end ");
	}

	private SuggestionsDbAdapter getSuggestionsDbAdapter(Context context) {
		return SuggestionsDbAdapter.getInstance(context);
	}

	/**
	 * True when a match in state 1 or 2 exists for this social network id.
	 */
	public static boolean hasMatching(Context context, String socialNetworkId) {
		return MatchesDbAdapter.getInstance(context).hasMatching(new String[] { "social_network_id", socialNetworkId }, "1, 2");
	}
	
	/**
	 * Same check as hasMatching, but keyed by the contact's lookup_id column.
	 */
	public static boolean hasMatchingByDbID(Context context, String dbId) {
		return MatchesDbAdapter.getInstance(context).hasMatching(new String[] { "lookup_id", dbId }, "1, 2");
	}

	/**
	 * Builds an auto-cancelling notification that opens MatcherActivity and keeps it in the field;
	 * doNotification posts it only in the background.
	 */
	public void doPostNotification(Context context, CharSequence tickerText, CharSequence notifyText) {
		int icon = R.drawable.bg_notifiction_icon_top_trey;
		notification = new Notification(icon, tickerText, System.currentTimeMillis());

		Intent notificationIntent = new Intent(context, MatcherActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		notification.setLatestEventInfo(context, tickerText, notifyText, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		doNotification(context);			
	}
	
	/**
	 * The step grows with max: up to 100 it is 1, 101–200 is 5, 201–300 is 10, 301–500 is 20,
	 * above 500 it is 50. A post happens only when progress is a multiple of the step. For
	 * example, with max 250, progress 30 posts "12% " (30*100/250 with integer division) and
	 * progress 35 is skipped.
	 */
	public void updateNotificationProgressBar(Context context, int max, int progress) {
		int incrementFactor = 1;
		if (max > 100)
			incrementFactor = 5;
		if (max > 200)
			incrementFactor = 10;
		if (max > 300)
			incrementFactor = 20;
		if (max > 500)
			incrementFactor = 50;

		int increment = incrementFactor;
		if (increment == 0)
			increment = 1;

		if (progress % increment == 0 || incrementFactor == 1) {
				if (Settings.getIsInBackground(context)) {

					int notifyTickerTextId = R.string.setup_notification_matching_ticker;
					int notifyTextId = R.string.setup_notification_matching;
					CharSequence inteterminateText = context.getString(R.string.setup_notification_inteterminate);

					CharSequence tickerText = inteterminateText;
					CharSequence notifyText = inteterminateText;

					// Integer percent; no percent is shown when progress is negative or max is not
					// positive.
					if (progress >= 0 && max > 0) {
						String progressText = (progress * 100 / max) + "% ";
						notifyText = progressText + context.getString(notifyTextId);
					} else {
						notifyText = tickerText;
					}
					tickerText = context.getString(notifyTickerTextId);
					
					notification = new Notification(R.drawable.bg_notifiction_icon_top_trey, tickerText, System.currentTimeMillis());
					
					PendingIntent contentIntent = null;
					
					notification.setLatestEventInfo(context, tickerText, notifyText, contentIntent);					
					
					Intent notificationIntent = new Intent(context, MatcherActivity.class);
					contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
					notification.contentIntent = contentIntent;
					notification.setLatestEventInfo(context.getApplicationContext(), tickerText, notifyText, contentIntent);
					
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Uses the same id as doNotification, so each post replaces the previous
					// matching notification.
					int NOTIFICATION_ID = 1;
					mNotificationManager.notify(NOTIFICATION_ID, notification);
				}
		}
	}
	
	private void doNotification(Context context) {
		if (Settings.getIsInBackground(context)) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			int NOTIFICATION_ID = 1;
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}
}
