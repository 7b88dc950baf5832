/*
 * Stand-in for the phone's toasts: a Robolectric shadow of android.widget.Toast, registered in
 * robolectric.properties. Robolectric's ShadowToast makes every text toast text-only (getView()
 * null), as Android does for apps that target Android 11 (R) or later. An app with an older target
 * SDK gets the toast's view, Android's own text-toast layout with the text, as on a phone.
 */
package stubs;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowPhoneToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getResources().getText(resId), duration);
	}

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
			toast.setView(ToastPresenter.getTextToastView(context, text));
		}
		return toast;
	}
}
