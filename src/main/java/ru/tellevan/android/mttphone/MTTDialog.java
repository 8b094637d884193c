package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Simple alert dialogs shown from the dialer actions.
 */
public class MTTDialog {

	/**
	 * Shows a message with a single button that closes it. A tab's activity has no window of its
	 * own to show a dialog in, so its parent shows it.
	 */
	public static void showSimpleAlertDialog(Context context, String message, String buttonText) {
		if (context instanceof Activity && ((Activity) context).getParent() != null) {
			context = ((Activity) context).getParent();
		}
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(buttonText, null)
			.show();
	}
}
