/*
 * Builds a custom-themed preview pop-up for a contact, showing the contact's name, a picture
 * cropped to at most 180 by 180 pixels, and three buttons whose click listeners the caller
 * supplies. The Dialog is recreated from the preview_pop_up layout when the object is constructed
 * and again on every showPreviewDlg call, and the caller displays it through getDialog.
 */
package com.obsaria.client.facetones;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.mivilor.shared.Log;

public class DialogPreview {
    private Dialog dialog;
    private Activity owner;

    public DialogPreview(Activity owner, boolean showTitle) {
        this.owner = owner;
        createDialog(showTitle);
    }

    /**
     * Replaces any previous dialog. If inflating the layout fails, the method returns early and
     * leaves a dialog with no content view, title setting or size.
     */
    private void createDialog(boolean showTitle) {
        dialog = null;
        dialog = new Dialog(owner, R.style.ThemeCustomDialog);
        View v = null;
        try {
            v = owner.getLayoutInflater().inflate(R.layout.preview_pop_up, null, false);
        } catch (Exception e) {
            Log.log("ERROR", e.getMessage());
            return;
        }

        // requestWindowFeature must run before setContentView, which is why the title choice comes
        // first.
        if (!showTitle) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        dialog.setOwnerActivity(owner);
        WindowManager wm = (WindowManager) owner.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        // The dialog takes 79 percent of the display width using integer arithmetic, so a display
        // 1080 pixels wide gives 853 pixels.
        width = width * 79 / 100;
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public DialogPreview showPreviewDlg(String contact_name, Bitmap contact_image,
            android.view.View.OnClickListener inviteListener, android.view.View.OnClickListener un_matchListener,
            android.view.View.OnClickListener previewListener) {
        // Always builds the dialog without a title, whatever the constructor was given.
        createDialog(false);

        Button prevButton = (Button) dialog.findViewById(R.id.preview_button);
        Button unmatchButton = (Button) dialog.findViewById(R.id.un_match_button);
        Button inviteButton = (Button) dialog.findViewById(R.id.invite_button);
        TextView textView = (TextView) dialog.findViewById(R.id.contact_name);
        textView.setText(contact_name);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.contact_image);

        final int IMG_MAX_BOUND = 180;
        // Images shorter than the 180 bound are center-cropped to fill the view; taller ones keep
        // the scale type set in the layout.
        if (contact_image.getHeight() < IMG_MAX_BOUND) {
            imageView.setScaleType(ScaleType.CENTER_CROP);
        }

        // Takes the top-left region and clamps each side to 180, so a 300 by 120 image becomes 180
        // by 120.
        Bitmap croppedImage = Bitmap.createBitmap(contact_image, 0, 0,
                contact_image.getWidth() > IMG_MAX_BOUND ? IMG_MAX_BOUND : contact_image.getWidth(),
                contact_image.getHeight() > IMG_MAX_BOUND ? IMG_MAX_BOUND : contact_image.getHeight());

        imageView.setImageBitmap(croppedImage);
        prevButton.setOnClickListener(previewListener);
        unmatchButton.setOnClickListener(un_matchListener);
        inviteButton.setOnClickListener(inviteListener);
        // Returns this so calls can be chained; the dialog is not shown here.
        return this;
    }
}
