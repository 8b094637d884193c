/*
 * Hosts a three-tab pager (a contact list, a favorites list and a second contact list built with
 * the YOUMAGIC loader id) and keeps a static handle to the running activity so static helpers can
 * reach it. The intent action decides the static mode: with no action a chosen number goes to the
 * dialer, and with any action it is returned to the caller as a phone-lookup URI. A background
 * task fills a static friends list that the lookup helpers read. List positions, the contact
 * filter text and the current tab are saved in onSaveInstanceState and restored in onCreate.
 */
package ru.tellevan.android.mttcontact.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.tellevan.android.mttcontact.BeamContactsLoader;
import ru.tellevan.android.mttphone.Friend;
import ru.tellevan.android.mttphone.MTTContact;
import ru.tellevan.android.mttphone.MTTPhoneActivity;
import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.MenuManager;
import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.ui.LeafTabFragment;
import ru.tellevan.android.mttphone.ui.LeafTabs;
import ru.tellevan.android.mttphone.ui.LeafTabsPagerAdapter;

public class LeafContactActivity extends FragmentActivity {
	public final static int NON_YOUMAGIC_DRAWABLE_ID = 0;
	public final static int YOUMAGIC_OFFLINE_DRAWABLE_ID = 1;
	public final static int YOUMAGIC_ONLINE_DRAWABLE_ID = 2;
	public final static int UNKNOWN_YOUMAGIC_DRAWABLE_ID = 3;
	
	public final static int STANDALONE_MODE = 1;
	public final static int STARTED_FOR_RESULT_MODE = 2;
	
	private static final int RESULT_CONTACT = 100;
	
	/**
	 * Set in onCreate, cleared in onDestroy and set again in onResume if still null; enterNumber
	 * and LoadFriendsTask read it and need it non-null.
	 */
	private static LeafContactActivity instance = null;
	private MenuManager mMenuManager;
	/**
	 * Static, so the latest onCreate decides the behaviour of the static enterNumber and of
	 * onKeyDown for every instance.
	 */
	public static int mode;
	
	private LeafTabs mTabs;
	private ViewPager mViewPager;

	private int currentTab;
	
	public final static String PREVIUOS_LIST_POSITION_CONTACTS = "previous_list_position_contacts";
	public final static String PREVIUOS_LIST_FILTER_CONTACTS = "previous_list_filter_contacts";
	public final static String PREVIUOS_LIST_POSITION_YOUMAGIC_CONTACTS = "previous_list_position_youmagic_contacts";
	
	private ContactFragment mContactFragment;
	private FavoriteNumberFragment mFavoriteNumberFragment;
	private ContactFragment mYouMagicContactFragment;

	/**
	 * Null from initFriends until LoadFriendsTask finishes, so readers must handle null;
	 * setFriends replaces the whole reference instead of editing the old list.
	 */
	private static CopyOnWriteArrayList<Friend> mFriends;
	
	public static LeafContactActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before initFriends, because the task's onPreExecute runs on this thread during
		// execute() and reads the user's SIP URI through this instance.
		instance = this;

		mContactFragment = new ContactFragment(
				getString(R.string.contacts_tab_title),
				BeamContactsLoader.CONTACTS_LOADER_ID);
		mFavoriteNumberFragment = new FavoriteNumberFragment(getString(R.string.favorite_tab_title));
		mYouMagicContactFragment = new ContactFragment(
				getString(R.string.youmagic_tab_title), BeamContactsLoader.YOUMAGIC_LOADER_ID);

		// The array order is the tab order, so tab index 0 is the contacts list and saved
		// "currentTab" values refer to this order.
		LeafTabFragment[] contactFragments = { mContactFragment, mFavoriteNumberFragment, mYouMagicContactFragment };
		setTheme(R.style.MTTTheme_Light);
		setContentView(R.layout.activity_leaftabs);
		mViewPager = (ViewPager) findViewById(R.id.leaf_viewpager);
		mTabs = (LeafTabs) findViewById(R.id.leaf_tabs);
		LeafTabsPagerAdapter adapter = new LeafTabsPagerAdapter(this,
				getSupportFragmentManager(), contactFragments, mViewPager);

		mViewPager.setAdapter(adapter);
		mTabs.setAdapter(adapter);
		// The tab strip is the page-change listener, so swiping the pager keeps the highlighted
		// tab in step.
		mViewPager.setOnPageChangeListener(mTabs);
		
		initFriends();
		
		Intent myIntent = getIntent();

		// Any action at all, not one specific action, switches to result mode.
		if (myIntent.getAction() == null) {
			mode = STANDALONE_MODE;
		} else {
			mode = STARTED_FOR_RESULT_MODE;
		}
		
		
		// On a fresh start currentTab keeps its default of 0, so the pager opens on the contacts
		// tab.
		if (savedInstanceState != null) {
			int prevIndexContact = savedInstanceState
					.getInt(PREVIUOS_LIST_POSITION_CONTACTS);
			int prevIndexYouMagic = savedInstanceState
					.getInt(PREVIUOS_LIST_POSITION_YOUMAGIC_CONTACTS);
			String prevEditFilter = savedInstanceState
					.getString(PREVIUOS_LIST_FILTER_CONTACTS);
			mContactFragment.setPreviousIndex(prevIndexContact);
			mContactFragment.setPreviousEditText(prevEditFilter);
			mYouMagicContactFragment.setPreviousIndex(prevIndexYouMagic);
			currentTab = savedInstanceState.getInt("currentTab");
		}
		mViewPager.setCurrentItem(currentTab);		
	}
	
	private void initFriends() {
		mFriends = null;
		loadFriendsList();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each fragment writes its own keys into the shared bundle; onCreate reads them back under
		// the PREVIUOS_* names.
		mContactFragment.onSaveInstanceStateCustom(outState);
		mYouMagicContactFragment.onSaveInstanceStateCustom(outState);
		outState.putInt("currentTab", mViewPager.getCurrentItem());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean result = false;
		switch (mode) {
		// In result mode Back finishes without setResult, so the caller gets the default cancelled
		// result.
		case STARTED_FOR_RESULT_MODE:
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				result = true;
				finish();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			// In standalone mode keys go to the phone activity only while its window has focus;
			// otherwise Back just finishes and the event is reported as unhandled.
			if (MTTPhoneActivity.instance() != null && MTTPhoneActivity.instance().hasWindowFocus()){
				result = MTTPhoneActivity.instance().onKeyDown(keyCode, event);
			} else {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				result = false;
			}
			break;
		}
		return result;
	}

	/**
	 * Needs a live instance in result mode, since getInstance() is dereferenced there; any mode
	 * other than the two constants does nothing.
	 */
	public static void enterNumber(String number) {
		switch (mode) {
		case STANDALONE_MODE:
			MTTPhoneActivity.setAddressAndGoToDialer(number, null, null);
			break;
		case STARTED_FOR_RESULT_MODE:
			Intent resultIntent = new Intent();
			// The number is URI-encoded and appended as a path segment, for example "12 34"
			// becomes the segment "12%2034" under the phone-lookup filter URI.
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			resultIntent.setData(uri);
			resultIntent.putExtra("requestCode", RESULT_CONTACT);
			getInstance().setResult(RESULT_OK,
					resultIntent);
			getInstance().finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (instance == null) {
			instance = this;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A new MenuManager is made each time the menu is built and stored for
		// onOptionsItemSelected to use.
		setMenuManager(new MenuManager(this, menu));
		getMenuManager().setHelpTag(null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		getMenuManager().execMenuItem(item);
		return false;
	}

	protected MenuManager getMenuManager() {
		return mMenuManager;
	}

	protected void setMenuManager(MenuManager mgr) {
		mMenuManager = mgr;
	}
	
	
	
	public static List<Friend> getFriends() {
		return mFriends;
	}

	public static void setFriends(List<Friend> frl) {
		mFriends = new CopyOnWriteArrayList<Friend>(frl);
	}
	
	/**
	 * Runs on the background thread from LoadFriendsTask; with a null core it returns an empty
	 * list. For each core friend the unread count is looked up by the pair "<sip:userUri>" and
	 * "<friend address>", and one MTTContact is shared by all Friend objects made here.
	 */
	public static List<Friend> convertMTTPhoneFriendsToFriends(Context context,
			String userUri, MTTPhoneCore mttCore) {
		MTTContact mttCtc = new MTTContact(context);
		List<Friend> friends = new ArrayList<Friend>();
		if (mttCore != null) {
			List<MTTPhoneFriend> friendsVoIP = mttCore.getFriends();
			int friendLength = friendsVoIP.size();
			String leftUserUri = "<sip:" + userUri + ">";
			String rightUserUri;
			for (int i = 0; i < friendLength; i++) {
				rightUserUri = "<" + friendsVoIP.get(i).getAddress().asStringUriOnly() + ">";
				friends.add(new Friend(context, friendsVoIP.get(i), mttCore.getMessageNotreadedCount(leftUserUri, rightUserUri), mttCtc));
			}
		}
		return friends;
	}
	
	/**
	 * Linear scan returning the first friend whose parsed id matches; null when the list is not
	 * loaded yet or nothing matches.
	 */
	public static Friend getFriendFromContactId(long id) {
		if (mFriends != null) {
			Friend fr = null;
			for (int i = 0; i < mFriends.size(); i++) {
				if (id == Integer.valueOf(mFriends.get(i).getFriendId())) {
					return mFriends.get(i);
				}
			}
			return fr;
		} else {
			return null;
		}
	}
	
	public static void loadFriendsList() {
		new LoadFriendsTask().execute();
	}
	
	/**
	 * onPreExecute reads the user URI on the calling thread, doInBackground builds the list, and
	 * onPostExecute publishes it on the UI thread.
	 */
	private static class LoadFriendsTask extends AsyncTask <Void, Void, List<Friend>>{
		String uName;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (instance != null) {
				uName = PhonePreferenceManager.getCurrentUserSipUri(instance);
			} else {
				uName = "";
			}
		}

		@Override
		protected List<Friend> doInBackground(Void... params) {
			// Returns null if the activity has been destroyed meanwhile, and onPostExecute then
			// leaves the previous list in place.
			return (instance != null) ? convertMTTPhoneFriendsToFriends(instance, uName,
					MTTPhoneManager.getLc()) : null;
		}
		
		@Override
		protected void onPostExecute(List<Friend> result) {
			super.onPostExecute(result);
			if (result != null) {
				setFriends(result);
			}
		}
	}
	
	
}
