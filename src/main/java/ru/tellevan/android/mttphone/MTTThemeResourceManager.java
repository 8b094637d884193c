/*
 * Picks theme-specific resources using the theme value stored by PhonePreferenceManager. Most
 * getters pass a two-item array to MTTThemeResourceSelector, where the first item serves theme 1
 * and the second serves theme 0. The attribute getters instead read a resource id from the current
 * theme style and resolve it to a color, drawable or string.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public class MTTThemeResourceManager {
    public static int getCurrentTabBackground(Context c) {
    	// Theme 0 gets 0 here rather than a layout id. Any theme other than 0 or 1 gets -1 from
    	// the selector.
    	return getCurrentResourceId(c, new int[] {R.layout.tab_bg_light, 0});
    }
    
    public static Drawable getDefaultUserpic(Context c) {
    	int t = PhonePreferenceManager.getCurrentTheme(c);
    	MTTThemeResourceSelector rs = new MTTThemeResourceSelector(
    		new int[] {R.drawable.unknown_light, R.drawable.unknown});
    	return rs.getResourceDrawableForCase(c, t);
    }
    
    public static int[] getTabIconsIds(Context c) {
    	int t = PhonePreferenceManager.getCurrentTheme(c);
    	MTTThemeResourceSelector rs = new MTTThemeResourceSelector(
    		new int [][] {
    				{R.drawable.nd_main_messages_icon,
    	 			 R.drawable.nd_main_history_icon,
     	 			 R.drawable.nd_main_keypad_icon,
		 			 R.drawable.nd_main_contacts_icon,
		 			 R.drawable.nd_main_accounts_icon}, {0, 0, 0, 0, 0}
    			});
    	// Theme 1 gets the five tab icon ids, theme 0 gets an array of five zeros, and any other
    	// theme gets null.
    	return rs.getResourceIdGroupForCase(t);
    }
    
	public static int getCurrentDialerLayout(Context c) {
		// For example, theme 1 yields R.layout.dialer_light and theme 0 yields R.layout.dialer.
		return getCurrentResourceId(c, new int[] {R.layout.dialer_light, R.layout.dialer});
	}
	
	public static int getCurrentNumpadLayout(Context c) {
	    return getCurrentResourceId(c, new int[] {R.layout.numpad_light, R.layout.numpad});
	}
	
	public static int getCurrentDTMFNumpadLayout(Context c) {
		return getCurrentResourceId(c, new int[] {R.layout.numpad_dtmf_light, R.layout.numpad});
	}
	
	public static int getCurrentMainLayout(Context c) {
		return getCurrentResourceId(c, new int[] {R.layout.nd_main, R.layout.main});
	}
	
	public static int getCurrentIncallLayout(Context c) {
		return getCurrentResourceId(c, new int[] {R.layout.incall_view_light, 0});
	}
	
    public static int getAttributeIdForCurrentTheme(Context c, int attrName) {
    	// Reads attrName from the style id returned by MTTTabThemeActivity.getCurrentTheme.
    	// getResourceId falls back to 0 when that style does not define the attribute.
    	TypedArray a = c.getTheme().obtainStyledAttributes(
    			MTTTabThemeActivity.getCurrentTheme(c),
                new int [] {attrName});
    	return a.getResourceId(0, 0);
    }

	public static int getColorByAttributeName(Context c, int theAttributeName) {
    	return getColor(c, getAttributeIdForCurrentTheme(c, theAttributeName));
	}
	
	public static Drawable getDrawableByAttributeName(Context c, int theAttributeName) {
    		return c.getResources().getDrawable(
    			getAttributeIdForCurrentTheme(c, theAttributeName));
	}
	
	public static String getStringByAttributeName(Context c, int theAttributeName) {
    	return c.getResources().getString(getAttributeIdForCurrentTheme(c, theAttributeName));
	}
	
	public static int getCurrentTextHighlightColor(Context c) {
		// Both entries are white, so themes 0 and 1 get the same color.
		return getColor(c, getCurrentResourceId(c, new int[] {R.color.white, R.color.white}));
	}
	
	public static float getCurrentOfflineUserpicBrightness(Context c) {
		int t = PhonePreferenceManager.getCurrentTheme(c);
		// Theme 0 gets -0.2; every other theme value gets 0.
		if (t == 0) {
			return -0.2f;
		} 
		return 0.0f;
	}
	
	public static int getColor(Context c, int resource) {
		return c.getResources().getColor(resource);
	}
	
	private static int getCurrentResourceId(Context c, int[] resourceIds) {
		int t = PhonePreferenceManager.getCurrentTheme(c);
		MTTThemeResourceSelector rs = new MTTThemeResourceSelector(resourceIds);
    	return rs.getResourceIdForCase(t);
	}
}
