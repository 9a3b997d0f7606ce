/*
 * Callbacks through which social network login, friend downloads, contact matching and syncing
 * report counts, loaded or matched records, messages and errors back to whoever started them.
 */
package com.obsaria.client.facetones;

import java.util.ArrayList;
import java.util.Hashtable;

public interface SocialNetworkListener {

	public void onDone(int friendsCount);

	public void onLoginSuccess();

	public void onBack();

	public void onMessage(String message);

	public void onErrorMessage(String error);

	public void onDownloadFinished();

	public void onConnectionError();

	public void onCancelError();

	public void onLoadingData(ArrayList<SocialNetworkData> contactsData);

	public void onMatchingData(boolean result, int all, int unmatched);

	public void onOtherContactsMatching(ArrayList<SocialNetworkData> matchedContacts, Hashtable<String, String> contactBaseId, int all, boolean finalize);

	public void onSyncFinished(int matched);
}
