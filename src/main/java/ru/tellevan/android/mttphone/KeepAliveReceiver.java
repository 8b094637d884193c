/*
 * Switches the phone core's keep-alive on when the screen turns on and off when it turns off.
 * Broadcasts that arrive before the service is ready are logged and ignored.
 */
package ru.tellevan.android.mttphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.tellevan.android.system.Log;

public class KeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (!MTTPhoneService.isReady()) {
			Log.i("Keep alive broadcast received while MTTPhone service not ready");
			return;
		}
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
			MTTPhoneManager.getLc().enableKeepAlive(true);
		} else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
			MTTPhoneManager.getLc().enableKeepAlive(false);
		}
	}
}
