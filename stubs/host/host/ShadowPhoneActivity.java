/*
 * The phone's managed dialogs (a device stand-in): Robolectric's ShadowActivity.showDialog calls
 * onPrepareDialog only when it first creates a dialog; a phone calls it before every show, so a
 * cached dialog is prepared again here before it is shown. Used through host.PhoneRunner.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Activity.class)
public class ShadowPhoneActivity extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog cached = getDialogById(id);
		if (cached != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, cached), ClassParameter.from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}
}
