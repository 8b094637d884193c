/*
 * Base screen that pages through a fixed set of tab fragments. Subclasses supply a layout id and
 * the fragment array. onCreate puts one LeafTabsPagerAdapter into both the ViewPager and the
 * LeafTabs strip, and the tabs receive the pager's page changes. The fragment array backs the
 * index-based getters, so its order must match the adapter's pages. Menu actions go through a
 * MenuManager rebuilt with each menu. Key presses go to volume handling, then to the main phone
 * activity, then to a Back fallback.
 */
package ru.tellevan.android.mttphone;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import ru.tellevan.android.mttphone.ui.LeafTabFragment;
import ru.tellevan.android.mttphone.ui.LeafTabs;
import ru.tellevan.android.mttphone.ui.LeafTabsPagerAdapter;

public abstract class NDSimpleTabsPagerActivity extends FragmentActivity {

	private ViewPager mViewPager;

	private LeafTabFragment[] fragments;

	private static final int VOLUME_D = 5;

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setTheme(R.style.MTTTheme_Light);


		// The subclass layout must contain views with ids leaf_viewpager and leaf_tabs; if either
		// is absent, findViewById returns null and the setAdapter calls below throw.
		setContentView(setContentView());
		fragments = setFragments();

		mViewPager = (ViewPager) findViewById(R.id.leaf_viewpager);

		mTabs = (LeafTabs) findViewById(R.id.leaf_tabs);
		
		LeafTabsPagerAdapter adapter = new LeafTabsPagerAdapter(this, getSupportFragmentManager(), fragments, mViewPager);

		mViewPager.setAdapter(adapter);

		mTabs.setAdapter(adapter);

		// Registering the tabs as the page listener reports every swipe in the pager to the tab
		// strip.
		mViewPager.setOnPageChangeListener(mTabs);

		mViewPager.setCurrentItem(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	protected abstract int setContentView();

	protected abstract LeafTabFragment[] setFragments();

	public LeafTabFragment getFragment(int id) {
		// The id must be a valid index into the subclass array; an out-of-range id throws
		// ArrayIndexOutOfBoundsException.
		return fragments[id];
	}

	public LeafTabFragment getCurrentFragment() {
		return fragments[mViewPager.getCurrentItem()];
	}

	public int getCurrentFragmentId() {
		return mViewPager.getCurrentItem();
	}

	public LeafTabFragment[] getFragments() {
		return fragments;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Orientation is reapplied on every resume, so preference changes take effect when the
		// user returns here. The phone controller is then pointed at this activity, but only if
		// MTTPhoneActivity already exists.
		ScreenOrientation.setProperScreenOrientation(this);
		if (MTTPhoneActivity.isInstanciated()) {
			final MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
			phoneActivity.setContextToController(this);
		}
	}
	
	private LeafTabs mTabs;

	protected static String[] getNumbersArray(int maxNumber) {
		// Builds labels 0 to maxNumber-1, so 3 gives 0, 1, 2. A value of 0 gives an empty array,
		// and a negative value throws NegativeArraySizeException.
		String array[] = new String[maxNumber];
		for (int a=0; a<maxNumber; a++) {
			array [a] = Integer.toString(a);
		}
		return array;
	}

	private MenuManager mMenuManager;

	public boolean onCreateOptionsMenu(Menu menu) {
		// A new MenuManager is bound to each menu instance, so getMenuManager returns null until
		// the menu has been created once.
		final MenuManager mManager = new MenuManager(this, menu); 
		setMenuManager(mManager);

		return true;
	}
	
	public boolean onOptionsItemSelected(final MenuItem item) {
		final MenuManager manager = getMenuManager();
		manager.execMenuItem(item);
		// Returns false even after the item is executed, so normal menu processing continues.
		return false; 
	}

	protected MenuManager getMenuManager() {
		return mMenuManager;
	}

	protected void setMenuManager(MenuManager mMenuManager) {
		this.mMenuManager = mMenuManager;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean rv = false;

		// While useSoftvolume is off, volume keys change software volume by the step from
		// getStreamDeltaVolume(VOLUME_D) and are consumed. Other keys go to the main phone
		// activity when it has window focus. Only after that does Back finish this screen.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && !PhonePreferenceManager.getInstance().useSoftvolume()) {
			final MTTPhoneManager manager = MTTPhoneManager.getInstance();
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				manager.adjustSoftwareVolume(MTTPhoneManager.getStreamDeltaVolume(VOLUME_D), VOLUME_D);
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				manager.adjustSoftwareVolume(-MTTPhoneManager.getStreamDeltaVolume(VOLUME_D), VOLUME_D);
			}

			rv = true;
		}
		else if (MTTPhoneActivity.isInstanciated() && MTTPhoneActivity.instance().hasWindowFocus()) { 

			rv = MTTPhoneActivity.instance().onKeyDown(keyCode, event);
		}
	
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the screen, but rv stays false, so the event is reported as not
			// handled.
			finish();
		}
		 

		return rv;
	}

}
