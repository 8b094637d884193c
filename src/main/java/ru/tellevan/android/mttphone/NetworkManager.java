/*
 * Receives connectivity broadcasts and keeps the phone core in step with the network.
 * classifyNetwork turns a NetworkInfo into NETWORK_WIFI, a 2G, 3G or 4G flag, TYPE_UNKNOWN or
 * NETWORK_NONE; isNetworkUsable and getNetworkType apply it to the active network. A broadcast is
 * acted on only once MTTPhoneService reports ready. If the network is usable, the core is marked
 * reachable and the service set ONLINE with the new type. If the network is lost or not allowed,
 * any current call is ended, the core marked unreachable and the service set OFFLINE.
 */
package ru.tellevan.android.mttphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import ru.tellevan.android.mttphone.core.Logger;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;

public class NetworkManager extends BroadcastReceiver {
   /**
    * The non-negative types are bit flags; NETWORK_MOBILE is 4 | 8 | 16 = 28, the three mobile
    * generations together.
    */
   public static final int TYPE_UNKNOWN = -1;
   public static final int NETWORK_NONE = 0;
   public static final int NETWORK_OTHER = 1;
   public static final int NETWORK_WIFI = 2;
   public static final int NETWORK_2G = 4;
   public static final int NETWORK_3G = 8;
   public static final int NETWORK_4G = 16;
   public static final int NETWORK_MOBILE = 28;
   public static final String WIFI = "wifi";
   public static final String WIMAX = "wimax";
   public static final String MOBILE = "mobile";
   public static final String GSM = "gsm";
   public static final String GPRS = "gprs";
   public static final String EDGE = "edge";
   public static final String CDMA = "cdma";
   public static final String UMTS = "umts";
   public static final String HSPA = "hspa";
   public static final String HSUPA = "hsupa";
   public static final String HSDPA = "hsdpa";
   public static final String ONEXRTT = "1xrtt";
   public static final String EHRPD = "ehrpd";
   public static final String LTE = "lte";
   public static final String UMB = "umb";
   public static final String HSPA_PLUS = "hspa+";

   // Maps a network to Wi-Fi, a mobile generation, unknown or none
   private static int classifyNetwork(NetworkInfo info) {
      int type;
      // A null info gives NETWORK_NONE (0). Type and subtype names are compared in lower case, so
      // "WIFI" and "wifi" match alike.
      if (info != null) {
         String typeName = info.getTypeName();
         if(typeName.toLowerCase().equals("wifi")) {
            type = 2;
         } else if(typeName.toLowerCase().equals("mobile")) {
            String subtypeName = info.getSubtypeName();
            // 2G: gsm, gprs and edge give 4.
            if(!subtypeName.toLowerCase().equals("gsm") && !subtypeName.toLowerCase().equals("gprs") && !subtypeName.toLowerCase().equals("edge")) {
               // 3G: any subtype starting with cdma, such as "CDMA - EvDo rev. A", and umts,
               // 1xrtt, ehrpd, hsupa, hsdpa or hspa give 8. "hspa+" does not equal "hspa" and
               // falls through to the 4G test.
               if(!subtypeName.toLowerCase().startsWith("cdma") && !subtypeName.toLowerCase().equals("umts") && !subtypeName.toLowerCase().equals("1xrtt") && !subtypeName.toLowerCase().equals("ehrpd") && !subtypeName.toLowerCase().equals("hsupa") && !subtypeName.toLowerCase().equals("hsdpa") && !subtypeName.toLowerCase().equals("hspa")) {
                  // 4G: lte, umb and hspa+ give 16; any other mobile subtype is TYPE_UNKNOWN (-1).
                  if(!subtypeName.toLowerCase().equals("lte") && !subtypeName.toLowerCase().equals("umb") && !subtypeName.toLowerCase().equals("hspa+")) {
                     type = -1;
                  } else {
                     type = 16;
                  }
               } else {
                  type = 8;
               }
            } else {
               type = 4;
            }
         } else {
            // Types other than wifi and mobile, such as wimax, are unknown; NETWORK_OTHER (1) is
            // never returned here.
            type = -1;
         }
      } else {
         type = 0;
      }

      return type;
   }

   public static boolean isMobileNetwork(int type) {
      boolean mobile;
      // Only the single values 4, 8 and 16 and the combined 28 count as mobile; another mix such
      // as 12 (2G|3G) returns false.
      if(type != 4 && type != 8 && type != 16 && type != 28) {
         mobile = false;
      } else {
         mobile = true;
      }

      return mobile;
   }

   // With the Wi-Fi-only preference set, only a Wi-Fi network counts as usable
   public static boolean isNetworkUsable(Context context) {
      boolean usable = false;
      // No active network, or one that is not available, is unusable.
      NetworkInfo info = ((ConnectivityManager)context.getSystemService("connectivity")).getActiveNetworkInfo();
      if(info != null) {
         usable = false;
         if(info.isAvailable()) {
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(2131361968), false)) {
               usable = false;
               // Under the preference an unknown type (-1) also fails this test.
               if(classifyNetwork(info) != 2) {
                  return usable;
               }
            }

            usable = true;
         }
      }

      return usable;
   }

   public static int getNetworkType(Context context) {
      int type;
      NetworkInfo info = ((ConnectivityManager)context.getSystemService("connectivity")).getActiveNetworkInfo();
      // Unlike classifyNetwork alone, an active network that is not available also gives
      // NETWORK_NONE (0).
      if(info != null && info.isAvailable()) {
         type = classifyNetwork(info);
      } else {
         type = 0;
      }

      return type;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // The broadcast's own network info is only logged.
      NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
      Logger.log(new Object[]{"Network info [", networkInfo, "]"});
      Boolean noConnectivity = Boolean.valueOf(intent.getBooleanExtra("noConnectivity", false));
      // Before the service is ready, broadcasts are logged and otherwise dropped.
      if(!MTTPhoneService.isReady()) {
         Logger.log(new Object[]{"Network broadcast received while MTTPhone service not ready"});
      } else {
         boolean connected;
         NetworkInfo activeInfo = ((ConnectivityManager)context.getSystemService("connectivity")).getActiveNetworkInfo();
         // The active network must be connected, not flagged as no connectivity, and allowed by the
         // Wi-Fi-only preference.
         if(activeInfo != null && activeInfo.isConnected() && !noConnectivity.booleanValue() && isNetworkUsable(context)) {
            connected = true;
         } else {
            connected = false;
         }

         if(!connected) {
            // With no core, nothing is marked offline and the service state is left unchanged.
            MTTPhoneCore core = MTTPhoneManager.getCore();
            if(core != null) {
               MTTPhoneCall call = core.getCurrentCall();
               if(call != null) {
                  // A call in progress is ended before the core is told the network is gone.
                  core.terminateCall(call);
               }

               core.setNetworkReachable(false);
               MTTPhoneService.getInstance().setGlobalState(MTTPhoneCore.GlobalState.OFFLINE);
            }
         } else {
            MTTPhoneManager.getCore().setNetworkReachable(true);
            MTTPhoneService.getInstance().setGlobalState(MTTPhoneCore.GlobalState.ONLINE);
            // The type comes from the active network, not from the broadcast's network info.
            MTTPhoneService.getInstance().setNetworkType(classifyNetwork(activeInfo));
         }

      }
   }
}
