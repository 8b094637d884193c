/*
 * Inflates the app menu into a given Menu, toggles item visibility and dispatches selected items
 * to screens. The ID constants mirror the menu resource ids, and execMenuItem routes each id to
 * ActivityManager or to exit.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class MenuManager {
	public static final int ABOUT_ID = R.id.menu_about;
	public static final int HELP_ID = R.id.menu_help;
	public static final int SETTINGS_ID = R.id.menu_settings;
	public static final int EXIT_ID = R.id.menu_exit;
	public static final int PAYMENTS_ID = R.id.menu_payments;
	public static final int INVITE_ID = R.id.menu_invite;
	private String mHelpTag;
	private Activity mActivity;
	private Menu mMenu;
	
	public MenuManager(Activity activity, Menu menu) {
		mActivity = activity;
		// The menu is inflated before it is stored, so later findItem calls on mMenu can see the
		// inflated items.
		mActivity.getMenuInflater().inflate(R.menu.mttphone_menu, menu);
		mMenu = menu;
		mHelpTag = null;
	}
	
	/**
	 * Items are only hidden, not removed, so onMenuItem can show them again.
	 */
	public void removeAllMenuItems() {
		offMenuItems(new int[] {
				ABOUT_ID, 
				HELP_ID, 
				SETTINGS_ID, 
				EXIT_ID, 
				PAYMENTS_ID, 
				INVITE_ID 
		});
	}
	
	public void offMenuItems(int[] ids) {
		for (int id : ids) {
			setVisibleMenuItem(id, false);
		}
	}
	
	public void onMenuItem(int itemId) {
		setVisibleMenuItem(itemId, true);
	}
	
	public void offMenuItem(int itemId) {
		setVisibleMenuItem(itemId, false);
	}
	
	public void setVisibleMenuItem(int itemId, boolean isVisible) {
		MenuItem mi = mMenu.findItem(itemId);
		// Ids that are not present in the menu are ignored.
		if (mi != null) {
			mi.setVisible(isVisible);
		}
	}
	
	public void setHelpTag(String tag) {
		mHelpTag = tag;
	}
	
	public boolean execMenuItem(MenuItem item) {
		// Only the settings item returns true. Every other id, known or not, runs its action if it
		// has one and returns false.
		boolean handled = true;
		if (item.getItemId() == SETTINGS_ID) {
			ActivityManager.showPreferences(mActivity);		
    	} else { 
	    	if (item.getItemId() == EXIT_ID) {
	    		 exit(mActivity);
	    	}
			if (item.getItemId() == ABOUT_ID) {
				ActivityManager.showAbout(mActivity);
			}
			if (item.getItemId() == HELP_ID) {
				// mHelpTag is null until setHelpTag is called.
				ActivityManager.showHelp(mActivity, mHelpTag);
			}
			if (item.getItemId() == PAYMENTS_ID) {
				// Payments open only when the domain check in AccountData passes for the current
				// account. Otherwise a long toast shows payments_error.
				if (AccountData.currentAccountIsYoumagicByDomain(mActivity)) {
					ActivityManager.showPayments(mActivity);    				
    			} else {
    				Toast.makeText(mActivity, 
    								mActivity.getString(R.string.payments_error), 
    								Toast.LENGTH_LONG).show();
    			}
	    	}
			if (item.getItemId() == INVITE_ID) {
				ActivityManager.sendInvite(0, mActivity);
			}
			handled = false;
		}
    	return handled;
	}
	
	public static void exit(Activity context) {
    	Intent intent = new Intent(context, MTTPhoneActivity.class);
    	// CLEAR_TOP finishes any activities above an existing phone activity in the task. Then
    	// exitAndStopService runs on that instance if one exists.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	context.startActivity(intent);
    	if (MTTPhoneActivity.isInstanciated()) {
    		MTTPhoneActivity pa = MTTPhoneActivity.instance();
    		pa.exitAndStopService();
    	}
	}
}
