package ru.tellevan.android.mttphone.call.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.tellevan.android.mttphone.PhonePreferenceManager;

/**
 * Receives android.intent.action.NEW_OUTGOING_CALL. When the interception is allowed in the
 * settings and CallInterrupterManager decides the call is to be interrupted, the native call is
 * cancelled and MTTPhoneActivity opens with the dialog that offers a call through the application.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Another receiver may already have changed the number, so the result data comes first.
		String number = getResultData();
		if (number == null) {
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}
		if (number != null
				&& PhonePreferenceManager.isOutgoingCallInterrupterDialogAllowFromSettings(context)
				&& CallInterrupterManager.isOutgoingCallInterrupt(context, number)) {
			// A null result cancels the native call.
			setResultData(null);
			context.startActivity(CallInterrupterManager.getIntentActionCallToBeamWithDialog(context, number));
		}
	}
}
