package com.obsaria.client.facetones.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;
import com.obsaria.client.facetones.R;

/**
 * Wraps one Dialog at a time. Every show* method calls createDialog first, which replaces the
 * previous dialog, so call getDialog() after the show* call. The progress fields carry state
 * between the show, initialize and increment calls.
 */
public class AlertDialogBuilder {
	private Activity owner;
	private Dialog dialog;
	/**
	 * The overloads do not share a rule. initializeProgressBar starts at 1 with maxProgress = max
	 * - 1, while showProgressBarDlgWithButton starts at 0 with maxProgress = max.
	 */
	int currProgress = 0;
	int maxProgress = 0;
	ProgressBar progressBar = null;
	ProgressBar progressSpinner = null;
	private boolean mIsMatching = false;

	/**
	 * Builds a new alert dialog based on a built-in layout file.
	 * 
	 * @param owner
	 *            the activity that owns this dialog
	 * @param hasTitle
	 *            true to show a title, false to not show a title
	 */
	public AlertDialogBuilder(Activity owner, boolean hasTitle) {
		this.owner = owner;
		createDialog(hasTitle);
	}

	private void createDialog(boolean hasTitle) {
		// The earlier dialog is only dropped, not dismissed. A caller still showing it must
		// dismiss it.
		dialog = null;
		dialog = new Dialog(owner, R.style.ThemeCustomDialog);

		View dialogView;

		try {
			dialogView = owner.getLayoutInflater().inflate(
					R.layout.custom_dialog, null, false);
		} catch (Exception e) {
			// On inflation failure the error is logged and the new dialog is left without a
			// content view. The show* lookups on it then find no views.
			Log.log("ERROR", e.getMessage());
			return;
		}

		// Android requires window features to be requested before setContentView, so this must
		// stay above it.
		if (!hasTitle) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(dialogView);
		dialog.setOwnerActivity(owner);
	}

	/**
	 * Like createDialog(boolean) but with a caller-chosen layout. It does not call
	 * setCanceledOnTouchOutside, so the theme's default applies to these layouts.
	 */
	private void createDialog(boolean hasTitle, int dialogID) {
		dialog = null;
		dialog = new Dialog(owner, R.style.ThemeCustomDialog);

		View dialogView;

		try {
			dialogView = owner.getLayoutInflater().inflate(dialogID, null,
					false);
		} catch (Exception e) {
			Log.log("ERROR", e.getMessage());
			return;
		}

		if (!hasTitle) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		dialog.setContentView(dialogView);
		dialog.setOwnerActivity(owner);
	}

	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * Currently does nothing.
	 */
	private void setFont(boolean large, TextView textToView) {
	}

	/**
	 * Displays two buttons: Yes/No for match, No forever/All forever for
	 * show/don't-show
	 * 
	 * @param contact
	 * @param positiveListener
	 * @param negativeListener
	 * @param dontAskListener
	 * @param neverAskListener
	 * @return
	 */
	public AlertDialogBuilder showPostCallPopup(String contact,
			View.OnClickListener positiveListener,
			View.OnClickListener negativeListener,
			View.OnClickListener dontAskListener,
			View.OnClickListener neverAskListener) {
		createDialog(false);

		LinearLayout layout = (LinearLayout) dialog
				.findViewById(R.id.layout_buttons);
		layout.setVisibility(View.VISIBLE);

		TextView topText = (TextView) dialog.findViewById(R.id.top_txt);
		topText.setVisibility(View.VISIBLE);

		setFont(false, topText);

		// Substitutes the contact into the "[[contact]]" placeholder of the resource string.
		String displayText = MivilorUtilities.replace(
				owner.getString(R.string.ringbye_facetones), "[[contact]]",
				contact);
		topText.setText(displayText);

		setButtonParams(R.id.positive_button, R.string.yes_match,
				positiveListener);
		setButtonParams(R.id.negative_button, R.string.no_match,
				negativeListener);
		setButtonParams(R.id.dont_ask_button,
				R.string.do_not_show_again_contact, dontAskListener);
		setButtonParams(R.id.never_ask_button,
				R.string.do_not_show_again_ever, neverAskListener);

		return this;
	}

	/**
	 * Shows the help dialog which contains the help string.
	 * 
	 * @return a dialog containing a TextView with a help string
	 */
	public AlertDialogBuilder showHelpDlg() {
		createDialog(false, R.layout.facebook_help);

		// The build number is passed as a format argument to the help string.
		String helpText = owner.getString(R.string.facetones_help_text,
				owner.getString(R.string.build_number));
		TextView txView = (TextView) dialog.findViewById(R.id.help_text);
		txView.setText(helpText);
		setFont(false, txView);

		return this;
	}

	/**
	 * Shows the explain dialog which contains the intro message.
	 * 
	 * @param dismissListener
	 *            The code to execute when the dismiss button is clicked
	 * @param cancelListener
	 *            not used
	 * @return a dialog containing a TextView with a help string
	 */
	public AlertDialogBuilder showExplainDlg(
			View.OnClickListener dismissListener,
			View.OnClickListener cancelListener) {
		// cancelListener is never attached to any view.
		createDialog(false, R.layout.facebook_help);

		String helpText = owner.getString(R.string.intro_message);

		TextView txView = (TextView) dialog.findViewById(R.id.help_text);
		txView.setText(helpText);

		Button dismissButton = (Button) dialog.findViewById(R.id.help_dismiss_btn);
		dismissButton.setVisibility(View.VISIBLE);
		dismissButton.setOnClickListener(dismissListener);

		setFont(false, txView);

		return this;
	}

	/**
	 * Shows a spinner progress wheel with a message underneath.
	 * 
	 * @param titleText
	 * @return
	 */
	public AlertDialogBuilder showSpinnerProgress(String titleText) {
		createDialog(false);

		LinearLayout layout = (LinearLayout) dialog
				.findViewById(R.id.layout_progress);
		layout.setVisibility(View.VISIBLE);

		// The spinner view is not stored in progressBar, so the increment methods do not drive it.
		ProgressBar progress = (ProgressBar) dialog
				.findViewById(R.id.progressbar_Horizontal);
		progress.setVisibility(View.VISIBLE);

		TextView progressText = (TextView) dialog
				.findViewById(R.id.custom_dialog_progress_text);
		progressText.setVisibility(View.VISIBLE);
		progressText.setText(titleText);
		return this;
	}

	/**
	 * Displays a message with an OK button and a checkbox.
	 * 
	 * @param titleText
	 * @param checkboxText
	 * @param positiveListener
	 *            , an event handler to execute when the button is clicked
	 * @return
	 */
	public AlertDialogBuilder showPostRefreshDlg(String titleText,
			String checkboxText, View.OnClickListener positiveListener) {
		createDialog(false);

		TextView topText = (TextView) dialog.findViewById(R.id.top_txt);
		topText.setVisibility(View.VISIBLE);

		setFont(false, topText);
		topText.setText(titleText);

		setButtonParams(R.id.centered_button, R.string.ok, positiveListener);

		CheckBox chBox = (CheckBox) dialog.findViewById(R.id.bottom_checkbox);
		chBox.setText(checkboxText);
		chBox.setVisibility(View.VISIBLE);

		// Adds 10dp of left padding, converted to pixels and rounded to nearest. For example,
		// density 1.5 gives (int)(15 + 0.5) = 15 px and density 2.0 gives 20 px.
		final float scale = owner.getResources().getDisplayMetrics().density;
		chBox.setPadding(chBox.getPaddingLeft()
				+ (int) (10.0f * scale + 0.5f), chBox.getPaddingTop(),
				chBox.getPaddingRight(), chBox.getPaddingBottom());

		setFont(false, chBox);

		return this;
	}

	/**
	 * Displays an error message with an OK button.
	 * 
	 * @param titleText
	 * @param positiveListener
	 *            , an event handler to execute when the button is clicked
	 * @return
	 */
	public AlertDialogBuilder showErrorDlg(String titleText,
			View.OnClickListener positiveListener) {
		createDialog(false);

		TextView topText = (TextView) dialog.findViewById(R.id.top_txt);
		topText.setVisibility(View.VISIBLE);

		setFont(false, topText);
		topText.setText(titleText);

		setButtonParams(R.id.centered_button, R.string.ok, positiveListener);

		return this;
	}

	public AlertDialogBuilder showToolTipDlg(String strTopText, String strNoteText,
			View.OnClickListener positiveListener) {
		createDialog(false);

		TextView topText = (TextView) dialog.findViewById(R.id.top_txt);
		topText.setVisibility(View.VISIBLE);

		setFont(false, topText);
		topText.setText(strTopText);

		// The progress_text view is reused to hold the note.
		TextView noteText = (TextView) dialog.findViewById(R.id.progress_text);
		noteText.setVisibility(View.VISIBLE);

		setFont(false, noteText);
		noteText.setText(strNoteText);
		LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// These margins are raw pixels, not dp.
		noteParams.setMargins(0, 12, 0, 0);
		noteText.setLayoutParams(noteParams);

		Button button = (Button) dialog.findViewById(R.id.centered_bottom_button);
		
		button.setText(R.string.ok);
		button.setOnClickListener(positiveListener);
		button.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(0, 24, 0, 10);
		buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
		button.setGravity(Gravity.CENTER_HORIZONTAL);
		button.setTextAppearance(owner,android.R.style.TextAppearance_Medium);
		button.setLayoutParams(buttonParams);
		return this;
	}
	
	/**
	 * Displays an message with an OK button.
	 * 
	 * @param titleText
	 * @param positiveListener
	 *            , an event handler to execute when the button is clicked
	 * @return
	 */
	public AlertDialogBuilder showInfoDlg(String titleText, int butTxtId,
			View.OnClickListener positiveListener) {
		createDialog(false);

		TextView topText = (TextView) dialog.findViewById(R.id.top_txt);
		topText.setVisibility(View.VISIBLE);

		setFont(false, topText);
		topText.setText(titleText);

		// butTxtId is a string resource id, set as the button text.
		setButtonParams(R.id.centered_button, butTxtId, positiveListener);

		return this;
	}

	/**
	 * Shows a progress bar or spinner depending if a max value was
	 * specified.
	 * 
	 * @param titleText
	 * @param max
	 *            value, if set to -1, it will show a spinner progress instead
	 *            of a progress bar
	 * @param bottomBtnTextId
	 * @param listener
	 * @return
	 */
	public AlertDialogBuilder showProgressBarDlg(boolean isMatching, String titleText, int max,
			int bottomBtnTextId, View.OnClickListener listener) {
		createDialog(false);

		TextView topText = (TextView) dialog.findViewById(R.id.top_txt);
		topText.setVisibility(View.VISIBLE);

		setFont(true, topText);
		topText.setText(titleText);

		// This must be set before initializeProgressBar, which picks the progress text by it.
		mIsMatching = isMatching;
		
		initializeProgressBar(max);

		// A value of -1 means no bottom button. Unlike most show* methods, this one shows the
		// dialog itself.
		if (bottomBtnTextId != -1)
		{
			setButtonParams(R.id.centered_bottom_button, bottomBtnTextId,
					listener);
		}

		dialog.show();
		return this;
	}

	/**
	 * A max of -1 selects the spinner inside layout_progress. Any other max selects progress_bar.
	 * The bar's max is max, but the text uses maxProgress = max - 1. For example, max 11 puts the
	 * bar at 1 of 11 and the count at 1 of 10.
	 */
	public void initializeProgressBar(int max) {
		currProgress = 1;
		maxProgress = max - 1;
		// Hide the previously chosen indicator before reassigning, so only one is ever visible.
		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);

		if (max == -1) {
			dialog.findViewById(R.id.layout_progress).setVisibility(
					View.VISIBLE);

			progressBar = (ProgressBar) dialog
					.findViewById(R.id.progressbar_Horizontal);
		} else {
			dialog.findViewById(R.id.layout_progress).setVisibility(
					View.GONE);

			progressBar = (ProgressBar) dialog
					.findViewById(R.id.progress_bar);
			progressBar.setMax(max);
			progressBar.setProgress(currProgress);

			TextView progTxt = (TextView) dialog
					.findViewById(R.id.progress_text);
			progTxt.setVisibility(View.VISIBLE);
			if (mIsMatching)
				progTxt.setText(owner.getString(R.string.matching, 0));
			else
				progTxt.setText("0 % complete.");
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * With max 1, maxProgress is 0 and the percentage shows 100.
	 * Example: max 11 and current 5 give maxProgress 10, 50% and "5 of 10 friends", with the bar
	 * at 5 of 11.
	 */
	public void initializeProgressBar(int max, int current) {
		currProgress = current;
		maxProgress = max - 1;
		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);

		if (max == -1) {
			dialog.findViewById(R.id.layout_progress).setVisibility(
					View.VISIBLE);

			progressBar = (ProgressBar) dialog
					.findViewById(R.id.progressbar_Horizontal);
		} else {
			dialog.findViewById(R.id.layout_progress).setVisibility(
					View.GONE);

			progressBar = (ProgressBar) dialog
					.findViewById(R.id.progress_bar);
			progressBar.setMax(max);
			progressBar.setProgress(currProgress);

			TextView progTxt = (TextView) dialog
					.findViewById(R.id.progress_text);
			progTxt.setVisibility(View.VISIBLE);
			int percentage = maxProgress == 0 ? 100 : currProgress * 100 / maxProgress;
			if (mIsMatching)
				progTxt.setText(owner.getString(R.string.matching,
						percentage));
			else
				progTxt.setText(percentage + "% (" + currProgress
						+ " of " + maxProgress + " friends)");

			progressBar.setProgress(currProgress);
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	public AlertDialogBuilder showProgressBarDlgWithButton(String titleText,
			int max, int btnTxtId, View.OnClickListener listener) {
		createDialog(false);

		TextView topText = (TextView) dialog.findViewById(R.id.top_txt);

		topText.setVisibility(View.VISIBLE);
		setFont(true, topText);
		topText.setText(titleText);

		progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);

		progressBar.setVisibility(View.VISIBLE);
		progressBar.setMax(max);
		// Here maxProgress equals max and counting starts at 0. mIsMatching keeps whatever an
		// earlier call set.
		currProgress = 0;
		maxProgress = max;
		progressBar.setProgress(currProgress);

		TextView progTxt = (TextView) dialog.findViewById(R.id.progress_text);
		progTxt.setVisibility(View.VISIBLE);
		progTxt.setText(("0/" + maxProgress + " 0%"));

		dialog.findViewById(R.id.centered_bottom_button).setVisibility(
				View.VISIBLE);
		setButtonParams(R.id.centered_bottom_button, btnTxtId, listener);
		dialog.show();

		return this;
	}

	/**
	 * Displays a message with a yes and a no button in an alert dialog with an
	 * optional title
	 * 
	 * @param text
	 * @param title
	 *            sets the title of the dialog (default is blank for no title)
	 * @param yesBtnResID
	 * @param noBtnResID
	 * @param positiveListener
	 * @param negativeListener
	 * @return this instance
	 */
	public AlertDialogBuilder showYesNoDlgWithBtn(String text, String title,
			int yesBtnResID, int noBtnResID, View.OnClickListener positiveListener,
			View.OnClickListener negativeListener) {
		createDialog(false);

		// title must be non-null. An empty title leaves the title view hidden.
		if (title.length() > 0) {
			TextView titleTxt = (TextView) dialog
					.findViewById(R.id.custom_dialog_title);
			titleTxt.setVisibility(View.VISIBLE);
			setFont(false, titleTxt);

			titleTxt.setText(title);
		}

		TextView topText = (TextView) dialog.findViewById(R.id.top_txt);
		topText.setVisibility(View.VISIBLE);

		setFont(false, topText);
		topText.setText(text);

		LinearLayout layout = (LinearLayout) dialog
				.findViewById(R.id.layout_buttons);
		layout.setVisibility(View.VISIBLE);

		Button button = (Button) dialog.findViewById(R.id.positive_button);
		// The resource ids here are backgrounds, not text. The "no" action goes on neutral_button.
		button.setBackgroundResource(yesBtnResID);
		button.setOnClickListener(positiveListener);
		button.setVisibility(View.VISIBLE);

		button = (Button) dialog.findViewById(R.id.neutral_button);
		button.setBackgroundResource(noBtnResID);
		button.setOnClickListener(negativeListener);
		button.setVisibility(View.VISIBLE);

		return this;
	}

	/**
	 * Displays a message and a yes/no button.
	 * 
	 * @param text
	 * @param title
	 *            sets the title of the dialog (default is blank for no title)
	 * @param yesBtnTxtResID
	 * @param noBtnTxtResID
	 * @param positiveListener
	 * @param negativeListener
	 * @return this instance
	 */
	public AlertDialogBuilder showYesNoDlgWithTxt(String text, String title,
	        int yesBtnTxtResID, int noBtnTxtResID, View.OnClickListener positiveListener,
            View.OnClickListener negativeListener) {
		createDialog(false);

		if (title.length() > 0) {
			TextView titleTxt = (TextView) dialog
					.findViewById(R.id.custom_dialog_title);
			titleTxt.setVisibility(View.VISIBLE);
			setFont(false, titleTxt);

			titleTxt.setText(title);
		}

		TextView topText = (TextView) dialog.findViewById(R.id.top_txt);
		topText.setVisibility(View.VISIBLE);

		setFont(false, topText);
		topText.setText(text);

		LinearLayout layout = (LinearLayout) dialog
				.findViewById(R.id.layout_buttons);
		layout.setVisibility(View.VISIBLE);

		setButtonParams(R.id.positive_button, yesBtnTxtResID, positiveListener);
		setButtonParams(R.id.neutral_button, noBtnTxtResID, negativeListener);

		return this;
	}

	/**
	 * Displays a message and three button options
	 * 
	 * @param text
	 * @param largeButtonFonts
	 *            true to use larger button padding
	 * @param changeBtnTxtResID
	 * @param removeBtnTxtResID
	 * @param previewBtnTxtResID
	 * @param changeListener
	 * @param removeListener
	 * @param previewListener
	 * @return this instance
	 */
	public AlertDialogBuilder showChangeMatchDlg(String text, boolean largeButtonFonts,
	        int changeBtnTxtResID, int removeBtnTxtResID, int previewBtnTxtResID,
            View.OnClickListener changeListener, View.OnClickListener removeListener,
            View.OnClickListener previewListener) {
		createDialog(false);

		// These variables are named by button id, not by the final role. Below, preview text and
		// listener go on negative_button (remove) and remove's go on neutral_button (preview).
		Button change = (Button) dialog.findViewById(R.id.positive_button);
		Button remove = (Button) dialog.findViewById(R.id.negative_button);
		Button preview = (Button) dialog.findViewById(R.id.neutral_button);

		// Resize the buttons based on the requested font size.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// The base of 1 or 2 gives 10 or 20 px horizontal padding. The margins are 5 px either
		// way. All three buttons share one LayoutParams instance.
		int paddingBase = 1;

		if (largeButtonFonts) {
			paddingBase = 2;
			lp.setMargins(5, 5, 5, 5);
		} else {
			lp.setMargins(5, 5, 5, 5);
		}

		change.setPadding(paddingBase * 10, 5, paddingBase * 10, 5);
		change.setLayoutParams(lp);

		remove.setPadding(paddingBase * 10, paddingBase * 5, paddingBase * 10, 5);
		remove.setLayoutParams(lp);

		preview.setPadding(paddingBase * 10, 5, paddingBase * 10, 5);

		setFont(false, change);
		setFont(false, remove);
		setFont(false, preview);

		preview.setLayoutParams(lp);

		TextView topText = (TextView) dialog.findViewById(R.id.top_txt);
		topText.setVisibility(View.VISIBLE);
		setFont(true, topText);
		topText.setText(text);

		LinearLayout layout = (LinearLayout) dialog
				.findViewById(R.id.layout_buttons);
		layout.setVisibility(View.VISIBLE);

		dialog.findViewById(R.id.layout_buttons1)
				.setVisibility(View.VISIBLE);

		setButtonParams(R.id.positive_button, changeBtnTxtResID, changeListener);
		setButtonParams(R.id.neutral_button, removeBtnTxtResID, removeListener);
		setButtonParams(R.id.negative_button, previewBtnTxtResID, previewListener);

		return this;
	}

	/**
	 * Only valid for progress bars. Increments the progress by one and updates
	 * the progress text.
	 * 
	 * @return true if currProgress >= the progress bar maximum
	 */
	public boolean incrementProgress() {
		if (progressBar != null) {
			currProgress++;

			TextView progTxt = (TextView) dialog
					.findViewById(R.id.progress_text);
			// maxProgress is 0 after initializeProgressBar(1): that single item is all done.
			int percentage = maxProgress == 0 ? 100 : currProgress * 100 / maxProgress;
			if (mIsMatching)
				progTxt.setText(owner
						.getString(R.string.matching, percentage));
			else
				progTxt.setText(owner.getString(R.string.percentage_of_friends,
						percentage, currProgress, maxProgress));

			progressBar.setProgress(currProgress);

			return currProgress >= progressBar.getMax();
		}
		return false;
	}

	/**
	 * Sets the progress to the given value and updates the progress text.
	 * 
	 * @param currentCallIndex
	 * @return true if the progress reached the progress bar maximum
	 */
	public boolean incrementProgress(int currentCallIndex) {
		// Always re-fetches progress_bar, replacing a stored spinner reference.
		progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
		if (progressBar == null)
			return false;

		currProgress = currentCallIndex;
		TextView progTxt = (TextView) dialog.findViewById(R.id.progress_text);
		// When maxProgress is 0, nothing is updated and false is returned.
		if (maxProgress == 0)
			return false; // Division by zero
		int percentage = currProgress * 100 / maxProgress;
		if (mIsMatching)
			progTxt.setText(owner.getString(R.string.matching, percentage));
		else
			progTxt.setText(owner.getString(R.string.percentage_of_friends,
					percentage, currProgress, maxProgress));

		progressBar.setProgress(currProgress);

		return currProgress >= progressBar.getMax();
	}

	/**
	 * Returns true if the bottom checkbox was checked when the dialog was
	 * dismissed.
	 * 
	 * @return
	 */
	public boolean wasBottomCheckboxChecked() {
		// Reads the live view state. The views outlive dismissal, so this still works afterwards.
		CheckBox chBox = (CheckBox) dialog.findViewById(R.id.bottom_checkbox);
		return chBox.isChecked();
	}

	/**
	 * btnStringId is a string resource used as the text. The button is also made visible.
	 */
	private AlertDialogBuilder setButtonParams(int btnId, int btnStringId,
			View.OnClickListener listener) {
		Button button = (Button) dialog.findViewById(btnId);
		button.setText(btnStringId);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);

		return this;
	}
}
