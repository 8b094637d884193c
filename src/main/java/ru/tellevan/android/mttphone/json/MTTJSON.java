/*
 * Builds the JSON service URL by appending a fixed query path to a base URL, taken either from the
 * argument or from the app's preferences.
 */
package ru.tellevan.android.mttphone.json;

import android.content.Context;

import ru.tellevan.android.mttphone.PhonePreferenceManager;

public class MTTJSON {

    private static final String request = "index.php?option=com_portabillinguser&format=raw&task=jsonServices";

    public static String getJsonURL(String base) {
        // The base and path are concatenated with no separator added between them.
        return base + request;
    }

    public static String getJsonURL(Context context) {
        return getJsonURL(PhonePreferenceManager.getJsonUrl(context));
    }
}
