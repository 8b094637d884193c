/*
 * Reads string and drawable attributes from an AttributeSet, in either the android namespace or
 * the app's own. Values written as "@" followed by a number are resolved into resources through
 * the context. It also strips tags from text.
 */
package ru.tellevan.android.mttphone.system;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class Tools {

    public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    public static final String MTTALK_NAMESPACE = "http://schemas.android.com/apk/res/ru.tellevan.android.mttphone";

    public static String getStringAttributeValue(Context context, AttributeSet attrs, String param) {
        String rs = attrs.getAttributeValue(ANDROID_NAMESPACE, param);
	return convertRef(context,rs);
    }

    /**
     * With mttalk false it falls back to the android-namespace overload above.
     */
    public static String getStringAttributeValue(Context context, AttributeSet attrs, String param, boolean mttalk) {
        String rs;
        if (mttalk) {
            rs = attrs.getAttributeValue(MTTALK_NAMESPACE, param);
	    return convertRef(context,rs);
        } else {
            return getStringAttributeValue(context, attrs, param);
	}
    }

    /**
     * Reads from the app namespace whatever value mttalk has.
     */
    public static Drawable getDrawableAttributeValue(Context context, AttributeSet attrs, String param, boolean mttalk) {
        String rs = attrs.getAttributeValue(MTTALK_NAMESPACE, param);
	return convertRefDrawable(context,rs);

    }

    private static String convertRef(Context context, String rs) {
	if (rs != null && !rs.equals("")) {
            if (rs.startsWith("@")) {
                final Integer hid =new Integer(rs.substring(1));
		rs = context.getResources().getString(hid);
	    }
	} else {
            rs = "";
	}
	return rs;
    }

    /**
     * Returns null unless the value is an "@" reference, which is then loaded as a drawable.
     */
    private static Drawable convertRefDrawable(Context context, String rs) {
	Drawable manager = null;
	if (rs != null && !rs.equals("")) {
            if (rs.startsWith("@")) {
                final Integer hid =new Integer(rs.substring(1));
		manager = context.getResources().getDrawable(hid);
	    }
	}
	return manager;
    }
    
    /**
     * Removes each shortest "<...>" span, so "<b>Hi</b>" becomes "Hi". txt must not be null.
     */
    public static String clearHTML (String txt) {
   	String res = txt.replaceAll("<.*?>","");
	return res;
   }
}
