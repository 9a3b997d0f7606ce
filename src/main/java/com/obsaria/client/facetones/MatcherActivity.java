/*
 * Runs the screen that pairs phone contacts that have a phone number with Facebook friends. The
 * screen has a cursor-backed contact list on top, a gallery of candidate friends below, and many
 * managed dialogs for progress, errors and results. Startup goes through OnStartupProgressTask,
 * then the optional subscription activity, then initialization(). initialization() checks storage,
 * chooses between login and the pending next action, and wires up both lists; a database migration
 * task may run alongside. Background work reports back through the SocialNetworkListener
 * callbacks, which move to the main thread with handler or runOnUiThread and update the shared
 * progress state, the progress dialog and a status notification. Fields such as nextAction,
 * errorMessage, showOnResumeDialogId and isPaused carry state between callbacks, dialogs and the
 * pause/resume cycle.
 */
package com.obsaria.client.facetones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.mivilor.bundle.BundleContentHandler;
import com.mivilor.shared.Configurator;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.FacetonesUID;
import com.mivilor.shared.GlobalStatics;
import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;
import com.obsaria.client.facetones.facebook.FacebookHandler;
import com.obsaria.client.facetones.matcher.Contact;
import com.obsaria.client.facetones.matcher.Matcher;
import com.obsaria.client.facetones.model.Settings;
import com.obsaria.client.facetones.util.AlertDialogBuilder;
import com.obsaria.client.facetones.util.AlertDialogBuilderNew;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Pattern;

public class MatcherActivity extends Activity implements SocialNetworkListener, Observer, DialogInterface.OnDismissListener
{
	/*********** Dialog IDs ***************************************************************************/
	private static final int	DIALOG_HINT									= 1;
	/**
	 * Dialog ids only need to be distinct. showDialog passes them to onCreateDialog and
	 * onPrepareDialog, and the default branch of onCreateDialog returns null for any id it does
	 * not handle.
	 */
	private static final int	DIALOG_MATCHING								= 2;
	private static final int	DIALOG_PREVIEW								= 3;
	private static final int	DIALOG_ERROR								= 4;
	private static final int	DIALOG_MESSAGE								= 5;
	private static final int	DIALOG_REFRESH_CANCEL						= 6;
	private static final int	DIALOG_NETWORK_ERROR						= 7;
	private static final int	DIALOG_REPORT_CRASH							= 8;
	private static final int	DIALOG_HELP									= 9;
	private static final int	DIALOG_UPGRADE								= 10;
	private static final int	DIALOG_NO_MARKET							= 11;
	private static final int	DIALOG_CANCEL								= 12;
	private static final int	DIALOG_EXPLANATION							= 13;
	private static final int	DIALOG_STORAGE_STATE_ERR					= 14;
	private static final int	DIALOG_DONE									= 15;
	private static final int	DIALOG_REFRESH_RESULT						= 16;
	private static final int	DIALOG_NO_NETWORK							= 18;
	private static final int	DIALOG_BACKGROUND_INDICATE					= 19;
	private static final int	DIALOG_NO_SUGGESTIONS_MESSAGE				= 20;
	private static final int	DIALOG_SEND_TO_BG							= 21;
	private static final int	DIALOG_DOWNLOAD_FRIEND						= 22;
	private static final int	DIALOG_NO_NETWORK_WIZARD					= 23;
	private static final int	DIALOG_TOOL_TIP								= 24;
	private static final int	DIALOG_GENERAL_FATAL_ERROR					= 25;
	private static final int	DIALOG_FATAL_ERROR							= 26;
	private static final int	DIALOG_DEATH_ERROR							= 27;
	private static final int	DIALOG_SHOW_SUGGESTIONS_ERROR				= 28;
	private static final int	DIALOG_NO_NETWORK_MANUAL_MATCH				= 29;
	private static final int	DIALOG_SYNC_HAPPENING						= 30;

	/**
	 * Which network step the retry button of DIALOG_NETWORK_ERROR repeats. The current one is kept
	 * in lastNetworkAction.
	 */
	private static final int	NETWORK_ACTION_REFRESH						= 1;
	private static final int	NETWORK_ACTION_PROFILE_PIC					= 2;

	/**
	 * Values for nextAction, the step startNextAction runs after a login. startNextAction sets
	 * nextAction to -1 once it takes a step, so each queued step runs once; NEXT_ACTION_NONE makes
	 * startNextAction do nothing.
	 */
	private static final int	NEXT_ACTION_NONE							= 1;
	private static final int	NEXT_ACTION_LOADING_PROFILE_PICTURES		= 2;
	private static final int	NEXT_ACTION_REFRESH_FRIENDS					= 3;

	/*********** Request codes ******************************************************************************************/
	private static final int	SUBSCRIPTION_REQUEST_CODE					= 123;
	/**
	 * Request codes that onActivityResult routes. The SSO authorization code is defined by
	 * FacebookHandler.
	 */
	private static final int	INTRO_DIALOG_REQUEST_CODE					= 124;

	/** Subscription dispatcher implementation class name. */
	private static final String	SUBSCRIPTION_CLASS							= "com.mivilor.client.subscription.SubscriptionImpl";

	/**
	 * Result codes the intro activity returns. DONE continues to login through introDialogDone;
	 * FINISH closes this activity.
	 */
	public static final int		INTRO_DIALOG_RESULT_CODE_DONE				= 125;
	public static final int		INTRO_DIALOG_RESULT_CODE_FINISH				= 126;

	private static final String					TAG											= "MatcherActivity";

	/**
	 * Set in onCreate and cleared in onDestroy. getActivityInstance points it back at the calling
	 * instance whenever it finds it null.
	 */
	protected static MatcherActivity			activityInstance							= null;

	public static final int						ERROR_FACEBOOK_DATA							= 1;

	/**
	 * Placeholder bitmap, loaded in initialization. Both adapters and the preview dialog use it
	 * whenever a contact or friend has no social network id.
	 */
	private static Bitmap						defaultImg;

	/**
	 * Text passed from the error and message callbacks to the dialogs that show it. DIALOG_ERROR,
	 * DIALOG_MESSAGE and DIALOG_FATAL_ERROR read it when they are built; onDone reads it to detect
	 * the ID_MISSING login case.
	 */
	private String								errorMessage;
	private SocialNetworkListener				networkListener;
	private ApplicationInterface				crashHandler;
	/**
	 * The one spinner or progress-bar dialog. showProgressDialog and initiateProgressIndicator
	 * call stopProgress first, which dismisses a visible previous dialog before the field is
	 * replaced.
	 */
	private Dialog								progressDialog;
	// Defines an array that contains column names to move from the Cursor to the ListView.
	private static final String[]				PROJECTION									= {
			Contacts.LOOKUP_KEY,
			Contacts._ID,
			Contacts.DISPLAY_NAME
																							};

	// Defines the text expression
	private static final String					SELECTION									= Contacts.HAS_PHONE_NUMBER + "=?";
	// Defines the array to hold values that replace the ?
	private static final String[]				SELECTION_ARGS								= { "1" };

	/**
	 * Sorts names case-insensitively, so "alice" sits next to "Alice". The AlphabetIndexer in
	 * ContactItemListAdapter needs the cursor sorted on the display name for its section lookups.
	 */
	private static final String					SORT_ORDER									= " LOWER(" + Contacts.DISPLAY_NAME + ") ASC";
	Cursor										cursor;
	/**
	 * Intent extra key written by addBackDetailsToIntent.
	 */
	private static final String					BACK_CLASS_PARAM							= "backClassName";

	private Context								_context;
	private ContactItemListAdapter				contactsListAdapter;
	/**
	 * Adapter behind the bottom gallery. It is rebuilt often, either from facebookFriends
	 * (suggestions or a filtered subset) or from allFacebookFriends (every friend). The search box
	 * filters whichever adapter is current.
	 */
	private ArrayAdapter<SocialNetworkData>		facebookList;
	/**
	 * Contact last tapped in the top list. The preview dialog and PerformMatchTask work on it.
	 */
	private SocialNetworkData					currentContact;
	private Gallery								bottomListView;
	private ArrayList<SocialNetworkData>		facebookFriends;
	private ArrayList<SocialNetworkData>		allFacebookFriends;
	private ArrayList<Contact>					contactList;
	/**
	 * Copy of the persisted Facebook init state, refreshed in initialization and startNextAction
	 * and compared with the Settings.STATE_FACEBOOK_* constants.
	 */
	private int									facebookInitState;
	/**
	 * Created in OnStartupProgressTask.onPreExecute on the main thread. The listener callbacks
	 * post their UI work to it, and the activity is registered as listener only later, in that
	 * task's doInBackground.
	 */
	private Handler								handler;
	private EditText							searchText;
	private TextView							matchingTextView;
	private boolean								cancelled									= false;
	/**
	 * Sends each change in the search box to the gallery adapter's filter.
	 */
	private TextWatcher							filterTextWatcher							= new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The facebookList field is read on every keystroke, so the filter always applies to
			// the adapter current at that moment, even after the gallery was rebuilt.
			facebookList.getFilter().filter(s);
		}
	};

	/**
	 * Builder of the progress-bar dialog, set by initiateProgressIndicator. Callbacks push max and
	 * count into the bar through it and skip that step while it is null.
	 */
	AlertDialogBuilder							dialogBuilder								= null;

	ProgressDialog								initialProgressDialog;
	int											currentMax;
	/**
	 * Last matching count shown in the bar. Each new spinner from showProgressDialog resets it to
	 * -1.
	 */
	private int									mProgressStatus								= -1;

	/**
	 * Position of the highlighted contact row, or -1 when no row is highlighted.
	 * ContactItemListAdapter.getView colors the row at this position, and removeContactMatching
	 * and PerformMatchTask read the contact at this position.
	 */
	private int									focusedContactIndex							= -1;
	private View								lastFocusedView;

	/**
	 * ACTION_MATCHING or ACTION_CHANGING. In changing mode, PerformMatchTask removes the contact's
	 * old match before it stores the new one.
	 */
	private int									currentAction								= -1;
	/**
	 * Starts as refresh. PerformMatchTask switches it to the picture load once a match is stored,
	 * and refreshFriends switches it back.
	 */
	private int									lastNetworkAction							= NETWORK_ACTION_REFRESH;
	private SocialNetworkData					lastActionData;
	/**
	 * Friend whose picture download waits for a login. startNextAction passes it to the sync
	 * service and then clears it.
	 */
	private SocialNetworkData					loadingData;
	private int									nextAction;
	/**
	 * The custom refresh-result dialog, also used for the hint dialog. onDismiss clears it. While
	 * it is set, onResume shows it again and withholds the tooltip.
	 */
	private Dialog								dialog;
	private static final int					ACTION_MATCHING								= 1;
	private static final int					ACTION_CHANGING								= 2;
	/**
	 * True while PerformScanSuggestionsTask runs, so onResume can bring back the loading spinner
	 * that onPause hid.
	 */
	private boolean								isLoadingSuggestions						= false;
	/**
	 * Set in onPause and cleared in OnResumeAsyncTask. While it is true, results are queued in
	 * showOnResumeDialogId instead of shown.
	 */
	private boolean								isPaused									= false;
	/**
	 * Whether startNextAction shows the wait spinner before it starts a refresh.
	 */
	private boolean								showProgress								= true;

	/**
	 * Dialog to show at the next onResume, for results that arrive while paused. onResume only
	 * acts on a positive id, so -1 and the 0 written by onDismiss both mean none.
	 */
	private int									showOnResumeDialogId						= -1;
	/**
	 * Automatic matches reported by onSyncFinished. refreshFriends resets it to 0, and the
	 * refresh-result dialog builds its text and buttons from it.
	 */
	private int									auto_match_count							= 0;

	/**
	 * When true, initFriendsSuggList lists every friend instead of only the contact's suggestions.
	 * Picking the show-all entry sets it, and unfocusCurrentContact clears it.
	 */
	protected boolean							showAll										= false;
	/**
	 * Sentinel entry appended after suggestion lists. It is created once and compared by identity
	 * in PerformMatchTask.
	 */
	private SocialNetworkData					showAllData;
	ArrayList<SocialNetworkData>				suggList									= null;
	Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>>	suggTbl						= null;
	ListView									listView									= null;

	/**
	 * Contacts matched in this session, keyed by contact lookup key. bindView prefers these
	 * entries over what FacebookContactHandler returns. The map is created in
	 * OnStartupProgressTask.onPostExecute.
	 */
	HashMap<String, SocialNetworkData>			inProgressDataList							= null;

	/**
	 * Set when the intro activity is launched. The next refresh-result dialog uses the first-time
	 * wording and clears it.
	 */
	private boolean								isInitialDialog;

	/**
	 * Result texts rebuilt in onPrepareDialog for each refresh-result show, either in the "new"
	 * variant or in the first-time variant.
	 */
	private String								foundMatches;
	private String								notFoundMatches;
	private String								foundSuggestions;
	private String								foundAddSuggestions;
	private String								foundNothing;
	private String								finaltext;
	/**
	 * The tooltip appears on resume only when both flags are true. isShowTooltip is persisted
	 * through Settings; isStartTooltip is set when the refresh-result dialog is created.
	 */
	private boolean								isShowTooltip								= false;
	private boolean								isStartTooltip								= false;
	private boolean								supportsBilling								= false;

	/**
	 * Package names whose presence makes checkPackageValiditySoft fail; a name equal to this app's
	 * own package is skipped.
	 */
	private static String[]						aValidPackageNames							= { "com.vringofreelinkedin.client.facetones" };

	PendingIntent								contentIntent;
	/**
	 * Gallery position tapped while offline. The retry button of DIALOG_NO_NETWORK_MANUAL_MATCH
	 * runs PerformMatchTask for it; the field is -1 when nothing is pending.
	 */
	private int									itemClicked									= -1;
	/**
	 * String resource id that checkStorageState chooses for DIALOG_STORAGE_STATE_ERR.
	 */
	private int									storage_error_message						= 0;
	Notification								notification								= null;
	/**
	 * Set whenever a button or key sends the task to the background; reported to analytics and
	 * cleared in OnResumeAsyncTask.
	 */
	protected boolean							sentToBg									= false;
	/**
	 * True from the moment a PerformMatchTask is constructed until its onPostExecute. While it is
	 * true, the preview button shows DIALOG_DOWNLOAD_FRIEND instead of starting the animation, and
	 * onResume shows the preparing-preview spinner.
	 */
	protected boolean							isFinishDownloadingPhotos					= false;
	RemoteViews									contentView									= null;

	/**
	 * Add back on Class details to Intent
	 * 
	 * @param out
	 *            the Intent the the class name to be added to.
	 * @param backClassName
	 *            The class name to be added
	 */
	public static void addBackDetailsToIntent(Intent out, String backClassName)
	{
		out.putExtra(BACK_CLASS_PARAM, backClassName);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_matching);
		Log.log("REPORT", getClass().getName() + ".onCreate()");
		android.util.Log.i(TAG, "#### onCreate " + savedInstanceState + " " + this + " " + facebookFriends + " " + facebookList);

		// Uses the wizard slide animations for the transition into this activity.
		overridePendingTransition(R.anim.slide_in_wizard, R.anim.slide_out_wizard);
		// Published before any task starts, because the tasks and callbacks reach the activity
		// through getActivityInstance.
		activityInstance = this;
		_context = getApplicationContext();
		// Registered with the social network provider later, in OnStartupProgressTask and
		// refreshFriends, as the target of the loading and matching callbacks.
		networkListener = this;

		ImageButton like = (ImageButton) findViewById(R.id.like);

		// Opens the fixed page with ACTION_VIEW in whichever app handles the URI.
		like.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri = Uri.parse("http://www.facebook.com/sampleringtones");
				Intent likeIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(likeIntent);
			}
		});

		// Refuse to run alongside another variant of the app
		boolean bOk = checkPackageValiditySoft(this);
		if (!bOk)
		{
			// The only button of this dialog calls System.exit, so no other startup step runs.
			showDialog(DIALOG_DEATH_ERROR);
		}
		else
		{
			// Startup continues in OnStartupProgressTask: the spinner and handler, an optional
			// intro activity, background setup, then subscription and initialization in its
			// onPostExecute.
			new OnStartupProgressTask().execute((Void) null);
		}
	}

	/**
	 * Never returns null: when the static field is empty, it logs a soft crash report and points
	 * the field at this instance.
	 */
	public Activity getActivityInstance()
	{
		if (activityInstance == null)
		{
			Log.log("REPORT", getClass().getName() + ".getActivityInstance() activityInstance is null");
			Log.softCrash();
			activityInstance = this;
		}
		return activityInstance;
	}

	/**
	 * Each call asks SocialNetworkProvider for the FacebookHandler-backed provider with the
	 * application context. Callers cast the result to FacebookHandler where they need its extra
	 * members.
	 */
	protected SocialNetworkProvider getSNHandler()
	{
		return SocialNetworkProvider.getInstance(FacebookHandler.class, getApplicationContext());
	}

	/**
	 * Runs either on the main thread from OnStartupProgressTask or on UpgradeProgressTask's worker
	 * thread after migration. It finishes by loading the suggestion contact list in the
	 * background.
	 */
	public void completeInitialization()
	{
		Log.log("DEBUG", "---upgradeMatcherActivity.completeInitialization()");
		if (Settings.getFirstRun(this))
		{
			// The first-run flag is stored before the install event is reported, so later starts
			// do not report the install again.
			Settings.setFirstRun(this);
			Log.log("DEBUG", "---upgrade Settings.getFirstRun() == true, running inital install");
			FacetonesAnalytics.trackFacetonesApps(FacetonesAnalytics.Action.Install, "NO_REFERRER");
		}

		LoadContactsTask loadContactTask = new LoadContactsTask();
		loadContactTask.execute((Void) null);
	}

	/**
	 * When the subscription activity starts, initialization waits for its result in
	 * processSubscriptionResult; when the class cannot be loaded, initialization runs at once.
	 */
	private void checkSubscription()
	{
		if (!runSubscriptionProcess())
		{
			initialization();
		}
	}

	/**
	 * Checks storage and an old installed version, starts the Facebook login or the next action and sets up the contact and friend lists.
	 */
	private void initialization()
	{
		android.util.Log.i(TAG, "#### initialization ");
		// A storage problem shows DIALOG_STORAGE_STATE_ERR, whose button finishes the activity,
		// and leaves every view unbound.
		if (!checkStorageState())
		{
			return;
		}

		// Check if old version of Mivilor is installed.
		if (isOldMivilorInstalled(MatcherActivity.this))
		{
			// The upgrade dialog either opens the market page or finishes. In this branch no list
			// is set up.
			showDialog(DIALOG_UPGRADE);
		}
		else
		{
			facebookInitState = Settings.getFacebookInitState(this);
			// Refresh is the default follow-up, so a login started below ends in a friend refresh
			// once onLoginSuccess runs startNextAction.
			nextAction = NEXT_ACTION_REFRESH_FRIENDS;
			android.util.Log.i(TAG, "#### initialization facebookInitState " + facebookInitState);
			// Until the explanation is marked shown, login waits. Small devices get
			// DIALOG_EXPLANATION here, others got IntroDialog from OnStartupProgressTask, and both
			// continue through startAuthorizationOrNextAction.
			if (!Settings.isFacebookExplanationShown(_context))
			{
				if (MivilorUtilities.isSmallDevice(this))
				{
					showDialog(DIALOG_EXPLANATION);
				}
				// On first launch the tooltip is armed as well; it appears after the first refresh
				// result.
				isShowTooltip = true;
				Settings.setIsShowTooltip(MatcherActivity.this, isShowTooltip);
			}
			else
			{
				// 1 = Facebook initialization not started
				if ((facebookInitState == Settings.STATE_FACEBOOK_NOT_ACTIVE) || !getSNHandler().isSessionValid())
				{
					// When authorize returns false the refresh starts at once with the spinner;
					// when it returns true, the flow continues from the login result callbacks.
					if (!getSNHandler().authorize(getActivityInstance()))
					{
						showProgress = true;
						startNextAction();
					}
				}
				else
				{
					showProgress = true;
					startNextAction();
				}
			}
			defaultImg = ((BitmapDrawable) getResources().getDrawable(R.drawable.picture_unknown)).getBitmap();
			// This local variable shadows the listView field.
			ListView listView = (ListView) findViewById(android.R.id.list);
			bottomListView = (Gallery) findViewById(R.id.collection);
			bottomListView.setEmptyView(findViewById(R.id.empty_view));
			matchingTextView = (TextView) findViewById(R.id.facebook_list_title);
			listView.setFocusable(true);
			// managedQuery ties the cursor to the activity's lifecycle. It returns contacts whose
			// HAS_PHONE_NUMBER is 1, ordered by lowercased display name, with the lookup key, id
			// and name columns.
			cursor = this.managedQuery(Contacts.CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);
			// Tells the provider how many contacts the list holds.
			getSNHandler().setNoOfContacts(cursor.getCount());
			contactsListAdapter = new ContactItemListAdapter(_context, cursor);

			// facebookFriends starts empty and backs the gallery. allFacebookFriends receives the
			// provider's cached friends, if it has any, for show-all, change mode and suggestions.
			facebookFriends = new ArrayList<SocialNetworkData>();
			allFacebookFriends = new ArrayList<SocialNetworkData>();
			ArrayList<SocialNetworkData> updatedFriends = SocialNetworkProvider.getFriends();
			if (updatedFriends != null)
			{
				allFacebookFriends.addAll(updatedFriends);
			}
			facebookList = new FacebookFriendsArrayAdapter(_context, 0, facebookFriends);

			listView.setAdapter(contactsListAdapter);
			listView.setEmptyView(findViewById(android.R.id.empty));
			listView.setOnItemClickListener(new ContactListListener());
			listView.setFocusable(true);
			listView.setItemsCanFocus(true);
			bottomListView.setAdapter(facebookList);
			bottomListView.setEmptyView(findViewById(R.id.empty_view));

			bottomListView.setOnItemClickListener(new FacebookFirendListListener());

			// Crash files are only checked when the Application implements ApplicationInterface.
			Application application = getApplication();
			if (application instanceof ApplicationInterface)
			{
				crashHandler = (ApplicationInterface) application;
				if (crashHandler.getCrashFiles().length > 0)
				{
					// Reads only the first 1024 characters of each crash file. If they contain the
					// current version name, the report dialog is offered; otherwise the file is
					// deleted. For example, after an update to 3.2, a file whose header mentions
					// 3.1 is deleted.
					char[] buf = new char[1024];
					for (File f : crashHandler.getCrashFiles())
					{
						try
						{
							InputStreamReader r = new InputStreamReader(new FileInputStream(f), crashHandler.getCrashEncoding());
							r.read(buf);

							// Only report crashes of the current version
							String versionName = MivilorUtilities.getApplicationVersionName();
							String line = String.valueOf(buf);
							if (line.contains(versionName))
								showDialog(DIALOG_REPORT_CRASH);
							else
								f.delete();

							r.close();
						}
						catch (IOException e)
						{
							Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_REPORT_CRASH) " + e.getMessage());
							Log.softCrash();
						}
					}
				}
			}
			if (facebookInitState == Settings.STATE_FACEBOOK_NOT_ACTIVE)
			{
			}
			searchText = (EditText) findViewById(R.id.search_txt);
			// Plain text input with keyboard suggestions turned off.
			searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchText.addTextChangedListener(filterTextWatcher);
			searchText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// Any focus change, gained or lost, empties the box; through the text watcher
					// this also resets the gallery filter.
					searchText.setText("");
				}
			});
			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Returning false lets the editor still run its default action after the
					// keyboard is hidden.
					if (actionId == EditorInfo.IME_ACTION_DONE)
						MivilorUtilities.hideKeyboard(MatcherActivity.this);
					return false;
				}

			});
		}
	}

	/**
	 * Intro Dialog Done - a user has chosen to either perform the incomplete login or has completed open Facebook login
	 */
	public void introDialogDone()
	{
		// Reached from the intro activity's DONE result. Offline, DIALOG_NO_NETWORK_WIZARD lets
		// the user retry this same path or exit.
		MivilorUtilities.hideKeyboard(getActivityInstance());

		if (!MivilorUtilities.isNetworkAvailable(this))
		{
			showDialog(DIALOG_NO_NETWORK_WIZARD);
		}
		else
		{
			startAuthorizationOrNextAction();
		}
	}

	/**
	 * Starts the subscription activity if its implementation class is present.
	 */
	private boolean runSubscriptionProcess()
	{
		// The subscription class is looked up by name, so the app also runs without it. When the
		// class is found, initialization waits for the SUBSCRIPTION_REQUEST_CODE result.
		android.util.Log.i(TAG, "#### runSubscriptionProcess");
		boolean started = false;
		try
		{
			Class<?> subscriptionActivityClass = Class.forName(SUBSCRIPTION_CLASS);
			startActivityForResult(new Intent(this, subscriptionActivityClass), SUBSCRIPTION_REQUEST_CODE);
			started = true;
		}
		catch (ClassNotFoundException cnfe)
		{
			android.util.Log.i(TAG, "#### Subscribtion ClassNotFoundException : " + cnfe.getMessage());
		}
		return started;
	}

	/**
	 * Common end of the explanation, intro, no-network and quit-cancel paths. Marking the
	 * explanation as shown first makes later initialization calls go straight to the login check.
	 */
	private void startAuthorizationOrNextAction()
	{
		Settings.setFacebookExplanationShown(_context, true);
		if ((facebookInitState == Settings.STATE_FACEBOOK_NOT_ACTIVE) || !getSNHandler().isSessionValid())
		{
			if (!getSNHandler().authorize(getApplicationContext()))
			{
				showProgress = true;
				startNextAction();
			}
		}
		else
		{
			showProgress = true;
			startNextAction();
		}
	}

	@Override
	protected void onPause()
	{
		Log.log("REPORT", getClass().getName() + ".onPause()");
		super.onPause();

		// Persists the shared progress state so onResume can restore it.
		FacetonesProgressState.get().save(this);
		// While this flag is set, updateNotificationProgressBar posts the status notification, and
		// doPostNotification does so even without forcing.
		Settings.setIsInBackground(MatcherActivity.this, true);

		android.util.Log.i("Facetones", "#### onPause " + progressDialog);
		if (progressDialog != null && progressDialog.isShowing())
		{
			// hide, unlike dismiss, leaves progressDialog pointing at the same dialog; the No
			// button of DIALOG_REFRESH_CANCEL shows it again.
			progressDialog.hide();
		}
		// Persists the tooltip flag so onResume can read it back through Settings.
		Settings.setIsShowTooltip(MatcherActivity.this, isShowTooltip);
		isPaused = true;
	}

	@Override
	protected void onResume()
	{
		Log.log("REPORT", getClass().getName() + ".onResume()");
		super.onResume();

		// onPause hid the spinner, so a running suggestion scan or photo download gets a fresh
		// one.
		if (isLoadingSuggestions)
		{
			showProgressDialog(getString(R.string.init_loading), null);
		}
		if (isFinishDownloadingPhotos)
		{
			showProgressDialog(getString(R.string.preparing_preview), null);
		}

		isShowTooltip = Settings.getIsShowTooltip(getActivityInstance());
		// The tooltip is withheld while the refresh result is queued for this resume and while a
		// custom dialog is kept in dialog.
		if (isShowTooltip && isStartTooltip && showOnResumeDialogId != DIALOG_REFRESH_RESULT)
		{
			if (dialog == null)
			{
				showDialog(DIALOG_TOOL_TIP);
			}
		}

		// Restores what onPause saved, before the checks below read it.
		FacetonesProgressState.get().restore(getActivityInstance());

		// state 3 = loading done
		if (!FacetonesProgressState.get().finished && FacetonesProgressState.get().state != FacetonesProgressState.NOTIFY_TYPE_COMPLETE)
		{
			// Progress UI is rebuilt only while the sync service still runs. With max at -1 a
			// spinner takes the place of the bar; otherwise the bar, the notification and the
			// builder are set to the saved max and count.
			if (FacetonesSyncService.isRunning())
			{
				if (FacetonesProgressState.get().max == -1)
				{
					showProgressDialog(getProgressTxt(), null);
				}
				else
				{
					initiateProgressIndicator(FacetonesProgressState.get().max, FacetonesProgressState.get().state);
					updateNotificationProgressBar(FacetonesProgressState.get().max, FacetonesProgressState.get().count, FacetonesProgressState.get().state);
					if (dialogBuilder != null)
					{
						dialogBuilder.initializeProgressBar(FacetonesProgressState.get().max);
						dialogBuilder.incrementProgress(FacetonesProgressState.get().count);
					}
				}
			}
		}
		else
		{
			// A finished sync clears the persisted refreshing flag, so the refresh menu item works
			// again.
			if (FacetonesProgressState.get().finished)
			{
				setIsRefreshing(false);
			}
		}
		// A dialog deferred while paused is shown once and the id reset. Without one, a custom
		// dialog still kept in dialog is shown again.
		if (showOnResumeDialogId > 0)
		{
			showDialog(showOnResumeDialogId);
			showOnResumeDialogId = -1;
		}
		else if (dialog != null)
		{
			dialog.hide();
			dialog.show();
		}
		// The rest of the resume work (expired login, notification removal, listener registration,
		// pending messages) runs in OnResumeAsyncTask.
		new OnResumeAsyncTask().execute(new String[0]);
	}

	/**
	 * Because getActivityInstance never returns null, this returns true whenever it is called.
	 */
	public boolean isActive()
	{
		return getActivityInstance() != null;
	}

	@Override
	protected void onDestroy()
	{
		Log.log("REPORT", getClass().getName() + ".onDestroy()");

		super.onDestroy();
		FacetonesProgressState.get().save(this);
		// Detaches drawable callbacks from the visible row images in both lists; a drawable's
		// callback keeps a reference to its view.
		unbindDrawables();

		// A callback that arrives later and calls getActivityInstance points the field back at
		// this instance.
		activityInstance = null;

		if (getSNHandler() != null)
		{
			// Unregisters this activity from the provider, so later sync callbacks no longer reach
			// it.
			getSNHandler().setViewHandlerInstance(null, null);
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		// Closes the four database singletons this screen and its tasks use.
		MatchesDbAdapter.getInstance(this).close();
		AssignmentsDbAdapter.getInstance(this).close();
		SuggestionsDbAdapter.getInstance(this).close();
		FacebookStatusDb.getInstance(this).close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 456 = Facebook SSO authorization request
		if (requestCode == FacebookHandler.AUTHORIZE_ACTIVITY_RESULT_CODE)
		{
			processSSOResult(requestCode, resultCode, data);
		}
		else if (requestCode == INTRO_DIALOG_REQUEST_CODE)
		{
			processIntroDialogResult(requestCode, resultCode, data);
		}
		else if (requestCode == SUBSCRIPTION_REQUEST_CODE)
		{
			processSubscriptionResult(requestCode, resultCode, data);
		}
	}

	private void processSubscriptionResult(int requestCode, int resultCode, Intent data)
	{
		// OK continues startup and a cancel finishes. Any other result code leaves the screen
		// without its lists set up.
		if (resultCode == Activity.RESULT_OK)
		{
			initialization();
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			finish();
		}
	}

	private void processIntroDialogResult(int requestCode, int resultCode, Intent data)
	{
		// Other result codes, such as a back press returning RESULT_CANCELED, do nothing.
		if (resultCode == INTRO_DIALOG_RESULT_CODE_DONE)
		{
			introDialogDone();
		}
		else if (resultCode == INTRO_DIALOG_RESULT_CODE_FINISH)
		{
			finish();
		}
	}

	private void processSSOResult(int requestCode, int resultCode, Intent data)
	{
		// From API level 14 the callback work runs off the main thread in ProcessSSOTask, behind a
		// wait spinner; older levels run it inline on the main thread.
		if (Build.VERSION.SDK_INT >= 14)
		{
			ProcessSSOTask task = new ProcessSSOTask();
			task.setData(requestCode, resultCode, data);
			task.execute();
		}
		else
		{
			ssoOnActivityResult(requestCode, resultCode, data);
		}

	}

	private void ssoOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result goes to the handler first; the outcome of the token extension then selects
		// the branch below.
		getSNHandler().authorizeCallback(requestCode, resultCode, data);
		boolean tokenExtendSuccess = ((FacebookHandler) getSNHandler()).extendToken();

		// OK with an extended token counts as a successful login, and CANCELED asks for login
		// again. OK without a token reports ID_MISSING and shows the cancel dialog; another code
		// without a token only shows the cancel dialog. The remaining case, a code that is neither
		// OK nor CANCELED but with an extended token, starts the refresh.
		if ((resultCode == Activity.RESULT_OK) && tokenExtendSuccess)
		{
			boolean hasError = false;
			nextAction = NEXT_ACTION_REFRESH_FRIENDS;
			Bundle extras = data.getExtras();
			Set<String> keys = extras.keySet();
			for (String key : keys)
			{
				// The values may hold the access token, so only the key is logged.
				Log.log("INFO", "MatcherActivity.onActivityResult : " + key);
				if ("error".equals(key))
				{
					hasError = true;
				}
			}
			// onLoginSuccess posts a startNextAction to the handler, so the refresh starts on the
			// main thread after this method: with showProgress set on the success path, and while
			// showProgress is still false on the error path.
			showProgress = false;
			onLoginSuccess();
			if (hasError)
			{
				// A login result that carries an error key asks for login again.
				getSNHandler().authorize(getApplicationContext());
			}
			else
			{
				showProgress = true;
			}
		}
		else
		{
			if (resultCode == Activity.RESULT_CANCELED)
			{
				Log.log("INFO", "MatcherActivity.onActivityResult RESULT_CANCELED");
				getSNHandler().authorize(getApplicationContext());
			}
			else if (resultCode == Activity.RESULT_OK && !tokenExtendSuccess)
			{
				((FacebookHandler) getSNHandler()).useSSO = true;
				// ID_MISSING makes onErrorMessage swap in the login-error text. onDone later
				// treats that text as a changed password, clears it and skips the result dialog.
				onErrorMessage("ID_MISSING");
				onCancelError();
			}
			else if (resultCode != Activity.RESULT_OK && !tokenExtendSuccess)
			{
				Log.log("INFO", "MatcherActivity.onActivityResult user cancelled Facebook SSO request");
				onCancelError();
			}
			else
			{
				showProgress = true;
				startNextAction();
			}

			// Closes any spinner still open, such as the one from ProcessSSOTask.onPreExecute, on
			// every path that did not succeed.
			stopProgress();
		}
	}

	@Override
	public void onLoadingData(ArrayList<SocialNetworkData> dataList)
	{
		// There are three cases. A null list only rebuilds the gallery and redraws the contacts.
		// During a manual sync, the notification and bar follow the shared state, and once it is
		// finished the gallery is rebuilt and the final indicator shown. Otherwise the gallery is
		// rebuilt and the contacts redrawn.
		android.util.Log.i(TAG, "#### handleFacebookLoadingData " + FacetonesProgressState.get().max + " " + FacetonesProgressState.get().count);
		if (getActivityInstance() == null)
		{
			Log.log("REPORT", getClass().getName() + ".onLoadingData()");
		}
		else if (dataList == null)
		{
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					getSNFriendsFromHandler();
					contactsListAdapter.notifyDataSetChanged();
				}
			});
		}
		else if (FacetonesSyncService.isManualSync())
		{
			// The notification is updated on the calling thread; only the dialog and list work
			// moves to the main thread.
			if (!FacetonesProgressState.get().finished && FacetonesSyncService.isManualSync())
			{
				updateNotificationProgressBar(FacetonesProgressState.get().max, FacetonesProgressState.get().count, FacetonesProgressState.get().state);
			}
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.log("INFO", "####run()  " + FacetonesProgressState.get().count);
					if (!FacetonesProgressState.get().finished)
					{
						if (dialogBuilder != null)
						{
							dialogBuilder.initializeProgressBar(FacetonesProgressState.get().max);
							dialogBuilder.incrementProgress(FacetonesProgressState.get().count);
						}
					}
					else
					{
						getSNFriendsFromHandler();
						if (contactsListAdapter != null)
							contactsListAdapter.notifyDataSetChanged();
						initiateProgressIndicator(FacetonesProgressState.get().max, FacetonesProgressState.get().state);
					}
				}
			});
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					getSNFriendsFromHandler();
					if (contactsListAdapter != null)
						contactsListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onMatchingData(final boolean finished, final int max, final int count)
	{
		// The work is posted to handler, so it runs on the main thread in the order the updates
		// arrive.
		if (getActivityInstance() == null)
		{
			Log.log("REPORT", getClass().getName() + ".onMatchingData() getActivityInstance == null");
			Log.softCrash();
		}
		else
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Finished updates do nothing here. The first unfinished update finds no
					// builder yet, so it records the matching phase in the shared state and builds
					// the bar.
					if (!finished)
					{
						getSNFriendsFromHandler();
						if (dialogBuilder == null)
						{
							FacetonesProgressState.get().update(false, max, 0, FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM);
							initiateProgressIndicator(max, FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM);
						}
						// The bar is reset to max on every update and then advanced to count. For
						// example, max 200 and count 50 shows a quarter of the bar.
						dialogBuilder.initializeProgressBar(max);
						contactsListAdapter.notifyDataSetChanged();
						dialogBuilder.incrementProgress(count);
						mProgressStatus = count;
					}
				}
			});
		}
	}

	/**
	 * Only a dialog that is showing is dismissed and forgotten; a hidden dialog stays referenced.
	 */
	private void stopProgress()
	{
		Log.log("DEBUG", "### matcherActivity stopProgress");
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/** Posts the setup notification; notifyType 1 = pictures, 2 = matching, 3 = done. */
	private void doPostNotification(final int notifyType, boolean doSound, boolean forceNotify)
	{

		// Picture and matching notifications carry a fixed "0% " prefix. The done notification has
		// none, and any other type posts nothing.
		int notifyTickerTextId;
		int notifyTextId;
		String addedTxt = "";
		switch (notifyType)
		{
			case FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD:
				notifyTickerTextId = R.string.setup_notification_pictures_ticker;
				notifyTextId = R.string.setup_notification_pictures;
				addedTxt = "0% ";
				break;
			case FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM:
				notifyTickerTextId = R.string.setup_notification_matching_ticker;
				notifyTextId = R.string.setup_notification_matching;
				addedTxt = "0% ";
				break;
			case FacetonesProgressState.NOTIFY_TYPE_COMPLETE:
				notifyTickerTextId = R.string.setup_notification_done_ticker;
				notifyTextId = R.string.setup_notification_done;
				break;
			default:
				return;
		}
		CharSequence tickerText = getString(notifyTickerTextId);
		CharSequence notifyText = addedTxt + getString(notifyTextId);

		notification = new Notification(R.drawable.bg_notifiction_icon_top_trey, tickerText, System.currentTimeMillis());
		notification.setLatestEventInfo(this, tickerText, notifyText, contentIntent);

		// The pending intent reopens this activity when the notification is tapped.
		Intent notificationIntent = new Intent(this, MatcherActivity.class);
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;

		if (doSound)
		{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		// FLAG_AUTO_CANCEL removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Posts only while the app is in the background, unless the caller forces it, as the
		// send-to-background button does.
		if (Settings.getIsInBackground(this) || forceNotify)
		{
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Settings.SYNC_FRIENDS_NOTIFICATION, notification);
		}
	}

	private void doRemoveNotification()
	{
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Settings.SYNC_FRIENDS_NOTIFICATION);
	}

	/**
	 * synchronized keeps two threads from clearing and refilling allFacebookFriends at the same
	 * time. The adapter is rebuilt on the main thread from that same list.
	 */
	private synchronized void getSNFriendsFromHandler()
	{
		if (allFacebookFriends == null)
		{
			allFacebookFriends = new ArrayList<SocialNetworkData>();
		}
		else
			allFacebookFriends.clear();

		ArrayList<SocialNetworkData> friends = FacebookHandler.getFriends();

		if (friends != null)
			allFacebookFriends.addAll(friends);

		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The adapter is built from allFacebookFriends, so a suggestion subset shown in
				// the gallery is replaced by the full list.
				facebookList = new FacebookFriendsArrayAdapter(_context, 0, allFacebookFriends);
				facebookList.notifyDataSetChanged();
				if (bottomListView != null)
					bottomListView.setAdapter(facebookList);
			}
		});
	}

	/**
	 * First-download wording while Facebook is not yet active; refresh wording otherwise.
	 */
	private String getProgressTxt()
	{
		String progressTxt;
		if (facebookInitState == Settings.STATE_FACEBOOK_NOT_ACTIVE)
			progressTxt = getString(R.string.facebook_friend_downloading);
		else
			progressTxt = getString(R.string.facebook_downloading, getString(R.string.progress_refreshing));
		return progressTxt;
	}

	@Override
	public void onLoginSuccess()
	{
		// Sets refresh as the follow-up, whatever nextAction held before.
		nextAction = NEXT_ACTION_REFRESH_FRIENDS;
		// Clears any earlier error, so onDone's password-change check does not match for this run.
		errorMessage = null;
		if (getActivityInstance() == null)
		{
			Log.log("REPORT", getClass().getName() + ".onLoginSuccess() getActivityInstance == null");
			Log.softCrash();
		}
		else
		{
			// Posted rather than called, so it runs on the main thread after the current callback
			// returns.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					startNextAction();
				}
			});

			// On larger devices the wizard activity opens as long as Settings says it has not been
			// shown.
			if (!MivilorUtilities.isSmallDevice(this) && !Settings.getWizardShown(this))
			{
				Intent i = new Intent(_context, FacetonesWizardActivity.class);
				i.putExtra("IsFromHelp", false);
				startActivity(i);
			}

		}
	}

	private void startNextAction()
	{
		android.util.Log.i(TAG, "#### startNextAction " + getActivityInstance() + " " + nextAction);
		if (getActivityInstance() == null)
		{
			Log.log("REPORT", getClass().getName() + ".startNextAction() getActivityInstance == null");
			Log.softCrash();
		}
		else
		{
			// Reads the persisted init state again before choosing the sync mode.
			facebookInitState = Settings.getFacebookInitState(getActivityInstance());
			if (nextAction == NEXT_ACTION_LOADING_PROFILE_PICTURES)
			{
				// nextAction is reset before the work starts, so a second call does not repeat the
				// step.
				nextAction = -1;
				FacetonesSyncService.loadFriendProfilePictures(_context, getSNHandler(), loadingData);
				loadingData = null;
			}
			else if (nextAction == NEXT_ACTION_REFRESH_FRIENDS)
			{
				nextAction = -1;

				if (showProgress)
				{
					showProgressDialog(getString(R.string.process_wait), null);
				}
				// After an app update, or while initialization has not completed, the service runs
				// a full Facebook refresh. An initialized install starts the service in
				// STATE_RESTORE mode instead.
				if (Settings.wasPackageReplaced(this))
				{
					Log.log("DEBUG", "---upgrade application replaced, restarting FacetonesSyncService");
					FacetonesSyncService.start(this, FacetonesSyncService.MODE_SYNC_MANUAL, FacetonesSyncService.STATE_FB_REFRESH);
				}
				else if (facebookInitState != Settings.STATE_FACEBOOK_INITIALIZED)
				{
					FacetonesSyncService.start(this, FacetonesSyncService.MODE_SYNC_MANUAL, FacetonesSyncService.STATE_FB_REFRESH);
				}
				else
				{
					FacetonesSyncService.start(this, FacetonesSyncService.MODE_SYNC_MANUAL, FacetonesSyncService.STATE_RESTORE);
				}
			}
		}
	}

	/**
	 * Replaces any visible progress dialog with a spinner and resets mProgressStatus. Without a
	 * cancel listener, back cannot dismiss the spinner. With one, back runs the listener;
	 * refreshFriends uses this to ask for cancel confirmation.
	 */
	private void showProgressDialog(String message, OnCancelListener cancelListener)
	{
		stopProgress();
		AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
		progressDialog = dialogBuilder.showSpinnerProgress(message).getDialog();
		if (cancelListener != null)
			progressDialog.setOnCancelListener(cancelListener);
		else
			progressDialog.setCancelable(false);
		progressDialog.show();
		mProgressStatus = -1;
	}

	@Override
	public void onErrorMessage(final String errorMsg)
	{
		// Stores the message, then on the main thread stops loading and chooses a reaction.
		// ID_MISSING shows no dialog and replaces errorMessage with the login-error text. The
		// server-response error text shows DIALOG_FATAL_ERROR, which finishes. "invalid_key" shows
		// nothing. Any other text, null included, shows DIALOG_ERROR.
		if (getActivityInstance() == null)
		{
			Log.log("REPORT", getClass().getName() + ".onErrorMessage() getActivityInstance == null " + errorMsg);
			Log.softCrash();
		}
		else
		{
			Log.log("INFO", "MatcherActivity.handleError " + errorMsg);
			errorMessage = errorMsg;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					breakFacebookLoading();
					if (errorMsg != null && errorMsg.equals("ID_MISSING"))
					{
						stopProgress();
						errorMessage = getString(R.string.facebook_login_error);
					}
					else if (errorMsg != null && errorMsg.equals(getString(R.string.fb_response_error_text)))
					{
						showDialog(DIALOG_FATAL_ERROR);
					}
					else if (errorMsg != null && errorMsg.equals("invalid_key"))
					{
					}
					else
						showDialog(DIALOG_ERROR);
				}
			});
		}
	}

	@Override
	public void onBack()
	{
		// Stops loading and then asks whether to quit.
		if (getActivityInstance() == null)
		{
			Log.log("REPORT", getClass().getName() + ".onBack() getActivityInstance == null ");
			Log.softCrash();
		}
		else
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					breakFacebookLoading();
					showDialog(DIALOG_DONE);
				}
			});
		}
	}

	@Override
	public void onCancelError()
	{
		// Shows the retry/close dialog, clears the handler and resets the init state to not
		// active, so the next attempt starts with a fresh login.
		if (getActivityInstance() != null)
		{
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.log("INFO", "MatcherActivity.handleCancelError");
					showDialog(DIALOG_CANCEL);
					getSNHandler().clear();
					Settings.setFacebookInitState(_context, Settings.STATE_FACEBOOK_NOT_ACTIVE);
				}
			});
		}
	}

	@Override
	public void onDone(final int process)
	{
		// For the picture phase of a run that was not cancelled: posts the done notification with
		// sound (shown only in the background), removes it again in the foreground, and records
		// completion in the shared state.
		if (process == NEXT_ACTION_LOADING_PROFILE_PICTURES && !cancelled)
		{
			doRemoveNotification();
			doPostNotification(FacetonesProgressState.NOTIFY_TYPE_COMPLETE, true, false);
			if (!Settings.getIsInBackground(this))
			{
				removeNotification();
			}
			FacetonesProgressState.get().update(false, 0, 0, FacetonesProgressState.NOTIFY_TYPE_COMPLETE);
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				stopProgress();
				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
					dialog = null;

				}
				// Every onDone starts a PostToWallTask, whatever the process.
				if (getSNHandler() != null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							PostToWallTask task = new PostToWallTask();
							task.execute();
						}
					});
				}
				if (!Settings.getInitAnalyticsSent(getActivityInstance()))
				{
					Settings.setInitAnalyticsSent(getActivityInstance(), true);
				}

				// An ID_MISSING login error left in errorMessage counts as a password change. The
				// message is cleared and this run shows no result dialog.
				boolean pwdChanged = errorMessage != null && (errorMessage.equals("ID_MISSING") || errorMessage.equals(getString(R.string.facebook_login_error)));
				if (pwdChanged)
				{
					errorMessage = null;
				}
				if (process == NEXT_ACTION_LOADING_PROFILE_PICTURES && !cancelled && !pwdChanged)
				{
					// While paused, the result dialog is deferred to onResume. The refreshing flag
					// and cancelled are reset in both cases.
					if (isPaused)
					{
						showOnResumeDialogId = DIALOG_REFRESH_RESULT;
					}
					else
					{
						showDialog(DIALOG_REFRESH_RESULT);
					}
					setIsRefreshing(false);
					cancelled = false;
				}
			}
		});
	}

	@Override
	public void onMessage(String message)
	{
		Log.log("INFO", "MatcherActivity.onMessage " + message);
		if (getActivityInstance() == null)
		{
			Log.log("REPORT", getClass().getName() + ".onMessage() getActivityInstance == null ");
			Log.softCrash();
		}
		else
		{
			// DIALOG_MESSAGE reads errorMessage when it is built and clears it when dismissed.
			errorMessage = message;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					showDialog(DIALOG_MESSAGE);
				}
			});
		}
	}

	/**
	 * Marks initialization as complete and reloads the gallery, but only on the change to that
	 * state. Callers are the refresh-cancel confirmation and onConnectionError.
	 */
	private void saveInitializedFacebookState()
	{
		// 3 = Facebook initialization completed
		if (Settings.getFacebookInitState(_context) != Settings.STATE_FACEBOOK_INITIALIZED)
		{
			Settings.setFacebookInitState(_context, Settings.STATE_FACEBOOK_INITIALIZED);
			getSNFriendsFromHandler();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;
		// Back first closes an open friend gallery and clears the highlight; only when the gallery
		// is hidden does it ask to quit. The event is consumed in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			View facebookFriendsView = findViewById(R.id.facebook_list);
			if (facebookFriendsView != null && facebookFriendsView.getVisibility() == View.VISIBLE)
			{
				setFacebookFriendsListVisibility(View.GONE);
				unfocusCurrentContact();
			}
			else
			{
				showDialog(DIALOG_DONE);
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME && FacetonesSyncService.isRunning())
		{
			android.util.Log.i(TAG, "#### KeyEvent.KEYCODE_HOME");
			moveTaskToBack(true);
			Settings.setIsInBackground(getApplicationContext(), true);
			initiateProgressIndicator(FacetonesProgressState.get().max, FacetonesProgressState.get().state);
			sentToBg = true;
			FacetonesAnalytics.traceSendToBgEvent(sentToBg);
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Looks up the optional billing class by name. It returns null when the class is absent, which
	 * hides menu item 0 and makes invokeBilling do nothing.
	 */
	private Class<?> getBillingPlugin(Context context)
	{
		try
		{
			return Class.forName("com.mivilor.client.facetones.billing.BillingImpl");
		}
		catch (Exception e)
		{
			Log.log("INFO", "MatcherActivity getBillingPlugin" + e.getMessage() + e.toString());
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.facebook_matcher, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean showAds = GlobalStatics.getShowAds(getApplicationContext());
		boolean usePurchaseTestGui = Configurator.usePurchaseTestGUI();
		Log.log("DEBUG", "MatcherActivity.onPrepareOptionsMenu() showAds=" + showAds + " usePurchaseTestGui=" + usePurchaseTestGui);
		Class<?> billPlugin = getBillingPlugin(this);
		// Item 0 of the inflated menu is visible only with ads or the purchase test GUI enabled
		// and the billing class present.
		if ((showAds || usePurchaseTestGui) && billPlugin != null)
		{
			menu.getItem(0).setVisible(true);
		}
		else
		{
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	/*
	 * Handles item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int optionType = item.getItemId();
		if (optionType == R.id.refresh)
		{
			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.General, FacetonesAnalytics.Action.Refresh, "");
			// Throws a NullPointerException on purpose when the configurator asks for a forced
			// hard crash.
			if (Configurator.forceHardCrash())
			{
				Log.log("REPORT", getClass().getName() + "Force Hard Crash on Refresh--");
				String temp = null;
				temp.toString();
			}
			// A finished sync first clears a stale refreshing flag. A refresh that is still marked
			// as running is not started again.
			if (FacetonesProgressState.get().finished)
			{
				setIsRefreshing(false);
			}
			if (!Settings.getIsRefreshing(this))
			{
				refreshFriends();
			}
		}
		else if (optionType == R.id.help)
		{
			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.General, FacetonesAnalytics.Action.Help);
			Intent i = new Intent(this, HelpActivity.class);
			startActivity(i);
		}
		else if (optionType == R.id.show_suggestions)
		{
			new PerformScanSuggestionsTask().execute(_context);
			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions, FacetonesAnalytics.Action.MainMenu, "");
		}

		else if (optionType == R.id.goto_pro)
		{
			// A null plugin class leads to an exception inside invokeBilling, which is caught
			// there, so nothing happens.
			Class<?> billPlugin = getBillingPlugin(this);
			invokeBilling(this, billPlugin);
			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.GoPro, FacetonesAnalytics.Action.RemoveAds, "MAIN_MENU");

		}
		else if (optionType == R.id.feedback)
		{

			String buildNumber = MivilorUtilities.getApplicationVersionName();
			String helpTextHyperlinc = getString(R.string.help_hyperlinc);

			createFeedbackEmail(helpTextHyperlinc, buildNumber);
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void createFeedbackEmail(String email, String buildNumber)
	{
		Log.log("REPORT", getClass().getName() + ".createSupportEmail()");
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] aEmailList = { email };
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_mail_subject, buildNumber));
		emailIntent.setType("plain/text");

		// Append all device build fields to the mail body
		StringBuilder sb = new StringBuilder();
		// Every public static field of both classes becomes one "NAME: value" line, for example
		// "SDK_INT: 19".
		@SuppressWarnings("rawtypes")
		Class[] classes =
		{ Build.class, Build.VERSION.class };
		for (@SuppressWarnings("rawtypes") Class c : classes)
		{
			Field[] fields = c.getFields();
			for (Field f : fields)
			{
				try
				{
					sb.append(f.getName() + ": " + f.get(null).toString() + "\n");
				}
				catch (IllegalArgumentException e)
				{
					Log.log("REPORT", getClass().getName() + ".createFeedbackEmail() " + e.getMessage());
					Log.softCrash();
				}
				catch (IllegalAccessException e)
				{
					Log.log("REPORT", getClass().getName() + ".createFeedbackEmail() " + e.getMessage());
					Log.softCrash();
				}
			}
		}
		// Appends the app's unique id under the PPP label.
		sb.append("PPP: " + FacetonesUID.getFacetonesUID(this) + "\n");

		// The build number and the collected lines fill the body format string.
		final String body = getString(R.string.help_mail_body, buildNumber, sb.toString());

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

		startActivity(emailIntent);
	}

	/**
	 * Creates the plugin by reflection and calls its runBilling(Context, String[]) with this
	 * package name and this activity's class name. Any failure, including a missing method, is
	 * ignored.
	 */
	private void invokeBilling(Context context, Class<?> adsImpl)
	{
		try
		{
			Object newInstance = adsImpl.newInstance();
			String[] params =
			{ context.getPackageName(), "com.obsaria.client.facetones.MatcherActivity" };
			Class<?>[] types =
			{ Context.class, String[].class };
			adsImpl.getMethod("runBilling", types).invoke(newInstance, context, params);
		}
		catch (Exception e)
		{
			// ignore if not found, nothing can be done.
		}
	}

	/**
	 * Runs on PerformScanSuggestionsTask's worker thread. Each stored suggestion row (contactid,
	 * facebookid) is joined with the contact list and the friend list. Both lists are sorted by id
	 * so each lookup is a binary search, and pairs found on both sides go to Matcher. The result
	 * is stored in SuggestionsHelper for SuggestionActivity.
	 */
	private void showSuggestions()
	{

		Matcher matcher = new Matcher();
		SuggestionsHelper.getInstance().loadContactList(_context);
		contactList = SuggestionsHelper.getInstance().getContactList();
		SuggestionsDbAdapter mDbHelper = SuggestionsDbAdapter.getInstance(_context);

		Cursor cursor = mDbHelper.fetchAllSuggestions();

		startManagingCursor(cursor);
		// With no suggestion rows the loop is skipped, and the Matcher's suggestions are stored
		// with nothing added.
		if (cursor.moveToFirst())
		{
			Collections.sort(contactList, new contactByID());
			// Friends are looked up in three steps: the in-memory list, FacebookHandler's list,
			// then FacebookHandler's list after it reloads persistent data. Each fallback logs a
			// soft crash report.
			if (allFacebookFriends == null || allFacebookFriends.size() == 0)
			{
				allFacebookFriends = FacebookHandler.getFriends();
				Log.log("INFO", "showSuggestions  --- allFacebookFriends == null ");
				Log.softCrash();
			}
			if (allFacebookFriends == null || allFacebookFriends.size() == 0)
			{
				FacebookHandler.getPersistentData();
				allFacebookFriends = FacebookHandler.getFriends();
				Log.log("INFO", "showSuggestions  --- allFacebookFriends == null + FacebookHandler.getFriends()");
				Log.softCrash();
			}

			if (allFacebookFriends == null || allFacebookFriends.size() == 0)
			{
				Log.log("INFO", "showSuggestions  --- allFacebookFriends == null getPersistentData() + FacebookHandler.getFriends()");
				Log.softCrash();
				// This runs in PerformScanSuggestionsTask's background thread; with no friends no
				// suggestion row is added below.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showDialog(DIALOG_SHOW_SUGGESTIONS_ERROR);
					}
				});
				allFacebookFriends = new ArrayList<SocialNetworkData>();
			}
			// The sort must use the same comparator as binarySearch below; with any other order,
			// lookups miss.
			Collections.sort(allFacebookFriends, new friendByID());
			for (int i = 0; i < cursor.getCount(); i++)
			{

				String cId;
				String fbId;

				Contact contact = null;
				SocialNetworkData friend = null;
				cId = cursor.getString(cursor.getColumnIndex("contactid"));
				// The probe Contact carries only the id. For example, row contactid "17" finds the
				// contact whose id compares equal, and j < 0 means there is none.
				int j = Collections.binarySearch(contactList, new Contact("", "", "", cId, false, ""), new contactByID());
				if (j >= 0)
				{
					contact = contactList.get(j);
				}

				fbId = cursor.getString(cursor.getColumnIndex("facebookid"));
				int m = Collections.binarySearch(allFacebookFriends, new SocialNetworkData(fbId, "", "", ""), new friendByID());
				if (m >= 0)
				{
					friend = allFacebookFriends.get(m);
				}

				if (contact != null && friend != null)
				{
					matcher.addToSuggestions(contact, friend);
				}

				// The loop count is getCount, and the cursor advances once per row, so each row is
				// read once.
				if (cursor.isAfterLast() == false)
				{
					cursor.moveToNext();
				}
			}
		}

		if (cursor != null)
		{
			cursor.close();
		}
		mDbHelper.close();

		SuggestionsHelper.getInstance().setSuggestions(matcher.getSuggestions());
	}

	private void refreshFriends()
	{
		// Offline, the retry button of DIALOG_NETWORK_ERROR comes back here through
		// NETWORK_ACTION_REFRESH.
		if (!MivilorUtilities.isNetworkAvailable(this))
		{
			showDialog(DIALOG_NETWORK_ERROR);
		}
		else
		{
			// The match counter and the cancel flag are reset for this run before any result can
			// arrive.
			auto_match_count = 0;
			cancelled = false;
			Log.log("DEBUG", "#### refreshFriends");
			lastNetworkAction = NETWORK_ACTION_REFRESH;

			// Registers this activity as listener before the sync starts, so the callbacks of this
			// run reach the screen.
			getSNHandler().setViewHandlerInstance(this, networkListener);
			if (getSNHandler() == null)
			{
				showDialog(DIALOG_REFRESH_CANCEL);
			}
			else if (getSNHandler().isSessionValid())
			{
				Log.log("DEBUG", "#### in refreshFriends snHandler.isSessionValid() == true ");
				// Back on the spinner asks for cancel confirmation instead of just closing it.
				OnCancelListener cancelListener = new OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showDialog(DIALOG_REFRESH_CANCEL);
					}
				};
				showProgressDialog(getProgressTxt(), cancelListener);
				// The persisted flag keeps the menu from starting a second refresh until a finish,
				// a cancel or an error clears it.
				setIsRefreshing(true);
				FacetonesSyncService.start(this, FacetonesSyncService.MODE_SYNC_MANUAL, FacetonesSyncService.STATE_FB_REFRESH);
			}
			else
			{
				android.util.Log.i("Facetones", "#### in refreshFriends snHandler.isSessionValid() == false ");
				// Without a valid session the refresh is queued; onLoginSuccess starts it after
				// login.
				nextAction = NEXT_ACTION_REFRESH_FRIENDS;
				getSNHandler().authorize(getApplicationContext());
			}
		}
	}

	/** Create the dialogs */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Android calls this only the first time an id is shown; later showDialog calls reuse the
		// dialog and run onPrepareDialog first. Field values read here, such as errorMessage, are
		// the ones current at that first creation.
		Dialog createdDialog;
		switch (id)
		{
		case DIALOG_HINT:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_HINT)");

			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener listener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					MivilorUtilities.hideKeyboard(getActivityInstance());
					Log.log("REPORT", getClass().getName() + " listener.onClick() DIALOG_HINT");
					Settings.setFacebookHintConfirmation(_context, dialogBuilder.wasBottomCheckboxChecked());
					dialogBuilder.getDialog().dismiss();
				}
			};
			dialog = dialogBuilder.showPostRefreshDlg(getString(R.string.facebook_hint), getString(R.string.do_not_show_again), listener).getDialog();
			createdDialog = dialog;
		}
			break;

		case DIALOG_MATCHING:
		{

			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_MATCHING)");

			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);

			OnClickListener changeListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " changeListener.onClick() DIALOG_MATCHING");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					// The match button opens the friend gallery in matching mode and rebuilds the
					// adapter when its count no longer equals facebookFriends, for example after
					// filtering.
					currentAction = ACTION_MATCHING;
					setFacebookFriendsListVisibility(View.VISIBLE);
					searchText.setVisibility(View.VISIBLE);
					if (facebookFriends.size() != facebookList.getCount())
					{
						facebookList = new FacebookFriendsArrayAdapter(getActivityInstance(), 0, facebookFriends);
						bottomListView.setAdapter(facebookList);
					}
					if (dialogBuilder.getDialog() != null)
					{
						dialogBuilder.getDialog().dismiss();
					}
				}
			};

			OnClickListener removeListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " removeListener.onClick() DIALOG_MATCHING");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					// Remove and preview in this dialog only clear the highlight and close it.
					unfocusCurrentContact();
					dialogBuilder.getDialog().dismiss();
				}
			};

			OnClickListener previewListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " previewListener.onClick() DIALOG_MATCHING");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					unfocusCurrentContact();
					dialogBuilder.getDialog().dismiss();
				}
			};

			createdDialog = dialogBuilder.showChangeMatchDlg(getString(R.string.facebook_actions), false, R.string.facebook_match_btn, R.string.unmatch, R.string.preview_button,
					changeListener, removeListener, previewListener).getDialog();
		}
			break;

		case DIALOG_PREVIEW:
		{
			final DialogPreview dialogPreview = new DialogPreview(this, false);
			AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_PREVIEW)");
			// Preview needs a non-empty contact list, a highlighted row and a readable item. Each
			// failure sets the preview-problem text, shows DIALOG_ERROR and returns null, so no
			// preview dialog is created.
			if (contactsListAdapter == null || contactsListAdapter.isEmpty())
			{
				Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_PREVIEW) +  contactsListAdapter == null");
				errorMessage = getString(R.string.preview_problem);
				showDialog(DIALOG_ERROR);
				createdDialog = null;
			}
			else if (focusedContactIndex < 0)
			{
				Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_PREVIEW) +  cfocusedContactIndex<0");
				errorMessage = getString(R.string.preview_problem);
				showDialog(DIALOG_ERROR);
				createdDialog = null;
			}
			else
			{
				if (contactsListAdapter.getItem(focusedContactIndex) == null)
				{
					Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_PREVIEW) +  contactsListAdapter.getItem(focusedContactIndex) ==null ");
					errorMessage = getString(R.string.preview_problem);
					showDialog(DIALOG_ERROR);
					createdDialog = null;
				}
				else
				{
					// This local variable shadows the field, and the listeners below capture it.
					final SocialNetworkData currentContact = (SocialNetworkData) contactsListAdapter.getItem(focusedContactIndex);

					OnClickListener changeListener = new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							Log.log("REPORT", getClass().getName() + " changeListener.onClick() DIALOG_PREVIEW");
							MivilorUtilities.hideKeyboard(getActivityInstance());
							searchText.setVisibility(View.VISIBLE);
							currentAction = ACTION_CHANGING;
							setFacebookFriendsListVisibility(View.VISIBLE);
							dialogPreview.getDialog().dismiss();
							// Change mode offers the full friend list instead of the suggestions.
							facebookList = new FacebookFriendsArrayAdapter(getActivityInstance(), 0, allFacebookFriends);
							bottomListView.setAdapter(facebookList);
						}
					};

					OnClickListener removeListener = new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							Log.log("REPORT", getClass().getName() + " removeListener.onClick() DIALOG_CHANGING");
							MivilorUtilities.hideKeyboard(getActivityInstance());
							removeContactMatching();
							unfocusCurrentContact();
							dialogPreview.getDialog().dismiss();
						}
					};

					OnClickListener previewListener = new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							Log.log("REPORT", getClass().getName() + " previewListener.onClick() DIALOG_CHANGING");
							MivilorUtilities.hideKeyboard(getActivityInstance());
							// A forced soft crash shows a toast and logs a soft crash report; the
							// preview then continues.
							if (Configurator.forceSoftCrash())
							{
								Log.log("REPORT", getClass().getName() + "Force Soft Crash Preview--");
								CharSequence text = "Forced Soft Crash Generated";
								int duration = Toast.LENGTH_LONG;
								Toast toast = Toast.makeText(_context, text, duration);
								toast.show();
								Log.softCrash();
							}
							// While a match is still being stored, the preparing message is shown
							// instead of the preview.
							if (isFinishDownloadingPhotos)
							{
								showDialog(DIALOG_DOWNLOAD_FRIEND);
							}
							else
							{
								if (currentContact == null)
								{
									Log.log("REPORT", getClass().getName() + " previewListener.onClick() currentContact == null ");
									Log.softCrash();
									return;
								}

								// The contact is found by its lookup key, db_id. The animation
								// activity receives the numeric id as a string, the name and, when
								// one exists, a phone number.
								int contactId = FacebookContactHandler.getContactIdByLookupKey(getContentResolver(), currentContact.db_id);

								String phoneNo = FacebookContactHandler.getPhoneNumberByLookupKey(getContentResolver(), currentContact.db_id);

								Intent out = new Intent(MatcherActivity.this, AnimationActivity.class);
								// NEW_TASK with EXCLUDE_FROM_RECENTS starts the animation as a
								// task that stays out of the recent-apps list.
								out.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								out.putExtra("ContactId", String.valueOf(contactId));
								out.putExtra("ContactName", currentContact.getDisplayName());
								if (phoneNo != null && phoneNo.length() > 0)
								{
									out.putExtra("PhoneNo", phoneNo);
								}
								startActivity(out);
							}
							unfocusCurrentContact();
							dialogPreview.getDialog().dismiss();
						}
					};

					Bitmap snImageBitmap;
					if (currentContact == null || currentContact.getSocialNetworkId() == null)
					{
						snImageBitmap = defaultImg;
					}
					else
					{
						// A matched friend's picture is loaded at 180 by 180.
						int px = 180;
						snImageBitmap = FacebookFriendsArrayAdapter.getFacebookBitmap(currentContact, px, px);
					}
					if (currentContact == null)
					{
						createdDialog = dialogPreview.showPreviewDlg("Unknown", snImageBitmap, changeListener, removeListener, previewListener).getDialog();
					}
					else
					{
						createdDialog = dialogPreview.showPreviewDlg(currentContact.display_name, snImageBitmap, changeListener, removeListener, previewListener).getDialog();
					}

				}
			}

		}
			break;

		case DIALOG_DOWNLOAD_FRIEND:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_DOWNLOAD_FRIEND)");
			final AlertDialogBuilderNew dialogBuilder = new AlertDialogBuilderNew(this, false);
			OnClickListener btnListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " btnListener.onClick() DIALOG_DOWNLOAD_FRIEND");
					unfocusCurrentContact();
					dialogBuilder.getDialog().dismiss();
				}
			};
			createdDialog = dialogBuilder.showErrorDlg(getString(R.string.preparing_preview), btnListener).getDialog();
		}
			break;

		case DIALOG_ERROR:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_ERROR)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);

			OnClickListener btnListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " btnListener.onClick() DIALOG_ERROR");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					// When a refresh is still pending, dismissing the error starts it with the
					// spinner.
					if (nextAction == NEXT_ACTION_REFRESH_FRIENDS)
					{
						showProgress = true;
						startNextAction();
					}
				}
			};

			createdDialog = dialogBuilder.showErrorDlg(errorMessage, btnListener).getDialog();
		}
			break;

		case DIALOG_DEATH_ERROR:
		{
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);

			OnClickListener btnListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Ends the whole process, not only this activity.
					System.exit(-1);
				}
			};

			createdDialog = dialogBuilder.showErrorDlg(getString(R.string.multi_facetones_error), btnListener).getDialog();
		}
			break;

		case DIALOG_MESSAGE:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_MESSAGE)");
			final AlertDialogBuilderNew dialogBuilder = new AlertDialogBuilderNew(this, false);
			OnClickListener positiveListener = new OnClickListener()
			{
				@Override
				public void onClick(View dialog)
				{
					Log.log("REPORT", getClass().getName() + " positiveListener.onClick() DIALOG_MESSAGE");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					// Clears the message so onDone's password-change check no longer sees it.
					errorMessage = null;
				}
			};
			createdDialog = dialogBuilder.showErrorDlg(errorMessage, positiveListener).getDialog();

		}
			break;
		case DIALOG_REFRESH_CANCEL:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_REFRESH_CANCEL)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener listenerPositive = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Yes stops the suggestion scan and the sync, clears the refreshing flag and
					// keeps the data loaded so far as initialized. It also marks the run
					// cancelled, so onDone skips the result dialog, and shows a wait spinner that
					// back can close.
					Log.log("REPORT", getClass().getName() + " listenerPositive.onClick() DIALOG_REFRESH_CANCEL");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					SuggestionsHelper.getInstance().stopScan();
					dialogBuilder.getDialog().dismiss();
					getSNHandler().stopSync();
					setIsRefreshing(false);
					saveInitializedFacebookState();
					cancelled = true;
					OnCancelListener cancelListener = new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Log.log("REPORT", getClass().getName() + " cancelListener.onClick() DIALOG_REFRESH_CANCEL progress dialog");
							stopProgress();
							dialogBuilder.getDialog().dismiss();
						}
					};
					showProgressDialog(getString(R.string.process_wait), cancelListener);
				}
			};
			OnClickListener listenerNegative = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerNegative.onClick() DIALOG_REFRESH_CANCEL");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					// No shows the progress dialog again; back cancelled it, but progressDialog
					// still refers to it.
					if (progressDialog != null)
					{
						progressDialog.show();
					}
				}
			};
			createdDialog = dialogBuilder.showYesNoDlgWithBtn(getString(R.string.facebook_back_msg), "", R.drawable.button_yes_selector,
					R.drawable.button_no_selector, listenerPositive, listenerNegative).getDialog();
			// Not cancelable, so back cannot skip the choice.
			createdDialog.setCancelable(false);
		}
			break;
		case DIALOG_NETWORK_ERROR:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_NETWORK_ERROR)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener listenerPositive = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerPositive.onClick() DIALOG_NETWORK_ERROR");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					// Retry repeats the last network step: a refresh, or the picture load for the
					// friend matched last.
					if (lastNetworkAction == NETWORK_ACTION_REFRESH)
					{
						refreshFriends();
					}
					else if (lastNetworkAction == NETWORK_ACTION_PROFILE_PIC && lastActionData != null)
					{
						loadFriendProfilePictures(lastActionData);
					}
				}
			};
			OnClickListener listenerNegative = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerNegative.onClick() DIALOG_NETWORK_ERROR");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					if (nextAction == NEXT_ACTION_REFRESH_FRIENDS)
					{
						showProgress = true;
						startNextAction();
					}
				}
			};
			createdDialog = dialogBuilder.showYesNoDlgWithTxt(getString(R.string.network_unavailable), "", R.string.retry, R.string.cancel, listenerPositive, listenerNegative)
					.getDialog();
		}
			break;
		case DIALOG_NO_NETWORK:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_NO_NETWORK)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener listenerPositive = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerPositive.onClick() DIALOG_NO_NETWORK");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					finish();
				}
			};
			createdDialog = dialogBuilder.showInfoDlg(getString(R.string.network_unavailable1), R.string.exit, listenerPositive).getDialog();

		}
			break;
		case DIALOG_SHOW_SUGGESTIONS_ERROR:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_SHOW_SUGGESTIONS_ERROR)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener listenerPositive = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerPositive.onClick() DIALOG_SHOW_SUGGESTIONS_ERROR");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					// Acknowledging the error finishes the activity.
					finish();
				}
			};
			createdDialog = dialogBuilder.showInfoDlg(getString(R.string.suggestions_error_message), R.string.ok, listenerPositive).getDialog();

		}
			break;
		case DIALOG_NO_NETWORK_WIZARD:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_NO_NETWORK_WIZARD)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener listenerPositive = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerPositive.onClick() DIALOG_NO_NETWORK_WIZARD");
					// Retry does nothing, and the dialog stays open, until a network is available.
					if (MivilorUtilities.isNetworkAvailable(getActivityInstance()))
					{
						MivilorUtilities.hideKeyboard(getActivityInstance());
						dialogBuilder.getDialog().dismiss();
						startAuthorizationOrNextAction();
					}
				}
			};
			OnClickListener listenerNegative = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerNegative.onClick() DIALOG_NO_NETWORK_WIZARD");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					finish();
				}
			};
			createdDialog = dialogBuilder.showYesNoDlgWithTxt(getString(R.string.network_unavailable1), "", R.string.retry, R.string.exit, listenerPositive, listenerNegative)
					.getDialog();

		}
			break;
		case DIALOG_NO_NETWORK_MANUAL_MATCH:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_NO_NETWORK_WIZARD)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener listenerPositive = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerPositive.onClick() DIALOG_NO_NETWORK_WIZARD");
					if (MivilorUtilities.isNetworkAvailable(getActivityInstance()))
					{
						MivilorUtilities.hideKeyboard(getActivityInstance());
						dialogBuilder.getDialog().dismiss();
						// Once online, retry stores the match for the friend tapped while offline
						// and then resets itemClicked.
						new PerformMatchTask(itemClicked).execute();
						itemClicked = -1;
					}
				}
			};
			OnClickListener listenerNegative = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerNegative.onClick() DIALOG_NO_NETWORK_WIZARD");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
				}
			};
			createdDialog = dialogBuilder.showYesNoDlgWithTxt(getString(R.string.network_error_manual_match), "", R.string.retry, R.string.cancel, listenerPositive, listenerNegative)
					.getDialog();

		}
			break;

		case DIALOG_GENERAL_FATAL_ERROR:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_GENERAL_FATAL_ERROR)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener listenerPositive = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerPositive.onClick() DIALOG_GENERAL_FATAL_ERROR");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					finish();
				}
			};
			createdDialog = dialogBuilder.showInfoDlg(getString(R.string.general_fatal_error), R.string.ok, listenerPositive).getDialog();

		}
			break;

		case DIALOG_FATAL_ERROR:
		{
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener listenerPositive = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					finish();
				}
			};
			// Shows errorMessage and finishes the activity on OK.
			createdDialog = dialogBuilder.showInfoDlg(errorMessage, R.string.ok, listenerPositive).getDialog();
		}
			break;
		case DIALOG_REPORT_CRASH:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_REPORT_CRASH)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener positiveListener = new OnClickListener()
			{
				@Override
				public void onClick(View dialog)
				{
					Log.log("REPORT", getClass().getName() + " positiveListener.onClick() DIALOG_REPORT_CRASH");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					// Sends every crash file in full plus the device phone number through a
					// chooser. Each file is deleted after reading, even when the read failed.
					Intent out = new Intent(Intent.ACTION_SEND);
					dialogBuilder.getDialog().dismiss();
					out.putExtra(Intent.EXTRA_EMAIL, new String[]
					{ "feedback@mail.example" });
					out.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.crash_report_subject) + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " "
							+ getString(R.string.build_number));
					StringBuilder sb = new StringBuilder();
					char[] buf = new char[1024];
					for (File f : crashHandler.getCrashFiles())
					{
						try
						{
							InputStreamReader r = new InputStreamReader(new FileInputStream(f), crashHandler.getCrashEncoding());
							int n = -1;
							// Reads in chunks of 1024 characters until end of file, appending only
							// the n characters read each time.
							while ((n = r.read(buf)) != -1)
							{
								sb.append(buf, 0, n);
							}
							r.close();
						}
						catch (IOException e)
						{
							Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_REPORT_CRASH) " + e.getMessage());
							Log.softCrash();
						}
						f.delete();
					}
					sb.append(crashHandler.getDevicePhoneNumber());
					out.putExtra(Intent.EXTRA_TEXT, sb.toString());
					out.setType("plain/text");
					MatcherActivity.this.startActivity(Intent.createChooser(out, "Choose"));
				}
			};
			OnClickListener negativeListener = new OnClickListener()
			{
				@Override
				public void onClick(View dialog)
				{
					Log.log("REPORT", getClass().getName() + " negativeListener.onClick() DIALOG_REPORT_CRASH");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					// Declining deletes every crash file unsent.
					for (File f : crashHandler.getCrashFiles())
						f.delete();
				}
			};
			createdDialog = dialogBuilder.showYesNoDlgWithTxt(getString(R.string.crash_report_dialog_message), getString(R.string.crash_report_dialog_title), R.string.ok,
					R.string.cancel, positiveListener, negativeListener).getDialog();
		}
			break;
		case DIALOG_HELP:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_HELP)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			createdDialog = dialogBuilder.showHelpDlg().getDialog();
		}
			break;
		case DIALOG_EXPLANATION:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_EXPLANATION)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener dismissListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " dismissListener.onClick() DIALOG_EXPLANATION");

					MivilorUtilities.hideKeyboard(getActivityInstance());
					// The dialog is not cancelable, so login continues only through this button.
					dismissDialog(DIALOG_EXPLANATION);
					startAuthorizationOrNextAction();
				}
			};
			createdDialog = dialogBuilder.showInfoDlg(getText(R.string.intro_message).toString(), R.string.next, dismissListener).getDialog();
			createdDialog.setCancelable(false);
		}
			break;
		case DIALOG_BACKGROUND_INDICATE:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_BACKGROUND_INDICATE)");
			OnClickListener dismissListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " dismissListener.onClick() DIALOG_BACKGROUND_INDICATE");

					dismissDialog(DIALOG_BACKGROUND_INDICATE);
					moveTaskToBack(true);
					sentToBg = true;
					FacetonesAnalytics.traceSendToBgEvent(sentToBg);
				}
			};

			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			createdDialog = dialogBuilder.showInfoDlg(getText(R.string.background_indicate).toString(), R.string.ok, dismissListener).getDialog();
		}
			break;
		case DIALOG_UPGRADE:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_UPGRADE)");
			OnClickListener negativeListener = new OnClickListener()
			{
				@Override
				public void onClick(View dialog)
				{
					Log.log("REPORT", getClass().getName() + " negativeListener.onClick() DIALOG_UPGRADE");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					finish();
				}
			};
			OnClickListener positiveListener = new OnClickListener()
			{
				@Override
				public void onClick(View dialog)
				{
					Log.log("REPORT", getClass().getName() + " positiveListener.onClick() DIALOG_UPGRADE");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					// Yes opens the market page and finishes; No finishes.
					startMarketActivity();
				}
			};
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			createdDialog = dialogBuilder.showYesNoDlgWithTxt(getString(R.string.upgrade_message), getString(R.string.app_name), R.string.pos_button, R.string.neg_button,
					positiveListener, negativeListener).getDialog();
		}
			break;
		case DIALOG_NO_MARKET:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_NO_MARKET)");
			// Uses the platform AlertDialog; its close button finishes the activity.
			createdDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.no_market_message, getString(R.string.app_name))).setCancelable(false)
					.setPositiveButton(R.string.close_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Log.log("REPORT", getClass().getName() + " positiveListener.onClick() DIALOG_NO_MARKET");
							MivilorUtilities.hideKeyboard(getActivityInstance());
							finish();
						}
					}).create();
		}
			break;
		case DIALOG_CANCEL:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_CANCEL)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener posListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dialogBuilder.getDialog().dismiss();
					// Retry queues a refresh and asks for login again on the main thread.
					nextAction = NEXT_ACTION_REFRESH_FRIENDS;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							getSNHandler().authorize(getApplicationContext());
						}
					});
				}
			};
			OnClickListener negListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " btnListener.onClick() DIALOG_CANCEL");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					finish();
				}
			};
			String message;
			// The message depends on whether the Facebook app package is installed.
			if (MivilorUtilities.isAppInstalled(_context, "com.facebook.katana"))
				message = getString(R.string.close_message_login);
			else
				message = getString(R.string.close_message_install);
			createdDialog = dialogBuilder.showYesNoDlgWithTxt(message, "", R.string.retry, R.string.close_button, posListener, negListener).getDialog();
		}
			break;
		case DIALOG_NO_SUGGESTIONS_MESSAGE:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_NO_SUGGESTIONS_MESSAGE)");
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			OnClickListener dismissListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " dismissListener.onClick() DIALOG_NO_SUGGESTIONS_MESSAGE");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					dismissDialog(DIALOG_NO_SUGGESTIONS_MESSAGE);
					// Also closes the loading spinner left by PerformScanSuggestionsTask.
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
						progressDialog = null;
					}

				}
			};
			createdDialog = dialogBuilder.showInfoDlg(getText(R.string.no_suggestions_message).toString(), R.string.ok, dismissListener).getDialog();
			createdDialog.setCancelable(false);
		}
			break;
		case DIALOG_STORAGE_STATE_ERR:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_STORAGE_STATE_ERR)");
			OnClickListener positiveListener = new OnClickListener()
			{
				@Override
				public void onClick(View dialog)
				{
					Log.log("REPORT", getClass().getName() + " positiveListener.onClick() DIALOG_STORAGE_STATE_ERR");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					finish();
				}
			};
			AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			// The text comes from storage_error_message, which checkStorageState sets before
			// calling showDialog.
			createdDialog = dialogBuilder.showErrorDlg(getString(storage_error_message), positiveListener).getDialog();
		}
			break;
		case DIALOG_DONE:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_DONE)");
			// Creating the quit dialog also drops any deferred dialog and any pending error
			// message.
			showOnResumeDialogId = -1;
			errorMessage = null;

			final AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(this, false);
			OnClickListener negativeListener = new OnClickListener()
			{
				@Override
				public void onClick(View dialog)
				{
					Log.log("REPORT", getClass().getName() + " negativeListener.onClick() DIALOG_DONE");
					dlgBuilder.getDialog().dismiss();
					MivilorUtilities.hideKeyboard(getActivityInstance());
					// No on the quit dialog continues the login when Facebook is still not active.
					if (facebookInitState == Settings.STATE_FACEBOOK_NOT_ACTIVE)
					{
						startAuthorizationOrNextAction();
					}
				}
			};
			OnClickListener positiveListener = new OnClickListener()
			{
				@Override
				public void onClick(View dialog)
				{
					Log.log("REPORT", getClass().getName() + " positiveListener.onClick() DIALOG_DONE");
					finish();
					MivilorUtilities.hideKeyboard(getActivityInstance());
				}
			};
			createdDialog = dlgBuilder.showYesNoDlgWithBtn(getString(R.string.quit_confirmation), "", R.drawable.button_yes_selector, R.drawable.button_no_selector,
					positiveListener, negativeListener).getDialog();
		}
			break;
		case DIALOG_REFRESH_RESULT:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_REFRESH_RESULT)");

			// Creating this dialog arms the tooltip for the next onResume.
			isStartTooltip = true;
			FacetonesAnalytics.traceBringToFgEvent(isStartTooltip);
			// Kept in dialog with this activity as dismiss listener, so onDismiss clears the field
			// and the deferred id.
			dialog = new Dialog(this, R.style.ThemeCustomDialog);
			dialog.setOnDismissListener(this);
			dialog.setCanceledOnTouchOutside(false);
			View v;
			try
			{
				v = getLayoutInflater().inflate(R.layout.dialog_refresh_results, null, false);
			}
			catch (Exception e)
			{
				Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_REFRESH_RESULT) " + e.getMessage());
				Log.softCrash();
				// If the layout cannot be inflated, no dialog is created for this id.
				return null;
			}
			dialog.setContentView(v);
			dialog.setOwnerActivity(this);

			dialog.setOnCancelListener(new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Log.log("REPORT", getClass().getName() + " cancelListener.onClick() DIALOG_REFRESH_RESULT");
					// Cancelling clears the helper's contact data.
					SuggestionsHelper.getInstance().cleanContacts();
					MivilorUtilities.hideKeyboard(getActivityInstance());
				}
			});
			createdDialog = dialog;
		}
			break;

		case DIALOG_SEND_TO_BG:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_SEND_TO_BG)");
			final AlertDialogBuilderNew dialogBuilder = new AlertDialogBuilderNew(this, false);
			OnClickListener listenerPositive = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerPositive.onClick() DIALOG_SEND_TO_BG");
					Settings.setIsInBackground(getApplicationContext(), true);
					moveTaskToBack(true);
					sentToBg = true;
					FacetonesAnalytics.traceSendToBgEvent(sentToBg);
					updateNotificationProgressBar(FacetonesProgressState.get().max, FacetonesProgressState.get().count, FacetonesProgressState.get().state);
					dialogBuilder.getDialog().dismiss();
				}
			};

			createdDialog = dialogBuilder.showInfoDlg(getString(R.string.send_to_bg_dialog), R.drawable.button_ok, listenerPositive).getDialog();
		}
			break;
		case DIALOG_TOOL_TIP:
		{
			Log.log("REPORT", getClass().getName() + ".onCreateDialog(DIALOG_TOOL_TIP)");
			// Showing the tooltip turns both flags off and persists that, so it is not shown
			// again.
			isShowTooltip = false;
			isStartTooltip = false;
			Settings.setIsShowTooltip(MatcherActivity.this, isShowTooltip);
			final AlertDialogBuilderNew dialogBuilder = new AlertDialogBuilderNew(this, false);
			OnClickListener listenerPositive = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " listenerPositive.onClick() DIALOG_TOOL_TIP");
					dialogBuilder.getDialog().dismiss();
				}
			};

			createdDialog = dialogBuilder.showToolTipDlg(getString(R.string.tool_tip_text), getString(R.string.tool_tip_note), listenerPositive).getDialog();
		}
			break;
		default:
		{
			createdDialog = null;
		}
		}
		return createdDialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		// Runs before every show of a managed dialog, so content that changes per show is set
		// here: the preview contact, the refresh wording and buttons, and the download message.
		switch (id)
		{
		case DIALOG_PREVIEW:
		{

			Log.log("REPORT", getClass().getName() + ".onPrepareDialog(DIALOG_PREVIEW)");

			// The listeners set here replace those from onCreateDialog, which captured the contact
			// of the first show; these read the currentContact field at click time.
			Button prevB = (Button) dialog.findViewById(R.id.preview_button);
			Button un_matchB = (Button) dialog.findViewById(R.id.un_match_button);
			Button inviteB = (Button) dialog.findViewById(R.id.invite_button);
			// The invite button enters change mode with the full friend list.
			OnClickListener invite = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " changeListener.onClick() DIALOG_CHANGING");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					searchText.setVisibility(View.VISIBLE);
					currentAction = ACTION_CHANGING;
					setFacebookFriendsListVisibility(View.VISIBLE);
					dialog.dismiss();
					facebookList = new FacebookFriendsArrayAdapter(getActivityInstance(), 0, allFacebookFriends);
					bottomListView.setAdapter(facebookList);
				}
			};

			OnClickListener un_match = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " removeListener.onClick() DIALOG_CHANGING");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					removeContactMatching();
					unfocusCurrentContact();
					dialog.dismiss();
				}
			};

			OnClickListener previewListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " previewListener.onClick() DIALOG_CHANGING");
					MivilorUtilities.hideKeyboard(getActivityInstance());
					if (Configurator.forceSoftCrash())
					{
						Log.log("REPORT", getClass().getName() + "Force Soft Crash Preview--");
						CharSequence text = "Forced Soft Crash Generated";
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(_context, text, duration);
						toast.show();
						Log.softCrash();
					}
					if (isFinishDownloadingPhotos)
					{
						showDialog(DIALOG_DOWNLOAD_FRIEND);
					}
					else
					{

						int contactId = FacebookContactHandler.getContactIdByLookupKey(getContentResolver(), currentContact.db_id);
						String phoneNo = FacebookContactHandler.getPhoneNumberByLookupKey(getContentResolver(), currentContact.db_id);
						Intent out = new Intent(MatcherActivity.this, AnimationActivity.class);
						out.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						out.putExtra("ContactId", String.valueOf(contactId));
						out.putExtra("ContactName", currentContact.getDisplayName());
						if (phoneNo != null && phoneNo.length() > 0)
						{
							out.putExtra("PhoneNo", phoneNo);
						}
						startActivity(out);
					}
					unfocusCurrentContact();
					dialog.dismiss();
				}
			};

			Bitmap snImageBitmap;
			if (currentContact == null || currentContact.getSocialNetworkId() == null)
			{
				snImageBitmap = defaultImg;
			}
			else
			{
				int px = 180;
				snImageBitmap = FacebookFriendsArrayAdapter.getFacebookBitmap(currentContact, px, px);
			}

			TextView tx = ((TextView) dialog.findViewById(R.id.contact_name));
			if (currentContact == null)
			{
				Log.log("REPORT", getClass().getName() + ".onPrepareDialog(DIALOG_PREVIEW) +  currentContact ==null ");
				errorMessage = getString(R.string.preview_problem);
				showDialog(DIALOG_PREVIEW);
				dialog.dismiss();
			}

			tx.setText(currentContact.getDisplayName());
			ImageView img = ((ImageView) dialog.findViewById(R.id.contact_image));
			// The picture is cut from the top-left, not scaled, to at most 180 wide and 187 high.
			// For example, a 200x150 bitmap becomes 180x150, and because 150 is below 187 the view
			// switches to CENTER_CROP.
			int pxH = 187;
			int pxW = 180;
			int maxHeight;

			if (snImageBitmap.getHeight() > pxH)
			{
				maxHeight = pxH;
			}
			else
			{
				maxHeight = snImageBitmap.getHeight();
			}
			snImageBitmap = Bitmap.createBitmap(snImageBitmap, 0, 0, snImageBitmap.getWidth() > pxW ? pxW : snImageBitmap.getWidth(), maxHeight);

			if (snImageBitmap.getHeight() < pxH)
			{
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			img.setImageBitmap(snImageBitmap);
			img.setPadding(3, 3, 3, 3);
			prevB.setOnClickListener(previewListener);
			un_matchB.setOnClickListener(un_match);
			inviteB.setOnClickListener(invite);

		}
			break;
		case DIALOG_REFRESH_RESULT:
		{
			boolean has_suggestions = SuggestionsHelper.getInstance().hasSuggestions();
			ImageButton top_btn = (ImageButton) dialog.findViewById(R.id.dialog_refresh_topbtn);
			ImageButton button_btn = (ImageButton) dialog.findViewById(R.id.dialog_refresh_buttonbtn);
			TextView dialogRefreshText = (TextView) dialog.findViewById(R.id.dialog_refresh_text);
			TextView Hint_Text1 = (TextView) dialog.findViewById(R.id.tip_text_1);
			TextView Hint_Text2 = (TextView) dialog.findViewById(R.id.tip_text_2);
			dialog.setCanceledOnTouchOutside(false);

			// A manual sync after the first dialog uses the "new" wording. The first result
			// dialog, or a sync that is not manual, uses the base wording and clears
			// isInitialDialog.
			if (FacetonesSyncService.isManualSync() && !isInitialDialog)
			{
				// foundMatches starts with a space and embeds auto_match_count, for example 4.
				foundMatches = " " + getString(R.string.found_new_matches, String.valueOf(auto_match_count));
				notFoundMatches = getString(R.string.found_no_new_matches);
				foundSuggestions = getString(R.string.found_new_suggestions);
				foundAddSuggestions = getString(R.string.found_add_new_suggestions);
				foundNothing = getString(R.string.found_new_nothing);

			}
			else
			{
				foundMatches = " " + getString(R.string.found_matches, String.valueOf(auto_match_count));
				notFoundMatches = getString(R.string.found_no_matches);
				foundSuggestions = getString(R.string.found_suggestions);
				foundAddSuggestions = getString(R.string.found_add_suggestions);
				foundNothing = getString(R.string.found_nothing);
				isInitialDialog = false;
			}

			OnClickListener btnShowSuggestion = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{

					MivilorUtilities.hideKeyboard(getActivityInstance());
					startActivity(new Intent(getActivityInstance(), SuggestionActivity.class));
					int noOfSuggestions = SuggestionsHelper.getInstance().getSuggestionCount();
					FacetonesAnalytics.trackFacetonesEvent(
							FacetonesAnalytics.Category.Suggestions,
							FacetonesAnalytics.Action.ShowSuggestions,
							new Integer(noOfSuggestions).toString());
					dismissDialog(DIALOG_REFRESH_RESULT);
				}
			};

			OnClickListener btnCloseDialog = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Closing may be followed by the tooltip when its persisted flag is still on.
					dismissDialog(DIALOG_REFRESH_RESULT);
					isShowTooltip = Settings.getIsShowTooltip(getActivityInstance());
					if (isShowTooltip)
					{
						showDialog(DIALOG_TOOL_TIP);
					}
					MivilorUtilities.hideKeyboard(getActivityInstance());
				}
			};

			// Every optional view starts hidden and each branch shows only what it uses, because
			// the same dialog is reused between shows.
			Hint_Text1.setVisibility(View.GONE);
			Hint_Text2.setVisibility(View.GONE);
			top_btn.setVisibility(View.GONE);
			button_btn.setVisibility(View.GONE);
			finaltext = getString(R.string.facebook_photos_successfully_downloaded);
			// There are four outcomes, from suggestions present or not and auto_match_count above
			// zero or zero. Matches and suggestions give show-suggestions plus not-now. Matches
			// only give one show-matches button that closes. Suggestions only give
			// show-suggestions plus match-manually. Neither gives one match-manually button that
			// closes.
			if (has_suggestions && auto_match_count > 0)
			{
				finaltext = finaltext + getString(R.string.congratulations) + foundMatches + "\n" + foundAddSuggestions;
				dialogRefreshText.setText(finaltext);
				top_btn.setOnClickListener(btnShowSuggestion);
				top_btn.setVisibility(View.VISIBLE);
				top_btn.setBackgroundResource(R.drawable.button_show_suggestions);
				button_btn.setOnClickListener(btnCloseDialog);
				button_btn.setVisibility(View.VISIBLE);
				button_btn.setBackgroundResource(R.drawable.button_not_now);
				Hint_Text2.setVisibility(View.VISIBLE);
			}
			else if (!has_suggestions && auto_match_count > 0)
			{
				finaltext = finaltext + getString(R.string.congratulations) + foundMatches;
				dialogRefreshText.setText(finaltext);
				top_btn.setOnClickListener(btnCloseDialog);
				top_btn.setVisibility(View.VISIBLE);
				top_btn.setBackgroundResource(R.drawable.button_show_matches);
				// A lone button gets new wrap-content layout params with a 22-pixel bottom margin.
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				l.setMargins(0, 0, 0, 22);
				l.gravity = 1;
				top_btn.setLayoutParams(l);
				Hint_Text1.setVisibility(View.VISIBLE);
			}
			else if (has_suggestions && auto_match_count == 0)
			{
				finaltext = finaltext + notFoundMatches + foundSuggestions;
				dialogRefreshText.setText(finaltext);
				top_btn.setOnClickListener(btnShowSuggestion);
				top_btn.setVisibility(View.VISIBLE);
				top_btn.setBackgroundResource(R.drawable.button_show_suggestions);
				button_btn.setOnClickListener(btnCloseDialog);
				button_btn.setVisibility(View.VISIBLE);
				button_btn.setBackgroundResource(R.drawable.button_match_manually);
				Hint_Text2.setVisibility(View.VISIBLE);
			}
			else
			{
				finaltext = finaltext + foundNothing;
				dialogRefreshText.setText(finaltext);
				dialogRefreshText.setGravity(1);
				top_btn.setOnClickListener(btnCloseDialog);
				top_btn.setVisibility(View.VISIBLE);
				top_btn.setBackgroundResource(R.drawable.button_match_manually);
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				l.setMargins(0, 0, 0, 22);
				l.gravity = 1;
				top_btn.setLayoutParams(l);
				Hint_Text2.setVisibility(View.VISIBLE);
			}

		}
			break;
		case DIALOG_DOWNLOAD_FRIEND:
		{
			OnClickListener btnListener = new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Log.log("REPORT", getClass().getName() + " btnListener.onClick() DIALOG_DOWNLOAD_FRIEND");
					unfocusCurrentContact();
					dialog.dismiss();
				}
			};

			TextView tx = ((TextView) dialog.findViewById(R.id.strDlgText));
			tx.setVisibility(View.VISIBLE);
			tx.setText(getString(R.string.preparing_preview));
			ImageButton b = (ImageButton) dialog.findViewById(R.id.btnOk);
			b.setBackgroundResource(R.drawable.button_ok);
			b.setOnClickListener(btnListener);
			b.setVisibility(View.VISIBLE);

		}
		// DIALOG_DOWNLOAD_FRIEND has no break, so execution continues into this branch and
		// super.onPrepareDialog also runs for that dialog.
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	private void unfocusCurrentContact()
	{
		// Leaves show-all mode and clears the highlight of the last tapped row. The redraw is
		// posted to the main thread so getView repaints every row with the cleared index.
		showAll = false;
		if (focusedContactIndex >= 0)
		{
			if (lastFocusedView != null)
				lastFocusedView.setBackgroundColor(Color.TRANSPARENT);
			focusedContactIndex = -1;
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				contactsListAdapter.notifyDataSetChanged();
			}
		});
	}

	// listens for user clicks on the contact list
	private class ContactListListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// A tap first clears the previous highlight and hides the gallery, then highlights the
			// new row and titles the gallery with the contact's name.
			Log.log("REPORT", getClass().getName() + ".onClick() position=" + position + " id=" + id);
			unfocusCurrentContact();
			setFacebookFriendsListVisibility(View.GONE);
			focusedContactIndex = position;
			lastFocusedView = view;

			currentContact = (SocialNetworkData) contactsListAdapter.getItem(focusedContactIndex);
			matchingTextView.setText(getString(R.string.matchint_title, currentContact.getDisplayName()));

			// A contact without a social network id goes to matching with its suggestions; a
			// contact with one opens the preview dialog.
			if (currentContact.getSocialNetworkId() == null)
			{

				currentAction = ACTION_MATCHING;
				setFacebookFriendsListVisibility(View.VISIBLE);
				if (facebookFriends.size() != facebookList.getCount())
				{
					facebookList = new FacebookFriendsArrayAdapter(getActivityInstance(), 0, facebookFriends);
					bottomListView.setAdapter(facebookList);
				}

				initFriendsSuggList();
				setFacebookFriendsListVisibility(View.VISIBLE);
				bottomListView.setSelection(0);
			}
			else
			{
				bottomListView.setSelection(0);
				showDialog(DIALOG_PREVIEW);
			}
		}
	}

	private void initFriendsSuggList()
	{
		// Fills facebookFriends with the contact's stored suggestions, then the show-all entry,
		// and hides the search box. With no suggestions, or in show-all mode, it copies every
		// friend and shows the search box instead. The adapter is rebuilt on the main thread.
		if (currentContact != null)
		{
			suggList = SocialNetworkProvider.getSuggestionsFromDb(this, currentContact.db_id);
		}
		else
		{
			suggList = new ArrayList<SocialNetworkData>();
		}
		facebookFriends.clear();
		if (suggList == null || suggList.isEmpty() || showAll)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					searchText.setVisibility(View.VISIBLE);
				}
			});
			if (allFacebookFriends != null && facebookFriends != null)
			{
				for (SocialNetworkData friend : allFacebookFriends)
				{
					facebookFriends.add(friend);
				}
			}
		}
		else
		{
			for (SocialNetworkData friend : suggList)
			{
				facebookFriends.add(friend);
			}
			if (showAllData == null)
			{
				showAllData = new SocialNetworkData();
				showAllData.setFirstName(getString(R.string.show_all));
				showAllData.setPictureId(R.drawable.show_all_icon);
			}
			facebookFriends.add(showAllData);
			searchText.setVisibility(View.GONE);
		}
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				searchText.setText("");
				// If the list is still empty, every friend is copied in; when there are none, the
				// friends are reloaded from FacebookHandler but not added to this list.
				if (facebookFriends == null || facebookFriends.size() == 0)
				{
					if (allFacebookFriends != null && allFacebookFriends.size() != 0)
					{
						for (SocialNetworkData friend : allFacebookFriends)
						{
							facebookFriends.add(friend);
						}
					}
					else
					{
						allFacebookFriends = FacebookHandler.getFriends();
					}
				}
				if (getActivityInstance() == null)
				{
					activityInstance = MatcherActivity.this;
				}
				facebookList = new FacebookFriendsArrayAdapter(getActivityInstance(), 0, facebookFriends);
				bottomListView.setAdapter(facebookList);
				facebookList.notifyDataSetChanged();
			}
		});
	}

	class AsyncShareDialog extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			getSNHandler().showShareDialog(MatcherActivity.this);
			return null;
		}

	}

	protected void showSearchTextField()
	{
		searchText.setVisibility(View.VISIBLE);
	}

	protected void hideSearchTextField()
	{
		// Clearing the text and the filter brings back the adapter's full content.
		searchText.setVisibility(View.GONE);
		searchText.setText("");
		facebookList.getFilter().filter("");
	}

	private void loadFriendProfilePictures(final SocialNetworkData facebookData)
	{
		// With an invalid session the download is queued in nextAction and loadingData and login
		// is requested on the main thread; startNextAction runs the download if nextAction still
		// holds the picture step. Otherwise the sync service starts it now.
		if (!getSNHandler().isSessionValid())
		{
			nextAction = NEXT_ACTION_LOADING_PROFILE_PICTURES;
			loadingData = facebookData;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					getSNHandler().authorize(getApplicationContext());
				}
			});

		}
		else
		{
			FacetonesSyncService.loadFriendProfilePictures(_context, getSNHandler(), facebookData);
		}
	}

	private void removeContactMatching()
	{
		// Works on the highlighted row, so callers must call it before unfocusCurrentContact
		// resets focusedContactIndex.
		if (focusedContactIndex >= 0 && focusedContactIndex < contactsListAdapter.getCount())
		{
			final SocialNetworkData contactData = (SocialNetworkData) contactsListAdapter.getItem(focusedContactIndex);
			if (contactData != null)
			{
				// The phone number and friend id are read before the match is removed; both are
				// used after the removal.
				final String phoneNo = FacebookContactHandler.getPhoneNumberByLookupKey(getContentResolver(), contactData.db_id);
				final String facebookId = contactData.getSocialNetworkId();
				// When no other contact is matched to the same friend, that friend's modify info
				// and cached album pictures are deleted as well.
				boolean hasOtherMatching = FacebookContactHandler.removeFacebookMatching(_context, contactData);
				getSNHandler().removeMatching(contactData);
				inProgressDataList.remove(contactData.db_id);
				if (!hasOtherMatching)
				{
					getSNHandler().deleteModifyInfo(getFriendById(facebookId));
					getSNHandler().deleteOldProfileAlbumPictures(new File(SocialNetworkProvider.getCollectionCacheVideoDir() + facebookId), new ArrayList<>());
				}

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						contactsListAdapter.notifyDataSetChanged();
					}
				});
				// A failed status delete is only logged.
				try
				{
					FacebookStatusDb.getInstance(_context).deleteStatus(phoneNo);
				}
				catch (Exception e)
				{
					Log.log("DEBUG", "delete status exception: " + MivilorUtilities.getStackTrace(e));
				}

			}
		}
	}

	/**
	 * Sets the visibility of the Facebook friends list.
	 * 
	 * @param visibility
	 */
	private void setFacebookFriendsListVisibility(int visibility)
	{
		if (getActivityInstance() != null)
		{
			View facebookFriendsView = getActivityInstance().findViewById(R.id.facebook_list);
			if (facebookFriendsView != null)
			{
				facebookFriendsView.setVisibility(visibility);
			}
		}
	}

	/**
	 * Runs ssoOnActivityResult off the main thread behind a wait spinner. An exception there is
	 * logged and closes the spinner; onPostExecute does nothing.
	 */
	class ProcessSSOTask extends AsyncTask<Void, Void, Void>
	{
		int		requestCode;
		int		resultCode;
		Intent	data;

		public void setData(int requestCode, int resultCode, Intent data)
		{
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog(getString(R.string.process_wait), null);
		}

		@Override
		protected Void doInBackground(Void... urls)
		{
			try
			{
				ssoOnActivityResult(requestCode, resultCode, data);

			}
			catch (Exception netEx)
			{
				Log.log("DEBUG", netEx.getMessage());
				stopProgress();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void ret)
		{

		}
	}

	@Override
	public void onConnectionError()
	{
		// On the main thread, keeps the loaded data as initialized, clears the refreshing flag and
		// shows the retry dialog; while paused, the dialog is deferred to onResume. When not
		// paused and no progress dialog is showing, no dialog appears.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				saveInitializedFacebookState();
				setIsRefreshing(false);
				if (isPaused)
				{
					showOnResumeDialogId = DIALOG_NETWORK_ERROR;
				}
				else if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
					progressDialog = null;
					showDialog(DIALOG_NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * Observer callback. Takes the first suggestion list that suggTbl's iterator yields, appends
	 * those friends, then every other friend, then the show-all entry, and rebuilds the adapter on
	 * the main thread.
	 */
	@Override
	public void update(Observable arg0, Object arg1)
	{
		if (!suggTbl.isEmpty())
		{
			suggList = suggTbl.values().iterator().next();
			ArrayList<SocialNetworkData> friendBuffer = new ArrayList<SocialNetworkData>();
			friendBuffer.addAll(allFacebookFriends);
			// removeAll uses SocialNetworkData.equals to drop the suggested friends from the rest.
			friendBuffer.removeAll(suggList);
			facebookFriends.addAll(suggList);
			facebookFriends.addAll(friendBuffer);
			if (showAllData == null)
			{
				showAllData = new SocialNetworkData();
				showAllData.setFirstName(getString(R.string.show_all));
				showAllData.setPictureId(R.drawable.show_all_icon);
			}
			facebookFriends.add(showAllData);
		}
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				facebookList = new FacebookFriendsArrayAdapter(getActivityInstance(), 0, facebookFriends);
				facebookList.notifyDataSetChanged();
			}
		});
	}

	/** Cursor adapter to bind Contacts with their Facebook friend data. */
	protected class ContactItemListAdapter extends CursorAdapter implements SectionIndexer
	{
		private int					lookupKeyIndex;
		private int					contactIdIndex;
		private int					displayNameIndex;
		private AlphabetIndexer		alphabetIndexer;
		private LayoutInflater		mInflater;
		private Typeface			font;

		public ContactItemListAdapter(Context context, Cursor c)
		{
			super(context, c);
			// Column indexes are looked up once. getItem reads positions 0, 1 and 2 instead, which
			// follow the PROJECTION order of lookup key, id and name.
			lookupKeyIndex = c.getColumnIndex(Contacts.LOOKUP_KEY);
			contactIdIndex = c.getColumnIndex(Contacts._ID);
			displayNameIndex = c.getColumnIndex(Contacts.DISPLAY_NAME);
			// 27 sections, a space followed by A to Z, indexed on the display-name column; the
			// cursor's sort order lets the indexer search it.
			alphabetIndexer = new AlphabetIndexer(c, displayNameIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			mInflater = LayoutInflater.from(context);
			Application application = getApplication();
			// The app's custom font is used only when the Application provides one.
			if (application instanceof ApplicationInterface)
				font = ((ApplicationInterface) getApplication()).getFont(true);
		}

		// SectionIndexer methods

		@Override
		public int getPositionForSection(int section)
		{
			return alphabetIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position)
		{
			return alphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections()
		{
			return alphabetIndexer.getSections();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// The stored match for each row is read through FacebookContactHandler; a match made
			// in this session, found in inProgressDataList, takes precedence.
			String lookupKey = cursor.getString(lookupKeyIndex);
			String displayName = cursor.getString(displayNameIndex);
			String id = cursor.getString(contactIdIndex);
			android.util.Log.i(TAG, "####  bindView  displayName == " + displayName + "  lookupKey =  " + lookupKey + "  id  ==  " + id);

			TextView displNameView = ((TextView) view.findViewById(R.id.name));
			displNameView.setText(displayName);
			if (font != null)
				displNameView.setTypeface(font);

			SocialNetworkData data = FacebookContactHandler.getBindData(context, lookupKey, id);
			ImageView loaderImage = ((ImageView) view.findViewById(R.id.contact_facebook_img));
			ProgressBar loaderImageProgress = ((ProgressBar) view.findViewById(R.id.progress_image_spinner));

			Bitmap snImageBitmap;

			if (inProgressDataList.containsKey(lookupKey))
			{
				data = inProgressDataList.get(lookupKey);
			}

			// Without a match the placeholder is shown. A match loads the friend picture at 180
			// and crops it from the top-left to at most 180 by 180. For example, 240x160 becomes
			// 180x160, and since it is under 180 high the view uses CENTER_CROP.
			if (data == null || data.getSocialNetworkId() == null)
			{
				snImageBitmap = defaultImg;
			}
			else
			{
				int px = 180;
				snImageBitmap = FacebookFriendsArrayAdapter.getFacebookBitmap(data, px, px);

				if (snImageBitmap.getHeight() < px)
				{
					loaderImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				snImageBitmap = Bitmap.createBitmap(snImageBitmap, 0, 0, snImageBitmap.getWidth() > px ? px : snImageBitmap.getWidth(),
						snImageBitmap.getHeight() > px ? px : snImageBitmap.getHeight());

			}

			// Every bind shows the image and hides the row spinner.
			loaderImage.setVisibility(View.VISIBLE);
			loaderImageProgress.setVisibility(View.GONE);
			loaderImage.setImageBitmap(snImageBitmap);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return mInflater.inflate(R.layout.facebook_item, null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Paints the highlighted row blue with white text and every other row transparent with
			// grey text, so recycled rows do not keep an old highlight.
			View v = super.getView(position, convertView, parent);
			ViewGroup vg = (ViewGroup) v;

			TextView text = (TextView) vg.findViewById(R.id.name);
			if (position == focusedContactIndex)
			{
				v.setBackgroundColor(getResources().getColor(R.color.background_blue));
				text.setTextColor(getResources().getColor(R.color.white));
			}
			else
			{
				v.setBackgroundColor(Color.TRANSPARENT);
				text.setTextColor(getResources().getColor(R.color.list_grey));
			}
			return v;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns a SocialNetworkData rather than the cursor row, so callers cast to that
			// type. Negative positions give null, and a row without a stored match gets a new
			// empty object. db_id and display_name always come from the row, and any exception
			// gives null after a soft crash report.
			SocialNetworkData data;
			if (position < 0)
				data = null;
			else
			{
				try
				{
					Cursor c = (Cursor) super.getItem(position);
					if (c == null)
						data = null;
					else
					{
						String lookupKey = c.getString(0);
						String id = c.getString(1);
						String displayName = c.getString(2);
						android.util.Log.i(TAG, "####  getItem  displayName == " + displayName + "  lookupKey =  " + lookupKey + "  id  ==  " + id);
						data = FacebookContactHandler.getBindData(_context, lookupKey, id);
						if (data == null)
						{
							data = new SocialNetworkData();
						}
						data.db_id = lookupKey;
						data.display_name = displayName;
					}
				}
				catch (Exception e)
				{
					Log.log("REPORT", getClass().getName() + ".getItem() " + e.getMessage());
					Log.softCrash();
					data = null;
				}
			}
			return data;
		}
	}

	/**
	 * Stores one manual match. onPreExecute, on the main thread, reads the tapped friend and the
	 * highlighted contact and updates the UI and the session map. doInBackground writes the match
	 * and starts the picture and status downloads.
	 */
	class PerformMatchTask extends AsyncTask<Void, Void, Void>
	{
		SocialNetworkData	snFriendForContact;
		int					position;

		PerformMatchTask(int pos)
		{
			this.position = pos;
			// Set in the constructor, so preview is blocked from the tap until onPostExecute.
			isFinishDownloadingPhotos = true;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// In change mode the old match is removed first, while the highlight still points at
			// the contact.
			if (currentAction == ACTION_CHANGING)
			{
				removeContactMatching();
			}
			final SocialNetworkData contactData = (SocialNetworkData) contactsListAdapter.getItem(focusedContactIndex);
			if (contactData != null)
			{
				android.util.Log.i("Mivilor", "#### FacebookFirendListListener onItemClick " + position);
				SocialNetworkData snFriendData = facebookList.getItem(position);
				if (snFriendData != null)
				{
					// The friend is cloned, so the contact id written into it later leaves the
					// gallery's entry unchanged.
					snFriendForContact = (SocialNetworkData) snFriendData.clone();
					// The show-all entry is recognized by identity. No match is stored: show-all
					// mode turns on and the gallery refills with every friend.
					if (snFriendData == showAllData)
					{
						snFriendForContact = null;
						showAll = true;
						FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions, FacetonesAnalytics.Action.SeeMore);
						initFriendsSuggList();
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showSearchTextField();
							}
						});
					}
					else
					{
						FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Matching, FacetonesAnalytics.Action.ManualMatching, "MATCHING_SCREEN");
						if (suggList != null && snFriendData != null)
						{
							// The picked friend is removed from the in-memory suggestions and from
							// the suggestion table.
							suggList.remove(snFriendData);
						}
						try
						{
							// Remove from the suggestion list.
							SuggestionsDbAdapter.getInstance(_context).deleteSuggestionByID(snFriendData.getSocialNetworkId());
						}
						catch (Exception e)
						{
							Log.log("REPORT", "SuggestionsDbAdapter.deleteSuggestionByID() " + e.getMessage());
						}
						// unfocusCurrentContact resets focusedContactIndex here; contactData was
						// read from that index earlier.
						setFacebookFriendsListVisibility(View.GONE);
						unfocusCurrentContact();
						hideSearchTextField();
						snFriendForContact.setId(contactData.getId());

						// contactData receives the friend's id and picture name and goes into
						// inProgressDataList, so its row shows the new picture at the next redraw.
						contactData.setSocialNetworkId(snFriendForContact.getSocialNetworkId());
						contactData.setProfilePicName(snFriendData.getProfilePicName());
						if (inProgressDataList != null && contactData != null)
							inProgressDataList.put(contactData.db_id, contactData);
						contactsListAdapter.notifyDataSetChanged();
					}
				}
			}

		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Nothing to store when no friend was picked, or the "show all" entry was.
			if (snFriendForContact == null)
				return null;
			ArrayList<SocialNetworkData> matchedData = new ArrayList<SocialNetworkData>();
			matchedData.add(snFriendForContact);

			android.util.Log.i("Match", ">>>> FacebookFirendListListener calling insertFacebookMatchingData ");
			FacebookContactHandler.insertFacebookMatchingData(_context, matchedData, null, false, "2");
			// Makes the picture load the step that the retry button of DIALOG_NETWORK_ERROR
			// repeats.
			lastNetworkAction = NETWORK_ACTION_PROFILE_PIC;
			lastActionData = snFriendForContact;
			loadFriendProfilePictures(snFriendForContact);
			FacebookHandler.downloadStatus(snFriendForContact.getSocialNetworkId(), _context);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			isFinishDownloadingPhotos = false;
		}

	}

	private class FacebookFirendListListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The position is kept so the retry button of the offline dialog can use it.
			itemClicked = position;
			if (!MivilorUtilities.isNetworkAvailable(MatcherActivity.this.getApplicationContext()))
			{
				showDialog(DIALOG_NO_NETWORK_MANUAL_MATCH);
			}
			else
			{
				MivilorUtilities.hideKeyboard(getActivityInstance());

				new PerformMatchTask(position).execute();
			}
		}
	}

	private void breakFacebookLoading()
	{
		// Stops the suggestion scan, sets an initialization still in progress back to not active,
		// closes the progress dialog and clears the refreshing flag. The error and back callbacks
		// call it.
		SuggestionsHelper.getInstance().stopScan();
		// 2 = Facebook initialization in progress, 1 = not started
		if (Settings.getFacebookInitState(getActivityInstance()) == Settings.STATE_FACEBOOK_INITIALIZING)
		{
			Settings.setFacebookInitState(getActivityInstance(), Settings.STATE_FACEBOOK_NOT_ACTIVE);
			getSNFriendsFromHandler();
		}
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		setIsRefreshing(false);
	}

	private void unbindDrawables()
	{
		ListView listView = (ListView) findViewById(android.R.id.list);
		if (listView != null)
		{

			// Clears the drawable callback of each visible row image in the contact list, then
			// does the same for the gallery thumbnails.
			int count = listView.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View clipView = listView.getChildAt(i);
				if (clipView == null)
					clipView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.facebook_item, null, false);
				ImageView iv = (ImageView) clipView.findViewById(R.id.contact_facebook_img);
				if (iv != null && iv.getDrawable() != null)
				{
					iv.getDrawable().setCallback(null);
				}
			}
		}

		bottomListView = (Gallery) findViewById(R.id.collection);
		if (bottomListView != null)
		{

			int count = bottomListView.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View clipView = bottomListView.getChildAt(i);
				if (clipView == null)
					clipView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.facebook_collection_item, null, false);
				ImageView iv = (ImageView) clipView.findViewById(R.id.thumbnail);
				if (iv != null && iv.getDrawable() != null)
				{
					iv.getDrawable().setCallback(null);
				}
			}

		}
	}

	private SocialNetworkData getFriendById(String id)
	{
		SocialNetworkData data;
		// Searches only facebookFriends, the current gallery list, and not allFacebookFriends;
		// returns null when no entry has the id.
		Iterator<SocialNetworkData> iterator = facebookFriends.iterator();
		while (iterator.hasNext())
		{
			data = iterator.next();
			if (data != null && data.getSocialNetworkId() != null && data.getSocialNetworkId().equals(id))
				return data;
		}

		return null;
	}

	private class PostToWallTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			getSNHandler().postLikeToWall();
			return null;
		}
	}

	private boolean isOldMivilorInstalled(Context context)
	{
		// True only when a package with the configured name, other than this app, is installed
		// with a major version below 2. For example, "1.9.3" gives major 1 and counts as old;
		// "2.0.1" does not. A version name not of the form n.n.n parses to 0 and also counts as
		// old.
		boolean isOld = false;
		final String vmcPackageName = getString(R.string.mivilor_package_name);
		// Don't compare with own package name
		if (!context.getPackageName().equals(vmcPackageName))
		{
			if (context == null)
			{
				return false;
			}
			PackageInfo mivilorPackage;
			try
			{
				final String VMC_PACKAGE = context.getString(R.string.mivilor_package_name);
				mivilorPackage = context.getPackageManager().getPackageInfo(VMC_PACKAGE, 0);

				if (mivilorPackage != null)
				{
					String versionName = mivilorPackage.versionName;
					if (versionName != null)
					{
						int major = getBuildVersion(versionName, 1);
						if (major < 2)
						{
							isOld = true;
						}
					}
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// The package is not installed.
				return false;
			}
		}
		return isOld;
	}

	private void startMarketActivity()
	{
		// Without a market URI, the no-market dialog (which finishes) is shown; otherwise the
		// market page opens and this activity finishes.
		Uri marketReference = BundleContentHandler.getMarketVmcUriReference();
		if (marketReference == null)
		{
			showDialog(DIALOG_NO_MARKET);
		}
		else
		{
			startActivity(new Intent(Intent.ACTION_VIEW, BundleContentHandler.getMarketVmcUriReference()));
			finish();
		}
	}

	/**
	 * Must match the whole string: three dot-separated digit groups. Strings such as "2.1" or
	 * "2.1.0-beta" do not match.
	 */
	private static final Pattern	PATTERN	= Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

	/**
	 * 
	 * @param versionString
	 * @param group
	 *            - 1=major, 2=minor, 3=build
	 * @return the requested version part, or 0 if it can't be parsed
	 */
	public int getBuildVersion(String versionString, int group)
	{
		// Returns 0 when the string does not match or the group overflows an int. For example,
		// group 3 of "4.10.275" is 275.
		int group_result = 0;
		java.util.regex.Matcher matcher = PATTERN.matcher(versionString);
		if (matcher.matches())
		{
			try
			{
				group_result = Integer.parseInt(matcher.group(group));
			}
			catch (NumberFormatException nfe)
			{
				group_result = 0;
			}
		}
		return group_result;
	}

	@Override
	public void onSyncFinished(int noOfAutomatches)
	{
		auto_match_count = noOfAutomatches;
	}

	@Override
	public void onOtherContactsMatching(ArrayList<SocialNetworkData> facebookFriends, Hashtable<String, String> otherContactsMatching, int matchingCount, boolean finalize)
	{
		Log.log("DEBUG", "---matching onOtherContactsMatching set auto_match_count to " + auto_match_count);
		// Only the final call redraws the contact list, posted to the main thread.
		if (finalize == true)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					contactsListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private boolean checkStorageState()
	{
		// Only MEDIA_MOUNTED passes. Every other state chooses a message id and shows
		// DIALOG_STORAGE_STATE_ERR, whose button finishes the activity.
		String state = Environment.getExternalStorageState();
		boolean isOk = false;

		if (state.equals(Environment.MEDIA_MOUNTED))
		{
			Log.log("INFO", "Storage mounted.");
			isOk = true;
		}
		else if (state.equals(Environment.MEDIA_BAD_REMOVAL) || state.equals(Environment.MEDIA_REMOVED))
		{
			Log.log("INFO", "Storage removed.");
			storage_error_message = R.string.storage_removed;
			showDialog(DIALOG_STORAGE_STATE_ERR);
		}
		else if (state.equals(Environment.MEDIA_UNMOUNTED))
		{
			Log.log("INFO", "Storage unmounted.");
			storage_error_message = R.string.storage_unmounted;
			showDialog(DIALOG_STORAGE_STATE_ERR);
		}
		else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) || state.equals(Environment.MEDIA_NOFS) || state.equals(Environment.MEDIA_UNMOUNTABLE))
		{
			Log.log("INFO", "Storage unreadable.");
			storage_error_message = R.string.storage_unreadable;
			showDialog(DIALOG_STORAGE_STATE_ERR);
		}
		else if (state.equals(Environment.MEDIA_CHECKING))
		{
			Log.log("INFO", "Storage being checked.");
			storage_error_message = R.string.storage_checking;
			showDialog(DIALOG_STORAGE_STATE_ERR);
		}
		else if (state.equals(Environment.MEDIA_SHARED))
		{
			Log.log("INFO", "Storage shared.");
			storage_error_message = R.string.storage_shared;
			showDialog(DIALOG_STORAGE_STATE_ERR);
		}
		else
		{
			storage_error_message = R.string.general_unexpected_error;
			showDialog(DIALOG_STORAGE_STATE_ERR);
		}
		return isOk;
	}

	public void createContact(String displayName, String displayId)
	{
		if (contactList == null)
			contactList = new ArrayList<Contact>();

		String n = "";
		String sn = "";
		String mn = "";
		// Splits on single spaces. One part becomes the first name; two become first and last;
		// three become first, middle and last, so "A B C" gives first A, middle B, last C. Any
		// other count leaves all three empty, and two spaces in a row produce an empty part.
		String[] cn = displayName.split(" ");
		if (cn != null)
		{
			if (cn.length == 1)
			{
				n = displayName;
			}
			else if (cn.length == 2)
			{
				n = cn[0];
				sn = cn[1];
			}
			else if (cn.length == 3)
			{
				n = cn[0];
				mn = cn[1];
				sn = cn[2];
			}
		}

		Contact contact = new Contact(n, sn, mn, displayId, false, "");
		contactList.add(contact);
	}

	public class contactByID implements Comparator<Contact>
	{
		@Override
		public int compare(Contact ci1, Contact ci2)
		{
			// Compares ids as strings, so "10" sorts before "9". A null id on either side returns
			// -1.
			if (ci1.getId() == null || ci2.getId() == null)
				return -1;
			return ci1.getId().compareTo(ci2.getId());
		}
	}

	public class friendByID implements Comparator<SocialNetworkData>
	{
		@Override
		public int compare(SocialNetworkData sndi1, SocialNetworkData sndi2)
		{
			// Compares social network ids as strings, the same way contactByID compares contact
			// ids; a null id on either side returns -1.
			if (sndi1.getSocialNetworkId() == null || sndi2.getSocialNetworkId() == null)
				return -1;
			return sndi1.getSocialNetworkId().compareTo(sndi2.getSocialNetworkId());
		}
	}

	@Override
	public void onDownloadFinished()
	{
		Log.log("REPORT", getClass().getName() + ".onDownloadFinished()");
		// Rebuilds the adapter from facebookFriends on the main thread.
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				facebookList = new FacebookFriendsArrayAdapter(getActivityInstance(), 0, facebookFriends);
				facebookList.notifyDataSetChanged();
			}
		});
	}

	protected class LoadContactsTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Void doInBackground(Object... arg0)
		{
			// Loads the contact list used by the suggestion scan off the main thread.
			SuggestionsHelper.getInstance().loadContactList(_context);
			return null;
		}
	}

	protected class OnStartupProgressTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected void onPreExecute()
		{
			// Shows the init spinner and creates handler on the main thread, before any background
			// work or callback can use it.
			Log.log("REPORT", getClass().getName() + ".onPreExecute()");
			showProgressDialog(getString(R.string.init_loading), null);
			handler = new Handler();
		}

		@Override
		protected Boolean doInBackground(Object... arg0)
		{
			// On larger devices, while the explanation has not been shown, the intro activity is
			// started from this worker thread. Its result arrives in onActivityResult under
			// INTRO_DIALOG_REQUEST_CODE.
			if (!MivilorUtilities.isSmallDevice(getActivityInstance()) && !Settings.isFacebookExplanationShown(getApplicationContext()))
			{
				Intent i = new Intent(getActivityInstance(), IntroDialog.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				isInitialDialog = true;
				startActivityForResult(i, INTRO_DIALOG_REQUEST_CODE);
			}

			BundleContentHandler.init(getActivityInstance());
			getIntent();
			// Offline on any run after the first, startup ends with DIALOG_NO_NETWORK; a first run
			// continues without a network.
			if (!MivilorUtilities.isNetworkAvailable(getActivityInstance()))
			{
				if (!Settings.getFirstRun(getActivityInstance()))
				{
					return new Boolean(false);
				}
			}

			MivilorUtilities.writeVersionInfo(getActivityInstance(), SocialNetworkProvider.APPLICATION_FOLDER);
			// Installs the app's uncaught-exception handler as the default for every thread.
			Thread.setDefaultUncaughtExceptionHandler(new FacetonesExceptionHandler(getActivityInstance()));

			setIsRefreshing(false);
			// Registers this activity as the provider's listener; its callbacks post to handler,
			// which onPreExecute created.
			getSNHandler().setViewHandlerInstance(MatcherActivity.this, networkListener);

			return new Boolean(true);
		}

		@Override
		protected void onPostExecute(Object ret)
		{
			Boolean retCode = (Boolean) ret;

			if (!retCode)
			{
				showDialog(DIALOG_NO_NETWORK);
			}
			else
			{
				Log.log("DEBUG", "+++migrate checkSubscription");
				if (!runSubscriptionProcess())
				{
					initialization();
				}

				// Created here, after initialization built the contact adapter whose bindView and
				// getItem paths read it.
				inProgressDataList = new HashMap<String, SocialNetworkData>();
				File dbFile = getDatabasePath("facetones.db");
				// Migration runs when the database file is missing, or when a migration started
				// but did not finish. Otherwise initialization completes at once.
				if (dbFile.exists() == false || (Settings.getMigrateStarted(_context) == true && Settings.getMigrateFinished(_context) == false))
				{
					showProgressDialog(getString(R.string.upgrade_app_progress), null);

					UpgradeProgressTask upgradeTask = new UpgradeProgressTask();
					upgradeTask.execute(_context);

				}
				else
				{
					completeInitialization();
				}

				if (Settings.getMigrateStarted(_context) == true && Settings.getMigrateFinished(_context) == false)
				{
					showProgressDialog(getString(R.string.upgrade_app_progress), null);
				}

				Log.log("REPORT", getClass().getName() + ".onPostExecute()");
			}
		}

	}

	protected class UpgradeProgressTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected void onPreExecute()
		{
			Log.log("DEBUG", "+++migrate onPreExecute");
			showProgressDialog(getString(R.string.upgrade_app_progress), null);
		}

		@Override
		protected Void doInBackground(Object... arg0)
		{
			Log.log("DEBUG", "+++migrate FacebookContactHandler.migrateData");
			// Migrates the data, then runs completeInitialization on this same worker thread.
			FacebookContactHandler.migrateData(_context);
			MatcherActivity.this.completeInitialization();
			return null;
		}

		@Override
		protected void onPostExecute(Object unused)
		{
			// Subscription and initialization already ran in OnStartupProgressTask; only the
			// upgrade spinner is left to close.
			Log.log("DEBUG", "+++migrate done");
			stopProgress();
		}
	}

	class OnResumeAsyncTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Dialog id chosen in the background and shown in onPostExecute on the main thread; -1
		 * means none.
		 */
		private int	showDialog	= -1;

		@Override
		protected Void doInBackground(String... arg)
		{
			// An expired login clears its flag and asks for login with no follow-up step.
			if (Settings.getFacebookExpired(getActivityInstance()))
			{
				nextAction = NEXT_ACTION_NONE;
				Settings.setFacebookExpired(getActivityInstance(), false);
				getSNHandler().authorize(getApplicationContext());
			}
			android.util.Log.i("Facetones", "#### onResume ");

			removeNotification();
			Settings.setIsInBackground(getActivityInstance(), false);

			if (getSNHandler() != null)
			{
				getSNHandler().setViewHandlerInstance(getActivityInstance(), (SocialNetworkListener) getActivityInstance());
			}
			isPaused = false;

			// sentToBg is set when the activity was sent to the background
			if (sentToBg)
			{
				sentToBg = false;
			}
			// A message left in GlobalStatics is shown once and then cleared.
			String dialogTxt = GlobalStatics.getShowDialog(getActivityInstance());
			if (dialogTxt != null && dialogTxt.length() > 0)
			{
				errorMessage = dialogTxt;
				GlobalStatics.setShowDialog(getActivityInstance(), "");
				// The dialog is shown from onPostExecute
				showDialog = DIALOG_MESSAGE;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (showDialog > 0)
				showDialog(showDialog);
			super.onPostExecute(result);
		}
	}

	@Override
	public void onDismiss(DialogInterface arg0)
	{
		Log.log("REPORT", getClass().getName() + ".onDismiss()");
		// Only the refresh-result dialog registers this listener. Clearing dialog stops onResume
		// from showing it again, and the id 0 means nothing is deferred.
		dialog = null;
		showOnResumeDialogId = 0;

	}

	private class PerformScanSuggestionsTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			// The spinner and the flag are set first, so onResume can restore the spinner while
			// the scan runs.
			super.onPreExecute();

			showProgressDialog(getString(R.string.init_loading), null);
			isLoadingSuggestions = true;

		}

		@Override
		protected Void doInBackground(Object... arg0)
		{
			showSuggestions();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Opens SuggestionActivity when the scan found any suggestion; otherwise shows the
			// no-suggestions dialog, whose button also closes the spinner.
			if (SuggestionsHelper.getInstance().getSuggestions() != null && SuggestionsHelper.getInstance().getSuggestions().size() > 0)
			{
				startActivity(new Intent(MatcherActivity.this, SuggestionActivity.class));
			}
			else
			{
				showDialog(DIALOG_NO_SUGGESTIONS_MESSAGE);
			}
			isLoadingSuggestions = false;
		}
	}

	private void setIsRefreshing(boolean isRefreshing)
	{
		// The flag lives in Settings, so it outlasts this activity; the refresh menu item checks
		// it.
		Settings.setIsRefreshing(MatcherActivity.this, isRefreshing);
	}

	/********************* Package variety methods ********************/

	/**
	 * Returns false if another variant of the app is installed.
	 */
	public static boolean checkPackageValiditySoft(Context context)
	{
		// Skips this app's own package name and stops at the first other listed package found
		// installed.
		String currentPackageName = context.getPackageName();
		boolean bOnlyApp = true;
		for (int i = 0; i < aValidPackageNames.length; i++)
		{
			String packageToLookFor = aValidPackageNames[i];
			if (!currentPackageName.equals(packageToLookFor))
			{
				if (anotherPackageExists(context, packageToLookFor))
				{
					bOnlyApp = false;
					break;
				}
			}
		}
		return bOnlyApp;
	}

	/**
	 * Whether the given package is installed
	 */
	private static boolean anotherPackageExists(Context context, String pkg)
	{
		boolean found = false;
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which leaves found false.
			context.getPackageManager().getPackageInfo(pkg, 0);
			found = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return found;
	}

	/**
	 * Polls the progress state every second and updates the progress dialog and notification.
	 */
	protected class UpdateProgressThread extends AsyncTask<Object, Integer, Object>
	{
		@Override
		protected Object doInBackground(Object... arg0)
		{
			// Polls once a second until the shared state is finished and publishes the count.
			// onProgressUpdate then moves the bar and the notification, or, once finished,
			// rebuilds the friend list and the final indicator. An interrupt only cuts one sleep
			// short.
			while (!FacetonesProgressState.get().finished)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{

				}
				publishProgress(FacetonesProgressState.get().count);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... prog)
		{
			if (!FacetonesProgressState.get().finished)
			{
				updateNotificationProgressBar(FacetonesProgressState.get().max, FacetonesProgressState.get().count, FacetonesProgressState.get().state);
				if (dialogBuilder != null)
				{
					dialogBuilder.initializeProgressBar(FacetonesProgressState.get().max);
					dialogBuilder.incrementProgress(FacetonesProgressState.get().count);
				}
			}
			else
			{
				getSNFriendsFromHandler();
				contactsListAdapter.notifyDataSetChanged();
				initiateProgressIndicator(FacetonesProgressState.get().max, FacetonesProgressState.get().state);
			}
		}

	}

	private void removeNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(Settings.SYNC_FRIENDS_NOTIFICATION);
	}

	/** Shows the progress bar dialog; notifyType 1 = pictures, 2 = matching, 3 = done. */
	private void initiateProgressIndicator(int max, int notifyType)
	{
		Log.log("REPORT", getClass().getName() + ".initiateProgressIndicator()");
		// Replaces the current progress dialog with a bar, kept in both progressDialog and
		// dialogBuilder so later updates can move it.
		stopProgress();

		android.util.Log.i(TAG, "#### initiateProgressIndicator notify type " + notifyType);
		dialogBuilder = new AlertDialogBuilder(MatcherActivity.this, false);
		boolean isMatching = false;
		int progressTextId;
		// Only the matching type passes isMatching as true. Picture download, matching and done
		// have their own headers, and any other type uses the download wording.
		if (notifyType == FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD)
		{
			progressTextId = R.string.getting_friends_photos;
		}
		else if (notifyType == FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM)
		{
			progressTextId = R.string.process_done_progress_small;
			isMatching = true;
		}
		else if (notifyType == FacetonesProgressState.NOTIFY_TYPE_COMPLETE)
		{
			progressTextId = R.string.process_done_progress_small;
		}
		else
		{
			progressTextId = R.string.facebook_friend_downloading;
		}
		final int notifyTypeForListener = notifyType;
		String progressTextHeader = getActivityInstance().getString(progressTextId);
		// The dialog's button sends the task to the background and posts a notification for this
		// phase, forced as well as flagged for the background.
		OnClickListener listenerPositive = new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				moveTaskToBack(true);
				sentToBg = true;
				Settings.setIsInBackground(getApplicationContext(), true);
				FacetonesAnalytics.traceSendToBgEvent(sentToBg);
				android.util.Log.i(TAG, "#### initiateProgressIndicator ONCLICK notify type " + notifyTypeForListener);
				doPostNotification(notifyTypeForListener, false, true);
				updateNotificationProgressBar(FacetonesProgressState.get().max, FacetonesProgressState.get().count, FacetonesProgressState.get().state);
			}
		};
		progressDialog = dialogBuilder.showProgressBarDlg(isMatching, progressTextHeader, max, R.string.put_in_background_text, listenerPositive).getDialog();
		// A restored run continues from its saved count instead of starting at zero.
		if (FacetonesProgressState.get().count > 0)
			dialogBuilder.initializeProgressBar(FacetonesProgressState.get().max, FacetonesProgressState.get().count);
		else
			dialogBuilder.initializeProgressBar(FacetonesProgressState.get().max);
		// Back on the bar asks for cancel confirmation.
		progressDialog.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				showDialog(DIALOG_REFRESH_CANCEL);
			}
		});
	}

	private void updateNotificationProgressBar(int max, int progress, int notifyType)
	{
		// Posts only while in the background; any other notify type uses the picture wording.
		if (Settings.getIsInBackground(this))
		{
			int notifyTickerTextId;
			int notifyTextId;
			switch (notifyType)
			{
				case FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD:
					notifyTickerTextId = R.string.setup_notification_pictures_ticker;
					notifyTextId = R.string.setup_notification_pictures;
					break;
				case FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM:
					notifyTickerTextId = R.string.setup_notification_matching_ticker;
					notifyTextId = R.string.setup_notification_matching;
					break;
				case FacetonesProgressState.NOTIFY_TYPE_COMPLETE:
					notifyTickerTextId = R.string.setup_notification_done_ticker;
					notifyTextId = R.string.setup_notification_done;
					break;
				default:
					notifyTickerTextId = R.string.setup_notification_pictures_ticker;
					notifyTextId = R.string.setup_notification_pictures;
					break;
			}
			CharSequence tickerText = getString(notifyTickerTextId);
			CharSequence inteterminateText = getString(R.string.setup_notification_inteterminate);
			CharSequence notifyText;
			// The percentage uses integer math: 37 of 120 gives 3700 / 120 = 30, shown as "30% ".
			// With max at 0 or below, or a negative count, the indeterminate text is used instead.
			if (progress >= 0 && max > 0)
			{
				String progressText = progress * 100 / max + "% ";
				notifyText = progressText + getString(notifyTextId);
			}
			else
			{
				notifyText = inteterminateText;
			}

			notification = new Notification(R.drawable.bg_notifiction_icon_top_trey, tickerText, System.currentTimeMillis());

			notification.setLatestEventInfo(getActivityInstance(), tickerText, notifyText, contentIntent);

			Intent notificationIntent = new Intent(this, MatcherActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;

			notification.setLatestEventInfo(getApplicationContext(), tickerText, notifyText, contentIntent);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(Settings.SYNC_FRIENDS_NOTIFICATION, notification);
		}
	}
}
