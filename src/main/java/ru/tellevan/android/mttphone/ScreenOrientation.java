/*
 * Sets an activity's requested orientation to fixed portrait, fixed landscape, or unspecified so
 * the system decides. One method reads both flags from PhonePreferenceManager; the other takes
 * them as arguments. Both map the flags the same way.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class ScreenOrientation{

	public static void setProperScreenOrientation(Activity activity){
		
		Boolean orientation_fixed = PhonePreferenceManager.getFixedOrientation(activity);
		
		if(orientation_fixed){
			
			Boolean portrait = PhonePreferenceManager.getPortraitOrientation(activity);			
			if(portrait){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
			{
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);			
		}
	}

	
	public static void setScreenOrientation(Activity activity, boolean orientation_fixed, boolean portrait){

		// The portrait flag matters only when orientation_fixed is true.
		if(orientation_fixed){
			if(portrait){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
			{
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);			
		}
	}
	
}
