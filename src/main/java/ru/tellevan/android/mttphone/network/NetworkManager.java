/*
 * Classifies the active Android network and pushes connectivity changes into the phone core.
 * getType maps a NetworkInfo's type and subtype names to the TYPE_* codes. The
 * isInternetConnectionEnabled overloads decide whether a usable connection exists, optionally
 * requiring Wi-Fi. On a change, resetSIPRegistration switches registration on or off through the
 * default proxy config, and resetNetworkReachable(int, boolean) toggles core reachability and
 * notifies MTTPhoneService. As a BroadcastReceiver it hands every broadcast to
 * SupportNetworkManager.onReset instead of acting directly.
 */
package ru.tellevan.android.mttphone.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.MTTPhoneService;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneProxyConfig;
import ru.tellevan.android.mttphone.library.R;
import ru.tellevan.android.system.Log;

public class NetworkManager extends BroadcastReceiver {
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_NONE = 0;
	public static final int TYPE_ETHERNET = 1;
	public static final int TYPE_WIFI = 2;
	/**
	 * The generation codes are distinct bits, so TYPE_MOBILE is 4 | 8 | 16 = 28.
	 */
	public static final int TYPE_2G = 4;
	public static final int TYPE_3G = 8;
	public static final int TYPE_4G = 16;
	public static final int TYPE_MOBILE = TYPE_2G | TYPE_3G | TYPE_4G;
	
	/**
	 * These names are compared against lowercased NetworkInfo type and subtype names in getType.
	 */
	public static final String MOBILE = "mobile";
	public static final String WIFI = "wifi";
	public static final String WIMAX = "wimax";
	public static final String GSM = "gsm";
	public static final String GPRS = "gprs";
	public static final String EDGE = "edge";
	public static final String CDMA = "cdma";
	public static final String UMTS = "umts";
	public static final String ONEXRTT = "1xrtt";
	public static final String EHRPD = "ehrpd";
	public static final String HSUPA = "hsupa";
	public static final String HSDPA = "hsdpa";
	public static final String HSPA = "hspa";
	public static final String UMB = "umb";
	public static final String LTE = "lte";
	public static final String HSPA_PLUS = "hspa+";

	/***
     * проверяет подключение к интернету
     * 
     * @param context контекст, в котором происходит проверка соединения
     */
    public static boolean isInternetConnectionEnabled(Context context) {
        boolean res = false;
        
        // A null context yields false without touching any system service.
        if (context != null) {
	        ConnectivityManager connectivityManager = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        
	        // With no active network this is null and the result is false. An active but
	        // unavailable network passes neither branch and also stays false.
	        NetworkInfo localNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        if (localNetworkInfo == null) {
	        	res = false;
	        } else if (localNetworkInfo.isAvailable()) {
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        	// The Wi-Fi-only preference is read as false when unset. When it is true, any
	        	// non-Wi-Fi connection counts as none, e.g. an available LTE network returns
	        	// false.
	        	if (prefs.getBoolean(context.getString(R.string.pref_onlywifi_key), false) == true) {
	        		if (NetworkManager.getType(localNetworkInfo) == NetworkManager.TYPE_WIFI) {
	        			res = true;
	        		} else {
	        			res =  false;
	        		}
	        	} else {
	        		res =  true;
	        	}
	        }
        }
        
        return res;
    }
    
    /***
     * проверяет подключение к интернету
     * 
     * @param connectivityManager менеджер соединений, через который происходит проверка
     * @param onlyWiFi учитывать только подключение по Wi-Fi
     */
    public static boolean isInternetConnectionEnabled(ConnectivityManager connectivityManager, Boolean onlyWiFi) {
        boolean res = false;
        
        NetworkInfo localNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (localNetworkInfo == null) {
        	res = false;
        } else if (localNetworkInfo.isAvailable()) {
        	// Comparing the Boolean with true unboxes it, so onlyWiFi must be non-null, and
        	// connectivityManager must be non-null as well.
        	if (onlyWiFi == true) {
        		if (NetworkManager.getType(localNetworkInfo) == NetworkManager.TYPE_WIFI) {
        			res = true;
        		} else {
        			res =  false;
        		}
        	} else {
        		res =  true;
        	}
        }
        
        return res;
    }
    
    /**
     * Return the type of the active Internet connection
     * 
     * @return one of the TYPE_* codes of this class, TYPE_NONE if there is
     *         no available connection
     */
    public static int getNetworkType(Context context) {
    	// Starts at TYPE_NONE, so a missing or unavailable network reports TYPE_NONE. An available
    	// network whose names getType does not recognise reports TYPE_UNKNOWN instead. Unlike
    	// isInternetConnectionEnabled, a null context is not guarded here.
    	int res = TYPE_NONE;
    	
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo localNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if ((localNetworkInfo != null) && (localNetworkInfo.isAvailable())) {
        	res = NetworkManager.getType(localNetworkInfo);
        }
        
        return res;
    }
    
    /**
     * Check if the connection is mobile or not
     * 
     * @return true if 2G, 3G, 4G or TYPE_MOBILE, false otherwise
     */
    public static boolean networkIsMobile(int type) {
    	// This tests exact equality, not bits: a combined value such as TYPE_2G | TYPE_3G (12)
    	// returns false, and only 4, 8, 16 and 28 return true.
    	return ((type == TYPE_2G) || (type == TYPE_3G) || (type == TYPE_4G) || (type == TYPE_MOBILE));
    }

	public static int getType(NetworkInfo info){		
		// Type names other than wifi and mobile, such as "wimax", and mobile subtypes found in
		// none of the lists below keep TYPE_UNKNOWN.
		int result = TYPE_UNKNOWN;
		
		if (info != null) {			
			String type = info.getTypeName();			
			// Names are lowercased before comparing, so upper-case names such as "WIFI" still
			// match.
			if(type.toLowerCase().equals(WIFI)){				
				result = TYPE_WIFI;			
			} else if(type.toLowerCase().equals(MOBILE)){				
				// For mobile networks the subtype name picks the generation, e.g. "HSDPA"
				// lowercases to "hsdpa" and gives TYPE_3G, while "LTE" gives TYPE_4G.
				type = info.getSubtypeName();				
				if (type.toLowerCase().equals(GSM) || 
						type.toLowerCase().equals(GPRS) || 
						type.toLowerCase().equals(EDGE)){					
					result = TYPE_2G;				
				} else if(type.toLowerCase().startsWith(CDMA) ||
						type.toLowerCase().equals(UMTS) ||					
						type.toLowerCase().equals(ONEXRTT) ||					
						type.toLowerCase().equals(EHRPD) ||					
						type.toLowerCase().equals(HSUPA) ||					
						type.toLowerCase().equals(HSDPA) ||					
						type.toLowerCase().equals(HSPA) ||					
						type.toLowerCase().equals(UMB) ||					
						type.toLowerCase().equals(HSPA_PLUS)){					
					result = TYPE_3G;				
				} else if(type.toLowerCase().equals(LTE)){					
					result = TYPE_4G;				
				}			
			}		
		} else {
			// A null NetworkInfo, which getActiveNetworkInfo returns when no network is active,
			// maps to TYPE_NONE rather than TYPE_UNKNOWN.
			result = TYPE_NONE;
		}		
		
		return result;
	}
	
    /***
     * сбрасываем сетевое подключение при изменении сети
     * 
     * @param context
     */
    public static void resetNetworkReachable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        Log.i("Network info [", info, "]");
        // While the service is not ready the change is only logged, and neither registration nor
        // reachability is touched.
        if (!MTTPhoneService.isReady()) {
            Log.i("Network broadcast received while MTTPhone service not ready");
        } else {
        	boolean isConn = NetworkManager.isInternetConnectionEnabled(context);
        	// Registration is reset before reachability is toggled. Both use the same isConn,
        	// which honours the Wi-Fi-only preference, while the type passed on comes from the raw
        	// active network.
        	NetworkManager.resetSIPRegistration(isConn);
            NetworkManager.resetNetworkReachable(NetworkManager.getType(info), isConn);
        }
    }

    /**
     * beamNetworkInfo is a TYPE_* code and is forwarded to the service only when isConn is true.
     * Nothing happens when MTTPhoneManager.getLc() returns null.
     */
    public static void resetNetworkReachable(int beamNetworkInfo, boolean isConn) {
        MTTPhoneCore mcMaybe = MTTPhoneManager.getLc();
        if (mcMaybe != null) {
            // On losing the connection, any current call is terminated first, then the core is
            // marked unreachable and GlobalOff is reported.
            if (!isConn) {
                MTTPhoneCall cc = mcMaybe.getCurrentCall();
                if (cc != null) {
                    mcMaybe.terminateCall(cc);
                }
                mcMaybe.setNetworkReachable(false);
                MTTPhoneService.instance().onGlobalStateChanged(MTTPhoneCore.GlobalState.GlobalOff);
            } else {            	
                // On reconnecting, reachability and GlobalOn are set before the connection type is
                // reported.
                mcMaybe.setNetworkReachable(true);
                MTTPhoneService.instance().onGlobalStateChanged(MTTPhoneCore.GlobalState.GlobalOn);
                MTTPhoneService.instance().onConnectionTypeReceived(beamNetworkInfo);
            }
        }
    }
    
    /**
     * Both branches bracket the change between edit() and done(). done() still runs when
     * enableRegister throws, because the exception is caught and only printed.
     */
    public static void resetSIPRegistration(boolean isConn) {
    	if (isConn) {
            MTTPhoneCore mcMaybe = MTTPhoneManager.getLc();
            if (mcMaybe != null) {
	        	MTTPhoneProxyConfig cfg = mcMaybe.getDefaultProxyConfig();
	        	if (cfg != null) {
	        		cfg.edit();
	        		// Connected: registration is enabled with an expiry of 15.
	        		cfg.setExpires(15);
	        		try {
						cfg.enableRegister(true);
					} catch (MTTPhoneCoreException e) {
						e.printStackTrace();
					}
	        		cfg.done();
	        		Log.i("sip registration", "success true");
	        	}
            }
    	} else {
    		MTTPhoneCore mcMaybe = MTTPhoneManager.getLc();
            if (mcMaybe != null) {
	        	MTTPhoneProxyConfig cfg = mcMaybe.getDefaultProxyConfig();
	        	if (cfg != null) {
	        		cfg.edit();
	        		// Disconnected: the expiry is set to 0 and registration is disabled.
	        		cfg.setExpires(0);
	        		try {
						cfg.enableRegister(false);
					} catch (MTTPhoneCoreException e) {
						e.printStackTrace();
					}
	        		cfg.done();	        		
	        		Log.i("sip registration", "success false");
	        	}
            }    		
    	}
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts go through SupportNetworkManager's debounce. That path calls
		// resetNetworkReachable(int, boolean) but never resetSIPRegistration, which only the
		// Context overload of resetNetworkReachable calls.
		SupportNetworkManager.onReset(context, intent);
	}
}
