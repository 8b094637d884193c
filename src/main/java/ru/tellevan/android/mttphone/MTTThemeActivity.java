/*
 * Applies the stored theme to activities and switches themes by restarting the app. setContentView
 * sets the theme before the layout is inflated. onResume and setCurrentTheme compare the current
 * and next theme from PhonePreferenceManager, and call changeTheme when they differ. changeTheme
 * stores the new theme and relaunches the main phone activity.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class MTTThemeActivity extends MTTActivity
{
    @Override
    public void setContentView(int layoutResourceID) {
    	// The theme has to be set before super inflates the layout, because views read theme
    	// attributes when they are inflated.
    	setTheme(MTTTabThemeActivity.getCurrentTheme(this));
    	super.setContentView(layoutResourceID);
    }

	@Override
	protected void onResume() {
		int currentTheme = PhonePreferenceManager.getCurrentTheme(this);
		int nextTheme = PhonePreferenceManager.getNextTheme(this);
    	if (currentTheme != nextTheme) {
			changeTheme(this, nextTheme);	
    	} 
		super.onResume();
	}
    
    public static void setCurrentTheme(Activity context) {
    	int currentTheme = PhonePreferenceManager.getCurrentTheme(context);
		int nextTheme = PhonePreferenceManager.getNextTheme(context);
    	if (currentTheme != nextTheme) {
    		changeTheme(context, nextTheme);	
    	}
    }

    public static void changeTheme(Activity context, int themeName){
		PhonePreferenceManager.setCurrentTheme(themeName, context);	
		
		if (MTTPhoneActivity.isInstanciated()) {
			Intent intent = MTTPhoneActivity.instance().getIntent();
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			PendingIntent restartPendingIntent = PendingIntent.getActivity(context.getBaseContext(), 0, intent, flags);
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// RTC uses wall-clock time and does not wake the device. About one second later the
			// pending intent relaunches the phone activity's own intent, after that activity is
			// finished below.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartPendingIntent);
			
			Intent phoneIntent = new Intent(context, MTTPhoneActivity.class);
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(phoneIntent);
			
			MTTPhoneActivity.instance().finish();
		}
	}
	
}
