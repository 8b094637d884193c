/*
 * Hosts child activities inside one window and keeps their ids as a stack in activityIds. Starting
 * a child pushes its id and shows its window. Finishing the top child destroys it, pops its id and
 * restarts the child below. With one child or none left, the back action is forwarded to
 * MTTPhoneActivity instead. activityIds is created in onCreate, which must run first.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.ArrayList;

public class MTTActivityGroup extends ActivityGroup {
	private OptionsMenuHandler optionsMenu = null;
	protected ArrayList activityIds;

	private OptionsMenuHandler getOptionsMenu() {
		return optionsMenu;
	}

	private void setOptionsMenu(OptionsMenuHandler optionsMenu) {
		this.optionsMenu = optionsMenu;
	}

	public final void startChildActivity(String s, Intent intent) {
		// The id is pushed only when a window comes back, and starting the same id twice pushes it
		// twice.
		Window window = getLocalActivityManager().startActivity(s, intent.addFlags(0x4000000));
		if (window != null) {
			activityIds.add(s);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void finishFromChild(Activity activity) {
		// The activity argument is ignored; the top id is always the one popped. With one id or
		// none, key code 4, the back key, goes to MTTPhoneActivity.
		LocalActivityManager localactivitymanager = getLocalActivityManager();
		int i = activityIds.size() - 1;
		if (i < 1) {
			if (MTTPhoneActivity.getInstance() != null)
				MTTPhoneActivity.getInstance().onKeyDown(4, new KeyEvent(0, 0));
		} else {
			localactivitymanager.destroyActivity((String)activityIds.get(i), true);
			activityIds.remove(i);
			String s = (String)activityIds.get(i - 1);
			Activity activity2 = localactivitymanager.getActivity(s);
			Window window = localactivitymanager.startActivity(s, activity2.getIntent());
			setContentView(window.getDecorView());
		}
		return;
	}

	@Override
	public Activity getCurrentActivity() {
		// Needs at least one id; an empty stack throws.
		return getLocalActivityManager().getActivity((String)activityIds.get(activityIds.size() - 1));
	}

	@Override
	public void onBackPressed() {
		int i = activityIds.size();
		if (i <= 1) {
			MTTPhoneActivity mttphoneactivity = MTTPhoneActivity.getInstance();
			if (mttphoneactivity != null) {
				MTTPhoneActivity.getInstance().onKeyDown(4, new KeyEvent(0, 0));
			}
		} else {
			// Finishing the top child leads the framework to call finishFromChild, which pops it.
			getLocalActivityManager().getActivity((String)(activityIds.get(i - 1))).finish();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (activityIds == null)
			activityIds = new ArrayList();
		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = new OptionsMenuHandler(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		optionsMenu.onItemSelected(menuitem);
		// Returns false for every item.
		return false;
	}

}
