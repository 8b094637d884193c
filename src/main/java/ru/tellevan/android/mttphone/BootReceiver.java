package ru.tellevan.android.mttphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * At boot starts the phone service through MTTPhoneServiceStarter, if autostart is on.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (PhonePreferenceManager.getBoolean(R.string.pref_autostart_key, true, context)) {
			context.startService(new Intent(Intent.ACTION_MAIN).setClass(context, MTTPhoneServiceStarter.class));
		}
	}
}
