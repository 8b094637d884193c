/*
 * Robolectric tests of the main screen's contacts tab, run against two contacts added to the
 * contacts provider before the main activity is built and switched to that tab. Helpers find what
 * is on screen: list() picks the expandable list of the page shown, row() finds a row by its
 * visible text, and click and longClick go through the list's own item-click paths, then call
 * idle() so loaders and posted work finish. openInfo() goes from a long press, through the popup
 * menu, to a hand-built contact info activity. Shared state is the application, the main and tab
 * activities, the first contact's provider id and, in operator tests, a created service. tearDown
 * destroys that service, clears the static callback map and then undoes setUp's start call, in
 * that order.
 */
package ru.tellevan.android.mttcontact.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.tellevan.android.mttcontact.util.SectionLengthIndexerNew;
import ru.tellevan.android.mttphone.DialerActivity;
import ru.tellevan.android.mttphone.FavoriteContactNumberClass;
import ru.tellevan.android.mttphone.MTTPhoneActivity;
import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.MTTPhoneService;
import ru.tellevan.android.mttphone.NDChat;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.StandIns;
import ru.tellevan.android.mttphone.TelephoneNumber;
import ru.tellevan.android.mttphone.provider.ContactsProvider;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.sync.ContactOperations;
import ru.tellevan.android.mttphone.sync.YouMagicAccount;
import ru.tellevan.android.system.NumberRange;

/**
 * The contacts tab of the main screen with two contacts in the contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsTabTest {

	private Application app;
	private MTTPhoneActivity main;
	private LeafContactActivity leaf;
	/**
	 * Provider id returned for the first contact added in setUp; the edit test builds the expected
	 * contacts URI from it.
	 */
	private long bob;
	/**
	 * Set only by operatorRange(), so it stays null in every other test and tearDown skips the
	 * destroy.
	 */
	private ServiceController<MTTPhoneService> service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIns.start(app);
		// Only this contact's id is kept. The second contact has a lower-case name and no e-mail,
		// which lets the order test check that sorting ignores case.
		bob = ContactsProvider.addContact(app.getContentResolver(), "Bob Brown", new String[] { "+79161234567" },
				new String[] { "bob@example.org" });
		ContactsProvider.addContact(app.getContentResolver(), "alice", new String[] { "+79167654321" }, null);
		// setup() runs create, start and resume, and visible() attaches the window so views are
		// measured and laid out; the row lookups read laid-out list children only.
		main = Robolectric.buildActivity(MTTPhoneActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible().get();
		main.getTabHost().setCurrentTabByTag(MTTPhoneActivity.CONTACTS_TAB);
		// Lets the contact loaders deliver before the tab's activity is fetched and its list is
		// read.
		idle();
		// The tab host, not the test, creates this activity, so it is reached through its static
		// getInstance.
		leaf = LeafContactActivity.getInstance();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		// The contacts tab left open here must not receive the next test's service callbacks.
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(CallbackManager.class, "mCallback")).clear();
		// Runs last, after the service is destroyed and the callbacks are gone.
		StandIns.stop();
	}

	/** Runs the main looper while the loaders work on their threads. */
	static void idle() throws InterruptedException {
		// Twenty rounds of a 25 ms real sleep plus 100 ms of looper time give about 0.5 s for
		// background threads and 2 s of scheduled main-thread work.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The list of the page shown: the operator's page is the one without a filter box. */
	private ExpandableListView list() {
		// The pager holds several pages as children, and a child's index does not say which page
		// is current, so each child is checked in turn.
		ViewGroup pager = (ViewGroup) leaf.findViewById(R.id.leaf_viewpager);
		// Item 2 is the operator page; item 1 is favourites (see the favourites test).
		boolean operator = ((ViewPager) pager).getCurrentItem() == 2;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View filter = pager.getChildAt(i).findViewById(R.id.contact_list_filter_edit_text);
			// A child counts only if it has a filter box, and it matches when the box being GONE
			// equals operator. Example: current item 0 gives operator false, so the first page
			// with a visible box is returned.
			if (filter != null && (filter.getVisibility() == View.GONE) == operator) {
				return (ExpandableListView) pager.getChildAt(i).findViewById(R.id.listview);
			}
		}
		throw new AssertionError("no contact list shown");
	}

	/** The names on the contact rows shown. */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		ExpandableListView list = list();
		// Only rows laid out on screen are read, not every group in the adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.contactEntryText);
			// Expanded phone child rows have no contactEntryText view, so only contact group rows
			// are collected.
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	/** The row of a contact's name (or a phone child's number) on screen. */
	private View row(String text) {
		ExpandableListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView t = (TextView) row.findViewById(R.id.contactEntryText);
			if (t == null) {
				// Phone child rows carry their number in dialogItemPhoneNumber instead of a name.
				t = (TextView) row.findViewById(R.id.dialogItemPhoneNumber);
			}
			if (t.getText().toString().equals(text)) {
				return row;
			}
		}
		// The failure message lists the names shown, to tell what the list held.
		throw new AssertionError(text + " not shown in " + names());
	}

	private void click(View row) throws InterruptedException {
		ExpandableListView list = list();
		int position = list.getPositionForView(row);
		// performItemClick takes the flat position and id; ExpandableListView maps the flat
		// position to a group, which it expands or collapses, or to a child, whose click listener
		// it fires.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	private void longClick(View row) throws InterruptedException {
		ExpandableListView list = list();
		int position = list.getPositionForView(row);
		// The listener is called directly, with the position and id a real long press would pass.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		idle();
	}

	private String dialerNumber() {
		TextView address = (TextView) DialerActivity.instance().findViewById(R.id.SipUriAdress);
		// Both sides of the dialer checks go through TelephoneNumber.uniform, so formatting in the
		// field does not affect the comparison.
		return TelephoneNumber.uniform(address.getText().toString());
	}

	/** The intent the tab's activities last started (they start through the tab host's activity). */
	private Intent started() {
		Intent intent = shadowOf((Activity) leaf).getNextStartedActivity();
		// The tab activity's intent is taken first, then the main activity's.
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		return intent != null ? intent : shadowOf((Activity) main).getNextStartedActivity();
	}

	private ContactInfoActivity openInfo() throws InterruptedException {
		longClick(row("Bob Brown"));
		// Entry 0 of the popup is the info screen; entry 1 is edit (see the edit test).
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		((ViewGroup) menu.getContentView().findViewById(R.id.context_buttons)).getChildAt(0).performClick();
		Intent intent = started();
		assertEquals(ContactInfoActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric records the intent without starting it, so the activity is built from it
		// here and gets the same extras.
		ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().visible().get();
		idle();
		return info;
	}

	/** The texts of the contact info rows: header titles and "number/type" of each item. */
	private static List<String> infoRows(ContactInfoActivity info) {
		List<String> rows = new ArrayList<String>();
		ViewGroup child = (ViewGroup) info.findViewById(R.id.child);
		for (int i = 0; i < child.getChildCount(); i++) {
			View row = child.getChildAt(i);
			TextView item = (TextView) row.findViewById(R.id.item_type);
			// A row without item_type is a section header and gives its title; any other row gives
			// type and value joined by a slash, for example "+79161234567/Mobile".
			rows.add(item == null ? ((TextView) row.findViewById(R.id.header_text)).getText().toString()
					: item.getText() + "/" + ((TextView) row.findViewById(R.id.item_value)).getText());
		}
		return rows;
	}

	@Test
	public void listIsAlphabeticalWithTheTestCallFirstAndAnIndex() {
		// The test call entry comes first, then the contacts ignoring case: the lower-case name
		// sorts before the capitalised one.
		assertEquals(Arrays.asList("Test call", "alice", "Bob Brown"), names());
		SectionLengthIndexerNew index = (SectionLengthIndexerNew) list().getExpandableListAdapter();
		// One section letter per group in list order: T, A, B.
		assertEquals(Arrays.asList("T", "A", "B"), index.getSections());
		// Section 2, "B", starts at flat position 2 because sections 0 and 1 hold one group each.
		assertEquals(2, index.getPositionForSection(2));
		// The first row of a section shows the section letter in its header_text.
		assertEquals("B", ((TextView) row("Bob Brown").findViewById(R.id.header_text)).getText().toString());
	}

	@Test
	public void filterBoxNarrowsTheListByNameOrNumber() throws Exception {
		// The filter box is in the same page as the list, so it is found through the list's
		// parent.
		EditText filter = (EditText) ((View) list().getParent()).findViewById(R.id.contact_list_filter_edit_text);
		filter.setText("bob");
		idle();
		assertEquals(Arrays.asList("Bob Brown"), names());
		// A fragment of a number matches the contact that holds that phone.
		filter.setText("7654321");
		idle();
		assertEquals(Arrays.asList("alice"), names());
		filter.setText("nobody");
		idle();
		// When nothing matches, the adapter holds no groups at all, the test call entry included.
		assertEquals(0, list().getExpandableListAdapter().getGroupCount());
		assertEquals(0, names().size());
	}

	@Test
	public void theOnlyFilteredContactOpensAtTheTestCallsPosition() throws Exception {
		EditText filter = (EditText) ((View) list().getParent()).findViewById(R.id.contact_list_filter_edit_text);
		filter.setText("alice");
		idle();
		// With a single contact left it is the only group and sits at position 0, where the test
		// call entry usually is, so the click expands group 0.
		click(row("alice"));
		assertTrue(list().isGroupExpanded(0));
		// Expanding a contact keeps the contacts tab, unlike a tap on a phone, which moves to the
		// dialer.
		assertEquals(MTTPhoneActivity.CONTACTS_TAB, main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void testCallEntryPutsTheTestNumberInTheDialer() throws Exception {
		// The test call row moves to the dialer tab with the number from R.string.test_number.
		click(row("Test call"));
		assertEquals(MTTPhoneActivity.DIALER_TAB, main.getTabHost().getCurrentTabTag());
		assertEquals(TelephoneNumber.uniform(app.getString(R.string.test_number)), dialerNumber());
	}

	@Test
	public void tappingAPhoneOfAContactPutsItInTheDialer() throws Exception {
		click(row("alice"));
		// Unfiltered, this contact is group 1, after the test call entry.
		assertTrue(list().isGroupExpanded(1));
		click(row("+79167654321"));
		assertEquals(MTTPhoneActivity.DIALER_TAB, main.getTabHost().getCurrentTabTag());
		assertEquals("+79167654321", dialerNumber());
	}

	@Test
	public void contactInfoShowsPhonesMailsAndFavouriteStar() throws Exception {
		ContactInfoActivity info = openInfo();
		// The phone section comes first, then the e-mail section, each as a header followed by its
		// items.
		assertEquals(Arrays.asList("Phones", "+79161234567/Mobile", "E-mail", "bob@example.org/Home"), infoRows(info));
		View phone = ((ViewGroup) info.findViewById(R.id.child)).getChildAt(1);
		assertEquals(View.VISIBLE, phone.findViewById(R.id.infoItemFavorite).getVisibility());
		// Not an operator number: no chat button, and the invite button shows.
		assertEquals(View.GONE, phone.findViewById(R.id.infoItemMessage).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.invite_button).getVisibility());
	}

	@Test
	public void editGoesToTheContactsAppByTheContactsUri() throws Exception {
		longClick(row("Bob Brown"));
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		((ViewGroup) menu.getContentView().findViewById(R.id.context_buttons)).getChildAt(1).performClick();
		Intent edit = started();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The edit intent's data is the contacts content URI with the contact's provider id
		// appended.
		assertEquals(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(bob)).build(),
				edit.getData());

		ContactInfoActivity info = openInfo();
		// The info screen's own edit button also starts an edit intent.
		info.findViewById(R.id.edit).performClick();
		edit = started();
		assertNotNull(edit);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
	}

	@Test
	public void addContactButtonOpensTheInsertScreen() throws Exception {
		// The add button is on the main activity's layout. Its insert intent carries the contacts
		// content type and no data.
		main.findViewById(R.id.add_contact).performClick();
		Intent insert = started();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
	}

	@Test
	public void phoneAddedToFavouritesShowsOnFavouritesAndLongPressRemovesIt() throws Exception {
		click(row("alice"));
		// A long press on a phone child stores it as a favourite and confirms with a toast.
		longClick(row("+79167654321"));
		assertEquals(app.getString(R.string.number_added), ShadowToast.getTextOfLatestToast());

		((ViewPager) leaf.findViewById(R.id.leaf_viewpager)).setCurrentItem(1);
		idle();
		ListView favorites = (ListView) leaf.findViewById(R.id.favoriteList);
		// The favourites page now lists that one number under the contact's name.
		assertEquals(1, favorites.getAdapter().getCount());
		View item = favorites.getChildAt(0);
		assertEquals("alice", ((TextView) item.findViewById(R.id.favoriteNameText)).getText().toString());
		assertEquals("+79167654321", ((TextView) item.findViewById(R.id.favoriteNumberText)).getText().toString());

		// Long-pressing the only favourite removes it, the list empties and the page's alert view
		// shows.
		favorites.getOnItemLongClickListener().onItemLongClick(favorites, item, 0, favorites.getItemIdAtPosition(0));
		idle();
		assertEquals(0, favorites.getAdapter().getCount());
		assertEquals(View.VISIBLE, ((View) favorites.getParent()).findViewById(R.id.alert).getVisibility());
	}

	@Test
	public void numberAlreadyFavouriteGivesTheToast() throws Exception {
		click(row("alice"));
		longClick(row("+79167654321"));
		// The second long press on the same number finds it already stored and shows a different
		// toast.
		longClick(row("+79167654321"));
		assertEquals(app.getString(R.string.number_is_favorite), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inviteOpensTheShareChooserWithTheLoginInTheText() throws Exception {
		// The stored login has no plus sign; the invite text is expected to show it with a leading
		// plus.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_username_key), "79990001122").commit();
		ContactInfoActivity info = openInfo();
		info.findViewById(R.id.invite_button).performClick();
		// Invite starts a chooser that wraps an ACTION_SEND intent holding the text.
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.invite_invite_text, "+79990001122"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pickModeReturnsTheTappedPhoneAsAPhoneLookupUri() throws Exception {
		// The intent IncallActivity's contacts button starts.
		Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI).setClass(app,
				LeafContactActivity.class);
		// leaf now points at this picker instance, so list() and the other helpers read its views.
		leaf = Robolectric.buildActivity(LeafContactActivity.class, pick).setup().visible().get();
		idle();
		// A key other than back leaves the picker open.
		leaf.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// A key other than back does not finish the picker.
		assertFalse(leaf.isFinishing());
		click(row("alice"));
		click(row("+79167654321"));
		// In pick mode, tapping a phone child finishes the activity with RESULT_OK instead of
		// going to the dialer.
		assertTrue(leaf.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(leaf).getResultCode());
		Intent result = shadowOf(leaf).getResultIntent();
		// The result is the phone lookup filter URI with the number appended through Uri.encode,
		// which also escapes the plus sign.
		assertEquals(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+79167654321")),
				result.getData());
		// The result intent also carries a requestCode extra of 100.
		assertEquals(100, result.getIntExtra("requestCode", 0));
	}

	/** Makes the operator's numbers +7916... known to the running SIP core. */
	private void operatorRange() throws InterruptedException {
		// The service is created and the looper idled before getLc() is asked for the core that
		// takes the ranges.
		service = Robolectric.buildService(MTTPhoneService.class).create();
		idle();
		Hashtable<String, NumberRange> ranges = new Hashtable<String, NumberRange>();
		// One range from 79160000000 to 79169999999 covers every eleven-digit number starting
		// 7916, the phones of both contacts included.
		ranges.put("1", new NumberRange("79160000000", "79169999999", "operator", "1"));
		MTTPhoneManager.getLc().setNumberRange(ranges);
	}

	@Test
	public void operatorPageListsOnlyContactsTheSyncMarkedAsOperatorUsers() throws Exception {
		// What the sync adapter writes for an operator user: a raw contact of the app's account with
		// the profile row, joined to the address-book contact (Bob's raw contact is the first one).
		long raw = ContactOperations.newPartnership(app, "me", "Bob Brown", "79161234567",
				YouMagicAccount.YOUMAGIC_REAL, "operator", bob);
		// Joins the new raw contact to the existing contact, so the list keeps one row for it, now
		// with the operator status.
		ContactOperations.aggregation(1, raw, app);
		idle();
		// Level 1 of the status image's drawable marks an operator user.
		assertEquals(1, ((ImageView) row("Bob Brown").findViewById(R.id.contactStatusImage)).getDrawable()
				.getLevel());

		((ViewPager) leaf.findViewById(R.id.leaf_viewpager)).setCurrentItem(2);
		idle();
		// The operator page shows only the marked contact after the test call entry, and its
		// filter box is GONE.
		assertEquals(Arrays.asList("Test call", "Bob Brown"), names());
		assertEquals(View.GONE, ((View) list().getParent()).findViewById(R.id.contact_list_filter_edit_text)
				.getVisibility());
	}

	@Test
	public void operatorNumberGetsTheChatButtonWhichOpensTheChat() throws Exception {
		// Without this range the phone is no operator number, and the chat button stays GONE as in
		// the info test.
		operatorRange();
		ContactInfoActivity info = openInfo();
		View phone = ((ViewGroup) info.findViewById(R.id.child)).getChildAt(1);
		// An operator number shows the operator label as its item value.
		assertEquals(app.getString(R.string.info_type_magic_number),
				((TextView) phone.findViewById(R.id.item_value)).getText().toString());
		View chat = phone.findViewById(R.id.infoItemMessage);
		assertEquals(View.VISIBLE, chat.getVisibility());
		chat.performClick();
		Intent intent = shadowOf(info).getNextStartedActivity();
		assertEquals(NDChat.class.getName(), intent.getComponent().getClassName());
		assertEquals("Bob Brown", intent.getStringExtra(NDChat.FRIEND_DISPLAY_NAME_KEY));
		String uri = intent.getStringExtra(NDChat.FRIEND_URI_KEY);
		// The friend URI holds the number without its plus sign, followed by "@" and a domain.
		assertTrue(uri, uri.contains("79161234567@"));
	}

	@Test
	public void starOnContactInfoAddsAndRemovesTheFavourite() throws Exception {
		ContactInfoActivity info = openInfo();
		ViewGroup rows = (ViewGroup) info.findViewById(R.id.child);
		rows.getChildAt(1).findViewById(R.id.infoItemFavorite).performClick();
		// One click stores the number and switches the star to the on drawable; a second click
		// removes it and switches the star back to off.
		assertEquals(1, FavoriteContactNumberClass.getCount(app));
		assertEquals(R.drawable.nd_favorite_on, shadowOf(((ImageView) rows.getChildAt(1)
				.findViewById(R.id.infoItemFavorite)).getDrawable()).getCreatedFromResId());
		rows.getChildAt(1).findViewById(R.id.infoItemFavorite).performClick();
		assertEquals(0, FavoriteContactNumberClass.getCount(app));
		assertEquals(R.drawable.nd_favorite_off, shadowOf(((ImageView) rows.getChildAt(1)
				.findViewById(R.id.infoItemFavorite)).getDrawable()).getCreatedFromResId());
	}
}
