/*
 * Debounces connectivity broadcasts before passing them to NetworkManager.resetNetworkReachable.
 * The first broadcast, or one arriving more than TIME_PERIOD after the last handled update, is
 * applied at once. Any broadcast inside that window cancels the pending Timer and schedules
 * resetTask one period later, so a burst collapses into one delayed check. Static fields hold the
 * last context, the update time, and the type and connection flag last applied, shared between the
 * caller's thread and the Timer thread.
 */
package ru.tellevan.android.mttphone.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import ru.tellevan.android.mttphone.MTTPhoneService;

public class SupportNetworkManager {

	public static void onReset(Context context, Intent intent) {
		SupportNetworkManager.context = context;
		long time = System.currentTimeMillis();
		
		// Example: last update at 5000 ms, broadcast at 5800 ms gives 6000 < 5800 false, so the
		// check is deferred to about 6800 ms. A gap of exactly 1000 ms is still deferred.
		if ((timeLastUpdate == -1) || (timeLastUpdate + TIME_PERIOD < time)) {
            // The stamp is set before the readiness check, so a broadcast received while the
            // service is not ready still opens a one-second window.
            timeLastUpdate = System.currentTimeMillis();
            Log.v("no timer", "start");
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            int beamNetworkInfo = NetworkManager.getType(info);
            ru.tellevan.android.system.Log.i("Network info [", info, "]");
            if (!MTTPhoneService.isReady()) {
                ru.tellevan.android.system.Log.i("Network broadcast received while MTTPhone service not ready");
            } else {
            	boolean isConn = NetworkManager.isInternetConnectionEnabled(context);
            	
            	beamGlobalNetworkInfo = beamNetworkInfo;
            	isGlobalConnection = isConn;
            	
            	// This immediate path does not cancel a task already scheduled, so that task may
            	// still run later. It acts only if the state differs from what was just recorded.
            	NetworkManager.resetNetworkReachable(beamNetworkInfo, isConn);
            	
            	timeLastUpdate = System.currentTimeMillis();
            }
		} else {
            // repeated broadcasts within TIME_PERIOD are debounced into one delayed check
            timer.cancel();
            timer.purge();
            
            // A cancelled Timer cannot schedule again, so a fresh one replaces it each time.
            timer = new Timer();
            
			resetTask task = new resetTask();
			timer.schedule(task, TIME_PERIOD);
		}
	}
	
	private static final long TIME_PERIOD = 1 * 1000;
	/**
	 * -1 marks that no broadcast has been handled yet, which forces immediate handling.
	 */
	private static long timeLastUpdate = -1;

	/**
	 * Last context passed to onReset, used later by resetTask on the Timer thread.
	 */
	private static Context context = null;
	
	private static Timer timer = new Timer();
	
	private static boolean isGlobalConnection = false;
	/**
	 * TYPE_UNKNOWN here makes the next delayed check always apply its result.
	 */
	private static int beamGlobalNetworkInfo = NetworkManager.TYPE_UNKNOWN;
	
	static class resetTask extends TimerTask { 
	    public void run() {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            int beamNetworkInfo = NetworkManager.getType(info);
            if (!MTTPhoneService.isReady()) {
                ru.tellevan.android.system.Log.i("Network broadcast received while MTTPhone service not ready");
            } else {
            	boolean isConn = NetworkManager.isInternetConnectionEnabled(context);
            	
            	// Example: recorded (TYPE_WIFI, true) and now (TYPE_WIFI, true) gives no update,
            	// while now (TYPE_3G, true) applies and records the new state.
            	if ((beamGlobalNetworkInfo == NetworkManager.TYPE_UNKNOWN) || (isConn != isGlobalConnection) || (beamNetworkInfo != beamGlobalNetworkInfo)) {
            		beamGlobalNetworkInfo = beamNetworkInfo;
                	isGlobalConnection = isConn;
                	
                	NetworkManager.resetNetworkReachable(beamNetworkInfo, isConn);
                	
                	timeLastUpdate = System.currentTimeMillis();
            	}
            }
	    }
    }
}
