/*
 * Walks the user through phone contacts one at a time, shows the social-network friends suggested
 * for each contact in a horizontal gallery, and saves the friend the user picks as that contact's
 * match. Startup loads the friends list and the suggestion table off the UI thread while a
 * progress dialog shows, then builds the views. currContact indexes suggestionsKeys. The next and
 * previous buttons save any pending pick through saveMatching, then refill suggestFriends, the
 * list behind the shared adapter. A show all tile swaps the suggestions for the whole friends list
 * and reveals a filter field. Leaving through the done button, the back key or the confirm dialog
 * stops the suggestion helper and saves the last pick, but only while the network is up; otherwise
 * a retry dialog appears.
 */
package com.obsaria.client.facetones;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivilor.shared.Configurator;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;
import com.obsaria.client.facetones.facebook.FacebookHandler;
import com.obsaria.client.facetones.model.Settings;
import com.obsaria.client.facetones.util.AlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that an observable source can call update, which wakes any ProgressTask
 * waiting on waitLock and advances to the next contact.
 */
public class SuggestionActivity extends Activity implements Observer {
    protected static final String TAG = "SuggestionActivity";

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds the matching dialog and records the
     * id in dialogShown, where 0 means no dialog, so neither id may be 0.
     */
    private static final int DIALOG_PROGRESS = 1;

    private static final int DIALOG_NO_NETWORK_MANUAL_MATCH = 2;

    /**
     * Bundle keys under which onSaveInstanceState stores the three flags below and onCreate reads
     * them back.
     */
    protected static final String KEY_SHOW_ALL = "ShowAll";

    protected static final String KEY_SEARCH_IN_PROGRESS = "InProgress";

    protected static final String KEY_SEARCH_DONE = "SearchDone";

    /**
     * When true, the gallery lists every friend in fbFriends instead of only the current contact's
     * suggestions. Moving to another contact with next or previous resets it to false.
     */
    protected boolean showAll = false;

    /**
     * Restored from the saved state, but onCreate then forces it back to false; update also clears
     * it.
     */
    protected boolean searchInProcess = false;

    /**
     * Set to true in initialisation when the suggestion table holds fewer than 10 contacts; saved
     * and restored with the other flags.
     */
    protected boolean searchDone = false;

    /**
     * Monitor shared by ProgressTask, whose background thread waits on it, and update, which
     * notifies it to release that wait.
     */
    protected final Object waitLock = new Object();

    /**
     * Number of contacts in the suggestion table, used as the denominator of the counter, such as
     * 3/5. It stays 0 when no table was loaded, which hides the counter.
     */
    protected int totalContacts = 0;

    /**
     * Index into suggestionsKeys of the contact on screen. Next and update increment it; previous
     * decrements it.
     */
    protected int currContact = 0;

    /**
     * Sentinel tile appended to the gallery. The click listener compares items with it by
     * reference to switch to the full friends list.
     */
    protected SocialNetworkData showAllData;

    protected Gallery bottomListView;

    protected ImageButton doneMatchButton;

    protected ImageButton prevButton;

    protected ImageButton nextButton;

    protected ImageButton unmatchButton;

    protected ImageButton exitMatchButton;

    protected ImageView friendIcon;

    /**
     * Set when the home key sends the task to the back, and cleared on the next onResume.
     */
    protected boolean sentToBg = false;

    private int pointer = 0;

    /**
     * Snapshot of the suggestion table's keys in the table's iteration order, taken once at
     * startup so that a contact can be addressed by position.
     */
    protected SocialNetworkData[] suggestionsKeys;

    /**
     * Maps each contact to the friends suggested for it. The code synchronizes on this object
     * while reading it or saving matches.
     */
    protected Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> suggestions;

    /**
     * Created on first use by removeContactMatching or loadFriendProfilePictures.
     */
    protected SocialNetworkProvider snHandler;

    protected TextView contactTitle;

    protected TextView suggestCount;

    protected EditText searchText;

    /**
     * Highest one-based contact position reached, reported with the done analytics event; moving
     * from index 0 to 1 makes it 2.
     */
    private int totalSuggestionsShown = 0;

    /**
     * Count of picks saved by saveMatching, reported in the done analytics event.
     */
    private int matchesDone = 0;

    /**
     * Id of the dialog last created by onCreateDialog, or 0 after dismissCurrentDialog ran. It
     * lets dismissCurrentDialog skip dismissDialog when nothing was created.
     */
    private int dialogShown = 0;

    /**
     * Re-filters the gallery adapter on each keystroke in the search field, so that only friends
     * matching the typed text remain.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            SuggestionActivity.this.facebookList.getFilter().filter(s);
        }
    };

    /**
     * Progress dialog built in onCreateDialog. onPause dismisses it and drops the reference.
     */
    protected Dialog progressDialog;

    /**
     * Friend picked in the gallery for the current contact but not yet saved. saveMatching writes
     * it only when it is non-null; redisplaying a contact or unmatching clears it.
     */
    protected SocialNetworkData matchFriend;

    /**
     * Contact currently on screen, taken from suggestionsKeys at currContact. It is also the key
     * used to look up that contact's suggestions.
     */
    protected SocialNetworkData nextContact;

    /**
     * Reference to this activity for use inside anonymous classes and for the subclass check in
     * saveMatching.
     */
    protected SuggestionActivity activityInstance;

    /**
     * Adapter over suggestFriends shared by the gallery; it is created in the background step of
     * the startup task.
     */
    protected ArrayAdapter<SocialNetworkData> facebookList;

    /**
     * All friends. They become the gallery content when showAll is true, and their count is
     * compared with the size of the suggestion list.
     */
    protected ArrayList<SocialNetworkData> fbFriends;

    /**
     * Backing list of the adapter. It is cleared and refilled in place, so the adapter keeps
     * pointing at the same list object.
     */
    protected ArrayList<SocialNetworkData> suggestFriends;

    /**
     * Created in onCreate on the UI thread, so runnables posted to it run on that thread.
     */
    protected Handler handler;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.log("REPORT", this.getClass().getName() + ".onCreate()");
        super.onCreate(savedInstanceState);

        android.util.Log.i(TAG, "#### onCreate");

        setContentView(R.layout.facebook_friend_picker);
        // Restores only the flags; the friends, suggestions and adapter are reloaded by the
        // startup task.
        if (savedInstanceState != null) {
            showAll = savedInstanceState.getBoolean(KEY_SHOW_ALL);
            searchInProcess = savedInstanceState.getBoolean(KEY_SEARCH_IN_PROGRESS);
            searchDone = savedInstanceState.getBoolean(KEY_SEARCH_DONE);
        }
        activityInstance = this;
        suggestFriends = new ArrayList<SocialNetworkData>();
        handler = new Handler();
        // Overrides the restored value, so a search is not considered in progress after
        // recreation.
        searchInProcess = false;
        // Loads the data in the background; views are wired only when the task calls
        // initialisation afterwards.
        new OnStartupProgressTask().execute(savedInstanceState);
    }

    /**
     * Post create part of initialization.
     */
    protected void initialisation(Bundle savedInstanceState) {
        // Null when the helper had no suggestions; totalContacts then stays 0 and the counter
        // stays hidden.
        if (suggestions != null) {
            totalContacts = suggestions.keySet().size();
        }

        // Locks screens of at most 240 by 320 to portrait, as measured by isSmallScreen.
        if (isSmallScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The first contact counts as shown.
        totalSuggestionsShown = 1;

        bottomListView = (Gallery) findViewById(R.id.collection);
        bottomListView.setEmptyView(findViewById(R.id.empty_view));
        friendIcon = (ImageView) findViewById(R.id.suggest_icon);

        contactTitle = (TextView) findViewById(R.id.contact_name);
        suggestCount = (TextView) findViewById(R.id.suggest_count);

        findViewById(R.id.facebook_list).setVisibility(View.VISIBLE);
        findViewById(R.id.loading_list).setVisibility(View.GONE);
        findViewById(R.id.list_devider).setVisibility(View.VISIBLE);

        ImageView titleView = (ImageView) findViewById(R.id.facebook_hint);
        titleView.setBackgroundResource(R.drawable.header_suggested_320);

        // facebookList was built by the startup task before this runs, so it is non-null here.
        bottomListView.setAdapter(facebookList);
        bottomListView.setOnItemClickListener(new FacebookFirendListListener());

        nextButtonInit();
        prevButton = (ImageButton) findViewById(R.id.prevmatch_button);
        // The layout decides the mode. When the previous button is not GONE, the previous and done
        // buttons are wired too; when it is GONE, only next and unmatch are active.
        if (prevButton.getVisibility() != View.GONE) {
            previousButtonInit();
            initDoneButton();
        }
        unmatchButtonInit();

        // Must run before nextSuggestionsInitialization, which may append showAllData to the
        // gallery list.
        initializationShowAllData();

        if (suggestions != null && !suggestions.isEmpty()) {
            android.util.Log.d(TAG, "#### suggestions size " + suggestions.size());
            // With 7 contacts searchDone becomes true; with 10 or more it keeps its restored
            // value.
            if (suggestions.size() < 10) {
                searchDone = true;
            }
            nextSuggestionsInitialization();
        }

        searchText = (EditText) findViewById(R.id.search_txt);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchText.addTextChangedListener(filterTextWatcher);
        // Hides the keyboard on the Done action. Returning false lets the editor's default
        // handling continue.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    MivilorUtilities.hideKeyboard(SuggestionActivity.this);
                }
                return false;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.log("REPORT", this.getClass().getName() + ".onWindowFocusChanged" + "(" + hasFocus + ")");
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        Log.log("REPORT", this.getClass().getName() + ".onPause()");
        // Dismisses the progress dialog when the activity leaves the foreground and drops the
        // reference, so onCreateDialog builds a new one next time.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissCurrentDialog(DIALOG_PROGRESS);
            progressDialog = null;
        }
        super.onPause();
    }

    /**
     * Shows the next button. A tap saves the pending pick for the current contact, logs the result
     * and moves to the following contact.
     */
    protected void nextButtonInit() {
        nextButton = (ImageButton) findViewById(R.id.nextmatch_button);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debug switch: dereferencing the null string throws a NullPointerException out of
                // the click handler.
                if (Configurator.forceHardCrash()) {
                    Log.log("REPORT", getClass().getName() + "Force Hard Crash Suggestions --");
                    String temp = null;
                    temp.toString();
                }

                // Without network nothing moves: the retry dialog appears and currContact stays
                // where it was.
                if (!MivilorUtilities.isNetworkAvailable(getApplicationContext())) {
                    SuggestionActivity.this.showDialog(DIALOG_NO_NETWORK_MANUAL_MATCH);
                } else {
                    // Clears any typed filter before the list is replaced.
                    facebookList.getFilter().filter("");
                    MivilorUtilities.hideKeyboard(activityInstance);
                    facebookList.notifyDataSetChanged();
                    // run() is called directly, so the Runnable executes on the calling UI thread
                    // and finishes before the next contact is shown below.
                    new Thread(new Runnable() {
                        public void run() {
                            searchText.setText("");
                            MivilorUtilities.hideKeyboard(activityInstance);
                            hideSearchTextField();
                            // The network is checked again. If it was lost in the meantime, the
                            // dialog shows and the index is not advanced, but the lines after the
                            // runnable still redisplay the current contact.
                            if (!MivilorUtilities.isNetworkAvailable(activityInstance)) {
                                SuggestionActivity.this.showDialog(DIALOG_NO_NETWORK_MANUAL_MATCH);
                            } else {
                                // The index advances first. saveMatching still acts on the contact
                                // being left, because nextContact is reassigned only later, in
                                // nextSuggestionsInitialization.
                                ++currContact;
                                // With currContact now 2 and totalSuggestionsShown at 2, the total
                                // becomes 3.
                                if (currContact + 1 > totalSuggestionsShown) {
                                    totalSuggestionsShown = currContact + 1;
                                }
                                boolean savedContact = saveMatching();
                                String savedStr = "false";
                                if (savedContact) {
                                    savedStr = "true";
                                }
                                // The event label records whether a pick was saved, as the string
                                // true or false.
                                FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions, FacetonesAnalytics.Action.Next, savedStr);
                            }
                        }
                    }).run();

                    // Returns to suggestions-only mode before the gallery is refilled for the new
                    // contact.
                    showAll = false;
                    nextSuggestionsInitialization();
                    if (bottomListView != null) {
                        // Scrolls the gallery back to its first item.
                        bottomListView.setSelection(0);
                    }
                }
            }
        });
    }

    /**
     * Shows the previous button. A tap saves any pending pick and moves back one contact, like the
     * next button but without analytics.
     */
    protected void previousButtonInit() {
        prevButton.setVisibility(View.VISIBLE);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookList.getFilter().filter("");
                MivilorUtilities.hideKeyboard(activityInstance);
                facebookList.notifyDataSetChanged();
                new Thread(new Runnable() {
                    public void run() {
                        searchText.setText("");
                        MivilorUtilities.hideKeyboard(activityInstance);
                        hideSearchTextField();
                        if (!MivilorUtilities.isNetworkAvailable(activityInstance)) {
                            SuggestionActivity.this.showDialog(DIALOG_NO_NETWORK_MANUAL_MATCH);
                        } else {
                            // As with next, the decrement comes before saveMatching, which still
                            // uses nextContact for the contact being left.
                            --currContact;
                            if (saveMatching()) {
                            }
                        }
                    }
                }).run();

                showAll = false;
                nextSuggestionsInitialization();
                if (bottomListView != null) {
                    bottomListView.setSelection(0);
                }
            }
        });
    }

    /**
     * Makes the done button visible in place of next when it was hidden, and wires the button to
     * end the session.
     */
    private void initDoneButton() {
        doneMatchButton = (ImageButton) findViewById(R.id.donematchpicker_button);
        if (doneMatchButton.getVisibility() == View.GONE) {
            doneMatchButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        }
        doneMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MivilorUtilities.hideKeyboard(activityInstance);
                // On the last contact, such as index 4 of 5 keys, done logs the totals, stops the
                // helper, saves the pick and finishes. On an earlier contact it goes through
                // saveSuggestionsDialog instead.
                if (currContact + 1 >= suggestionsKeys.length) {
                    if (currContact + 1 > totalSuggestionsShown) {
                        totalSuggestionsShown = currContact + 1;
                    }
                    if (suggestions != null) {
                        FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions, FacetonesAnalytics.Action.Done,
                                Integer.toString(suggestions.size()),
                                Integer.toString(totalSuggestionsShown),
                                Integer.toString(matchesDone));
                    }
                    // Suggestions are stopped before the network check, so they stay stopped even
                    // when the retry dialog appears and the activity stays open.
                    stopContactsSuggestions();
                    if (!MivilorUtilities.isNetworkAvailable(activityInstance)) {
                        SuggestionActivity.this.showDialog(DIALOG_NO_NETWORK_MANUAL_MATCH);
                    } else {
                        saveMatching();
                        finish();
                    }
                } else {
                    saveSuggestionsDialog();
                }
            }
        });
    }

    /**
     * Wires the unmatch button. It starts disabled and is enabled by setDefaultContactImage or by
     * a gallery pick once a picture is shown.
     */
    protected void unmatchButtonInit() {
        unmatchButton = (ImageButton) findViewById(R.id.unmatch_button);
        if (unmatchButton != null) {
            unmatchButton.setVisibility(View.VISIBLE);
            unmatchButton.setEnabled(false);
            unmatchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MivilorUtilities.hideKeyboard(activityInstance);
                    // Debug switch: shows a toast and reports a soft crash through the shared log,
                    // then carries on.
                    if (Configurator.forceSoftCrash()) {
                        Log.log("REPORT", getClass().getName() + "Force Soft Crash Preview--");
                        CharSequence text = "Forced Soft Crash Generated";
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(getApplicationContext(), text, duration);
                        toast.show();
                        Log.softCrash();
                    }
                    searchText.setText("");
                    // Discards any pending pick, then removes the stored match for the contact on
                    // screen.
                    matchFriend = null;
                    removeContactMatching(nextContact);
                    if (suggestionsKeys != null && suggestionsKeys.length >= currContact) {
                        // Blanking the picture name makes setDefaultContactImage fall back to the
                        // unknown picture.
                        suggestionsKeys[currContact].setProfilePicName("");
                        suggestionsKeys[currContact].setSocialNetworkId("");
                    }
                    setDefaultContactImage();
                    enableButton(unmatchButton, false);
                }
            });
        }
    }

    /**
     * Asks the shared helper to stop producing suggestions; every exit path calls this.
     */
    protected void stopContactsSuggestions() {
        SuggestionsHelper.getInstance().stopSuggestions();
    }

    /**
     * Builds the show all sentinel with its localized label and icon.
     */
    protected void initializationShowAllData() {
        showAllData = new SocialNetworkData();
        showAllData.setFirstName(getString(R.string.show_all));
        showAllData.setPictureId(R.drawable.show_all_icon);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.log("REPORT", this.getClass().getName() + ".onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        // Refills the gallery for the current contact. This runs only for configuration changes
        // the activity handles itself instead of being recreated.
        suggestionsInitialization();

        android.util.Log.i(TAG, "#### onConfigurationChanged()");
        if (this.getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.log("REPORT", this.getClass().getName() + ".onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        // Only these flags survive recreation. currContact is not among them, so a recreated
        // activity starts again at index 0.
        outState.putBoolean(KEY_SHOW_ALL, showAll);
        outState.putBoolean(KEY_SEARCH_IN_PROGRESS, searchInProcess);
        outState.putBoolean(KEY_SEARCH_DONE, searchDone);

        android.util.Log.i(TAG, "#### onSaveInstanceState()");
    }

    @Override
    protected void onDestroy() {
        Log.log("REPORT", this.getClass().getName() + ".onDestroy()");
        super.onDestroy();
        unbindDrawables();
        android.util.Log.i(TAG, "#### onDestroy()");
    }

    /**
     * Clears the callback of each gallery thumbnail's drawable, so the drawables no longer
     * reference views of the destroyed activity.
     */
    private void unbindDrawables() {
        bottomListView = (Gallery) findViewById(R.id.collection);
        if (bottomListView != null) {
            int count = bottomListView.getChildCount();
            for (int i = 0; i < count; i++) {
                View clipView = bottomListView.getChildAt(i);
                if (clipView == null) {
                    // A null child is replaced by a freshly inflated item view, which is then
                    // checked like the others.
                    clipView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.facebook_collection_item, null, false);
                }

                ImageView iv = (ImageView) clipView.findViewById(R.id.thumbnail);
                if (iv != null) {
                    if (iv.getDrawable() != null) {
                        iv.getDrawable().setCallback(null);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        Log.log("REPORT", this.getClass().getName() + ".onResume()");
        super.onResume();
        if (sentToBg) {
            sentToBg = false;
        }
    }

    /**
     * Shows the contact's matched friend picture and enables unmatch when a picture name is set.
     * Otherwise it shows the unknown picture and leaves the unmatch button as it is.
     */
    protected void setDefaultContactImage() {
        if (nextContact != null && nextContact.getProfilePicName() != null && !"".equals(nextContact.getProfilePicName())) {
            Bitmap image = FacebookFriendsArrayAdapter.getFacebookBitmap(nextContact, friendIcon.getHeight(), friendIcon.getHeight());
            // A bitmap shorter than the view is center-cropped to fill it; otherwise the scale
            // type is left as it was.
            if (image.getHeight() < friendIcon.getHeight()) {
                friendIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            friendIcon.setImageBitmap(image);
            enableButton(unmatchButton, true);
        } else {
            friendIcon.setImageDrawable(getResources().getDrawable(R.drawable.picture_unknown));
        }
    }

    @Override
    protected void onStop() {
        Log.log("REPORT", this.getClass().getName() + ".onStop()");
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.log("REPORT", this.getClass().getName() + ".onKeyDown() keyCode=" + keyCode);
        // Home moves the task to the back. Back goes through saveSuggestionsDialog, whose result
        // decides whether the key counts as handled.
        switch (keyCode) {
        case KeyEvent.KEYCODE_HOME:
            onKeycodeHome();
            return true;
        case KeyEvent.KEYCODE_BACK:
            return saveSuggestionsDialog();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records in the shared settings that the app is in the background, then moves the whole task
     * back without finishing this activity.
     */
    public void onKeycodeHome() {
        android.util.Log.i(TAG, "#### KeyEvent.KEYCODE_HOME");
        Settings.setIsInBackground(getApplicationContext(), true);
        moveTaskToBack(true);
        sentToBg = true;
    }

    /**
     * While the next button is enabled, asks the user to confirm: yes logs, stops, saves and
     * finishes; no only closes the dialog. With next disabled, it stops and saves at once. It
     * returns false only when it could not finish for lack of network.
     */
    private boolean saveSuggestionsDialog() {
        if (nextButton != null && nextButton.isEnabled()) {
            final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
            View.OnClickListener listenerPositive = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MivilorUtilities.hideKeyboard(activityInstance);
                    if (suggestions != null) {
                        FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions, FacetonesAnalytics.Action.Done,
                                Integer.toString(suggestions.size()),
                                Integer.toString(totalSuggestionsShown),
                                Integer.toString(matchesDone));
                    }
                    stopContactsSuggestions();
                    if (!MivilorUtilities.isNetworkAvailable(activityInstance)) {
                        SuggestionActivity.this.showDialog(DIALOG_NO_NETWORK_MANUAL_MATCH);
                    } else {
                        saveMatching();
                        // The dialog is dismissed before finish, so it does not outlive the
                        // activity's window.
                        dialogBuilder.getDialog().dismiss();
                        finish();
                    }
                }
            };

            View.OnClickListener listenerNegative = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MivilorUtilities.hideKeyboard(activityInstance);
                    dialogBuilder.getDialog().dismiss();
                }
            };
            Dialog dlg = dialogBuilder.showYesNoDlgWithBtn(getString(R.string.see_more_suggestions), "", R.drawable.button_yes_selector, R.drawable.button_no_selector, listenerPositive, listenerNegative).getDialog();
            dlg.show();
        } else {
            stopContactsSuggestions();
            if (!MivilorUtilities.isNetworkAvailable(activityInstance)) {
                showDialog(DIALOG_NO_NETWORK_MANUAL_MATCH);
                // Returning false reports the back key as unhandled while the retry dialog is up.
                return false;
            } else {
                saveMatching();
                finish();
            }
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Recorded before the dialog is built, so dismissCurrentDialog knows a managed dialog
        // exists.
        dialogShown = id;
        Dialog dialog = null;
        if (id == DIALOG_PROGRESS) {
            AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
            // The spinner is shown here as well as by showDialog. It is non-cancelable, so back
            // presses and outside taps cannot close it during loading.
            progressDialog = dialogBuilder.showSpinnerProgress(getString(R.string.init_loading)).getDialog();
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            dialog = progressDialog;
        } else if (id == DIALOG_NO_NETWORK_MANUAL_MATCH) {
            Log.log("REPORT", this.getClass().getName() + ".onCreateDialog(DIALOG_NO_NETWORK_WIZARD)");
            final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
            View.OnClickListener listenerPositive = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Log.log("REPORT", getClass().getName() + " listenerPositive.onClick() DIALOG_NO_NETWORK_WIZARD");
                    // Retry closes the dialog and saves the pending pick only once the network is
                    // back; otherwise the dialog stays up for another try.
                    if (MivilorUtilities.isNetworkAvailable(activityInstance)) {
                        MivilorUtilities.hideKeyboard(activityInstance);
                        dialogBuilder.getDialog().dismiss();
                        saveMatching();
                    }
                }
            };

            View.OnClickListener listenerNegative = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Log.log("REPORT", getClass().getName() + " listenerNegative.onClick() DIALOG_NO_NETWORK_WIZARD");
                    MivilorUtilities.hideKeyboard(activityInstance);
                    dialogBuilder.getDialog().dismiss();
                }
            };
            // Managed dialogs are cached by id, so this builder and its listeners are created once
            // and reused by later showDialog calls.
            dialog = dialogBuilder.showYesNoDlgWithTxt(getString(R.string.network_error_manual_match),
                    "", R.string.retry, R.string.cancel, listenerPositive, listenerNegative).getDialog();
        }
        return dialog;
    }

    /**
     * Redisplays the contact at currContact while holding the suggestions lock, which saveMatching
     * also takes. With no table loaded it only logs.
     */
    protected void nextSuggestionsInitialization() {
        if (suggestions != null && !suggestions.isEmpty()) {
            synchronized (suggestions) {
                continueInitialization();
            }
        } else {
            android.util.Log.i(TAG, "#### nextSuggestionsInitialization " + suggestions + " " + searchInProcess);
            android.util.Log.i(TAG, "#### wait showDialog(DIALOG_PROGRESS)");
        }
    }

    /**
     * Disables unmatch and clears the pending pick, then shows the contact at currContact: its
     * picture, title, counter, navigation buttons and gallery contents. An index outside 0 to
     * length minus 1 leaves the rest of the screen unchanged.
     */
    protected void continueInitialization() {
        android.util.Log.i(TAG, "#### nextSuggestionsInitialization ");
        enableButton(unmatchButton, false);
        matchFriend = null;
        if (suggestions != null && currContact < suggestionsKeys.length && currContact >= 0) {
            nextContact = suggestionsKeys[currContact];
            setDefaultContactImage();
            // Without a previous button, the title uses the suggest string around the name;
            // otherwise it shows just the name.
            if (prevButton.getVisibility() == View.GONE) {
                contactTitle.setText(getString(R.string.suggest, nextContact.getDisplayName()));
            } else {
                contactTitle.setText(nextContact.getDisplayName());
            }
            ((TextView) findViewById(R.id.facebook_list_title)).setText(getString(R.string.who_is, String.valueOf(nextContact.getDisplayName())));
            setSuggestionCntString();

            // On the last contact, such as index 2 of 3, next is hidden and done is shown; before
            // that, next stays visible.
            if (currContact + 1 >= suggestionsKeys.length) {
                nextButton.setVisibility(View.INVISIBLE);
                initDoneButton();
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
            // Previous is hidden on the first contact and shown after it, but only in layouts
            // where it is not GONE. GONE is not changed here, so it keeps marking the mode.
            if (prevButton.getVisibility() != View.GONE) {
                if (currContact >= 1) {
                    prevButton.setVisibility(View.VISIBLE);
                } else if (currContact <= 0) {
                    prevButton.setVisibility(View.INVISIBLE);
                }
            }
            suggestionsInitialization();

            android.util.Log.i(TAG, "#### nextSuggestionsInitialization finish");
        }
    }

    /**
     * Shows the one-based position over the total, so index 2 of 5 contacts gives 3/5; the counter
     * is hidden when totalContacts is 0.
     */
    protected void setSuggestionCntString() {
        if (totalContacts > 0) {
            String ret = (currContact + 1) + "/" + totalContacts;
            suggestCount.setText(ret);
            suggestCount.setVisibility(View.VISIBLE);
        } else {
            suggestCount.setVisibility(View.GONE);
        }
    }

    /**
     * Tolerates null, since the layout may have no unmatch button.
     */
    protected void enableButton(ImageButton btn, boolean is_enable) {
        if (btn != null) {
            btn.setEnabled(is_enable);
        }
    }

    /**
     * Refills suggestFriends for nextContact and rebinds the gallery. In suggestion mode the show
     * all tile is appended when there are fewer suggestions than friends, so 3 of 200 gives 4
     * items with the tile last; otherwise the filter field is shown. The rebinding is posted to
     * the UI handler, so it runs after the caller returns.
     */
    protected void suggestionsInitialization() {
        if (suggestions != null && !suggestions.isEmpty()) {
            ArrayList<SocialNetworkData> suggestionsFriendList = suggestions.get(nextContact);
            android.util.Log.i(TAG, "#### init suggestions for " + nextContact.getDisplayName() + " size " + suggestionsFriendList.size());
            suggestFriends.clear();
            suggestFriends.addAll(showAll ? fbFriends : suggestionsFriendList);
            if (!showAll && suggestionsFriendList.size() < fbFriends.size()) {
                suggestFriends.add(showAllData);
            } else {
                showSearchTextField();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    facebookList.getFilter().filter("");
                    bottomListView.setAdapter(facebookList);
                }
            });
        }
    }

    /**
     * Stores the pending pick as the match for nextContact and returns true, or returns false when
     * nothing was picked. The merged record of friend and contact is inserted through the contact
     * handler, then profile pictures are loaded for a copy of the friend.
     */
    protected boolean saveMatching() {
        boolean matched = false;
        if (matchFriend != null) {
            synchronized (suggestions) {
                android.util.Log.i(TAG, "#### saveMatching for " + matchFriend.display_name);
                ArrayList<SocialNetworkData> matchedData = new ArrayList<SocialNetworkData>();
                matchedData.add(SocialNetworkData.mergeTwo(matchFriend, nextContact));
                // give the picked friend the contact's ID
                matchFriend.setId(nextContact.getId());
                // Cloned after the id is set, so the copy passed to picture loading carries the
                // contact's id.
                final SocialNetworkData snFriendForContact = (SocialNetworkData) matchFriend.clone();
                android.util.Log.i("Match", ">>>> FacebookFirendListListener calling insertFacebookMatchingData ");
                FacebookContactHandler.insertFacebookMatchingData(this, matchedData, null, false, "2");
                loadFriendProfilePictures(snFriendForContact);
                ++matchesDone;
            }
            // FriendPickerActivity instances report the POST_CALL_POPUP label; all others report
            // SUGGESTIONS.
            if (activityInstance instanceof FriendPickerActivity) {
                FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Matching, FacetonesAnalytics.Action.ManualMatching, "POST_CALL_POPUP");
            } else {
                FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Matching, FacetonesAnalytics.Action.ManualMatching, "SUGGESTIONS");
            }
            matched = true;
        }
        return matched;
    }

    /**
     * Searches the current contact's suggestion list linearly for the entry with the given network
     * id. It returns null when none matches, including when the id is null.
     */
    private SocialNetworkData getFriendById(String facebookId) {
        ArrayList<SocialNetworkData> facebookFriends = suggestions.get(nextContact);
        for (Iterator<SocialNetworkData> iterator = facebookFriends.iterator(); iterator.hasNext();) {
            SocialNetworkData facebookData = iterator.next();
            if ((facebookData != null) && (facebookData.getSocialNetworkId() != null) && (facebookData.getSocialNetworkId().equals(facebookId))) {
                return facebookData;
            }
        }
        return null;
    }

    /**
     * Removes the stored match for the contact through both the contact handler and the provider.
     * The friend's modify info and cached album pictures are deleted only when the handler reports
     * that no other contact is still matched to that friend.
     */
    private void removeContactMatching(SocialNetworkData contactData) {
        if (snHandler == null) {
            snHandler = SocialNetworkProvider.getInstance(FacebookHandler.class, activityInstance);
        }
        if (contactData != null && snHandler != null) {
            String facebookId = contactData.getSocialNetworkId();
            boolean hasOtherMatching = FacebookContactHandler.removeFacebookMatching(this, contactData);
            snHandler.removeMatching(contactData);
            if (!hasOtherMatching) {
                snHandler.deleteModifyInfo(getFriendById(facebookId));
                // Cached pictures sit under the collection cache directory in a folder named by
                // the network id; an empty list is passed with it.
                snHandler.deleteOldProfileAlbumPictures(new File(SocialNetworkProvider.getCollectionCacheVideoDir() + facebookId), new ArrayList<String>());
            }
        }
    }

    /**
     * Starts the sync service's picture load for the friend only when the provider exists and has
     * a valid session; otherwise nothing is loaded.
     */
    protected void loadFriendProfilePictures(SocialNetworkData facebookData) {
        if (snHandler == null) {
            snHandler = SocialNetworkProvider.getInstance(FacebookHandler.class, activityInstance);
        }
        if (snHandler != null && snHandler.isSessionValid()) {
            FacetonesSyncService.loadFriendProfilePictures(this, snHandler, facebookData);
        }
    }

    /**
     * Downloads the status of the currently picked friend in the background. It reads matchFriend
     * when it runs, not when it is created, and does nothing if no friend is picked.
     */
    class DownloadStatusAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            if (matchFriend != null) {
                FacebookHandler.downloadStatus(matchFriend.getSocialNetworkId(), getApplicationContext());
            }
            return null;
        }
    }

    /**
     * True only when both dimensions are within 240 by 320: 240x320 is small, 240x400 is not. It
     * reads the size in the current orientation, so a 320x240 landscape reading is not small.
     */
    protected boolean isSmallScreen() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if (width <= 240 && height <= 320) {
            return true;
        }
        return false;
    }

    protected void showSearchTextField() {
        if (searchText != null) {
            searchText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the filter field and clears both its text and the adapter filter, so the whole current
     * list shows again.
     */
    protected void hideSearchTextField() {
        searchText.setVisibility(View.GONE);
        searchText.setText("");
        facebookList.getFilter().filter("");
    }

    /**
     * Loads data behind the progress dialog. onPreExecute shows the dialog on the UI thread;
     * doInBackground fills fbFriends, suggestions, suggestionsKeys and facebookList; onPostExecute
     * runs initialisation and then dismisses the dialog.
     */
    protected class OnStartupProgressTask extends AsyncTask<Bundle, Object, Object> {
        Bundle savedInstanceState = null;

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS);
        }

        @Override
        protected Void doInBackground(Bundle... params) {
            savedInstanceState = params[0];

            // Falls back to persisted data when the in-memory friends list is absent or empty.
            if (FacebookHandler.getFriends() == null || FacebookHandler.getFriends().size() <= 0) {
                FacebookHandler.getPersistentData();
            }
            fbFriends = FacebookHandler.getFriends();
            suggestions = SuggestionsHelper.getInstance().getSuggestions();
            if (suggestions != null) {
                // The array is sized to the table, so toArray fills it in place instead of
                // allocating a new one.
                suggestionsKeys = new SocialNetworkData[suggestions.size()];
                suggestions.keySet().toArray(suggestionsKeys);
            }
            facebookList = new FacebookFriendsArrayAdapter(activityInstance, 0, suggestFriends);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // initialisation needs the data set in the background step, so it runs only here, on
            // the UI thread.
            initialisation(savedInstanceState);
            dismissCurrentDialog(DIALOG_PROGRESS);
        }
    }

    /**
     * Shows the progress dialog and blocks a background thread on waitLock until update notifies
     * it. It then dismisses the dialog and redisplays the current contact; an interrupt ends the
     * wait the same way.
     */
    protected class ProgressTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            android.util.Log.i(TAG, "~~~~~~~ showDialog(DIALOG_PROGRESS)");
            showDialog(DIALOG_PROGRESS);
        }

        @Override
        protected Void doInBackground(Object... params) {
            synchronized (waitLock) {
                android.util.Log.i(TAG, "~~~~~~~ wait showDialog(DIALOG_PROGRESS)");
                try {
                    waitLock.wait();
                } catch (InterruptedException e) {
                }
                android.util.Log.i(TAG, "~~~~~~~ wait done");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object param) {
            dismissCurrentDialog(DIALOG_PROGRESS);
            android.util.Log.i(TAG, "~~~~~~~ end wait removeDialog(DIALOG_PROGRESS)");
            continueInitialization();
        }
    }

    /**
     * Wakes one thread waiting on waitLock, then advances to the next contact. It refills
     * suggestFriends with that contact's suggestions, or with all friends in show all mode, always
     * followed by the show all tile, and finally clears searchInProcess.
     */
    @Override
    public void update(Observable observable, Object data) {
        synchronized (waitLock) {
            waitLock.notify();
        }
        suggestFriends.clear();
        // Moving from index 1 to 2 raises totalSuggestionsShown to 3 if it was lower.
        ++currContact;
        if (currContact + 1 > totalSuggestionsShown) {
            totalSuggestionsShown = currContact + 1;
        }
        nextContact = suggestionsKeys[currContact];
        ArrayList<SocialNetworkData> list = suggestions.get(nextContact);
        suggestFriends.addAll(showAll ? fbFriends : list);
        suggestFriends.add(showAllData);
        facebookList.notifyDataSetChanged();
        searchInProcess = false;
    }

    /**
     * Dismisses the managed dialog of the given id only when dialogShown says one was created.
     * dismissDialog throws IllegalStateException for an id that was never shown, which is
     * swallowed, and dialogShown is reset either way.
     */
    private void dismissCurrentDialog(int type) {
        try {
            if (dialogShown != 0) {
                dismissDialog(type);
            }
        } catch (IllegalStateException e) {
            // do nothing
        }
        dialogShown = 0;
    }

    /**
     * Handles gallery taps. The show all tile switches to the full friends list with the filter
     * field and hides the counter. Any other friend becomes the pending pick, is shown as the
     * contact's picture and is written into the contact's key entry, and unmatch is enabled.
     */
    protected class FacebookFirendListListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MivilorUtilities.hideKeyboard(activityInstance);
            SocialNetworkData snFriendData = facebookList.getItem(position);
            if (snFriendData == showAllData) {
                searchText.setText("");
                showAll = true;
                FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions, FacetonesAnalytics.Action.SeeMore);
                suggestionsInitialization();
                showSearchTextField();
                suggestCount.setVisibility(View.GONE);
            } else {
                matchFriend = snFriendData;
                // Crops the friend's bitmap from its top-left corner to at most 180 by 180. A
                // 200x150 bitmap becomes 180x150, and since 150 is under 180 the icon is set to
                // center-crop.
                int px = 180;
                Bitmap image = FacebookFriendsArrayAdapter.getFacebookBitmap(snFriendData, px, px);
                int height = image.getHeight() > px ? px : image.getHeight();
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth() > px ? px : image.getWidth(), height);
                if (image.getHeight() < px) {
                    friendIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                friendIcon.setImageBitmap(image);
                // Copying the picture name and network id onto the key entry lets
                // setDefaultContactImage show this pick when the contact is shown again; unmatch
                // blanks them.
                if (!(suggestionsKeys == null || suggestionsKeys.length <= 0)) {
                    suggestionsKeys[currContact].setProfilePicName(snFriendData.getProfilePicName());
                    suggestionsKeys[currContact].setSocialNetworkId(snFriendData.getSocialNetworkId());
                }
                enableButton(unmatchButton, true);
            }
        }
    };
}
