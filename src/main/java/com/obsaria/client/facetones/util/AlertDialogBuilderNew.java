package com.obsaria.client.facetones.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivilor.shared.Log;
import com.obsaria.client.facetones.R;

/**
 * Same single-dialog pattern as AlertDialogBuilder, built on new_custom_dialog. Buttons are
 * ImageButtons whose look comes from a background drawable.
 */
public class AlertDialogBuilderNew {
	private Activity owner;
	private Dialog dialog;

	/**
	 * Builds a new alert dialog based on a built-in layout file.
	 * 
	 * @param owner
	 *            the activity that owns this dialog
	 * @param hasTitle
	 *            true to show a title, false to not show a title
	 */
	public AlertDialogBuilderNew(Activity owner, boolean hasTitle) {
		this.owner = owner;
		createDialog(hasTitle);
	}

	private void createDialog(boolean hasTitle) {
		dialog = null;
		dialog = new Dialog(owner, R.style.ThemeCustomDialog);

		View dialogView;

		try {
			dialogView = owner.getLayoutInflater().inflate(R.layout.new_custom_dialog, null,
			        false);
		} catch (Exception e) {
			Log.log("ERROR", e.getMessage());
			return;
		}

		// The feature must be requested before setContentView below.
		if (!hasTitle)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(dialogView);
		dialog.setOwnerActivity(owner);
	}

	/**
	 * btnBgrId is a drawable id, applied as the button background.
	 */
	public AlertDialogBuilderNew showInfoDlg(String strText, int btnBgrId,
            View.OnClickListener positiveListener) {
		createDialog(false);

		TextView text = (TextView) dialog.findViewById(R.id.strDlgText);
		text.setText(strText);

		setButtonParams(R.id.btnOk, btnBgrId, positiveListener);

		return this;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public AlertDialogBuilderNew showToolTipDlg(String strTopText, String strNoteText,
            View.OnClickListener positiveListener) {
		createDialog(false);

		TextView topText = (TextView) dialog.findViewById(R.id.strDlgText);
		topText.setText(strTopText);

		TextView noteText = (TextView) dialog.findViewById(R.id.strDlgSecondText);
		noteText.setVisibility(View.VISIBLE);

		noteText.setText(strNoteText);

		// Only the listener is set, so the layout's own btnOk background stays.
		ImageButton button = (ImageButton) dialog.findViewById(R.id.btnOk);
		button.setOnClickListener(positiveListener);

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
	public AlertDialogBuilderNew showErrorDlg(String titleText,
            View.OnClickListener positiveListener) {
		createDialog(false);

		TextView topText = (TextView) dialog.findViewById(R.id.strDlgText);

		topText.setText(titleText);

		setButtonParams(R.id.btnOk, R.drawable.button_ok, positiveListener);

		return this;
	}

	/**
	 * Does not change visibility, so btnOk must already be visible in the layout.
	 */
	private AlertDialogBuilderNew setButtonParams(int btnId, int btnBgrId,
            View.OnClickListener listener) {
		ImageButton button = (ImageButton) dialog.findViewById(btnId);
		button.setBackgroundResource(btnBgrId);
		button.setOnClickListener(listener);

		return this;
	}
}
