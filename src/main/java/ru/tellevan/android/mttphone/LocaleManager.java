package ru.tellevan.android.mttphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocaleManager extends BroadcastReceiver {
    /* 
     * If MTTPhoneService is not ready, nothing is done. If ready, MTTPhoneService is restarted.
     */
    @Override
	public void onReceive(Context context, Intent intent) {
		
        if (!MTTPhoneService.isReady()) {
		        return;
        }      
	
        // The service is stopped before it is started, so it is created anew. A service that is
        // not yet ready is left untouched.
        context.stopService(new Intent(Intent.ACTION_MAIN).setClass(context, MTTPhoneService.class));
        context.startService(new Intent(Intent.ACTION_MAIN).setClass(context, MTTPhoneService.class));
    }
}
