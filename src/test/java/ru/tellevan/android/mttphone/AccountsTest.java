/*
 * Robolectric tests of the accounts screen's two tabs, the account editor and the dialer's account
 * drop-down, run with the app's tab-host shadows. setUp starts the app through RegisteredApp,
 * initialises it and stores the current account with the ME login and domain voip.example, then
 * gets the main activity, builds the accounts activity and idles. Helpers read a tab's rows as
 * "name|number|checked" text, fill the editor's fields and press Done, and open a row's popup
 * through the fragment's private contextMenu field. After each save the accounts activity is
 * paused and resumed before its rows are read. The asserts check the stored account ids, the
 * current account and the identity the engine registers.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.tellevan.android.mttphone.RegisteredApp.*;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import ru.tellevan.android.mttphone.engine.Engine;
import ru.tellevan.android.mttphone.host.TabHostShadows;

/** The accounts tab, the account editor and the dialer's account switcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShadows.ShadowRealTabActivity.class, TabHostShadows.ShadowRealActivityGroup.class,
		TabHostShadows.ShadowRealTabHost.class, TabHostShadows.ShadowRealTabSpec.class,
		TabHostShadows.ShadowHostLocalActivityManager.class })
public class AccountsTest {
	// Fragment indexes of the accounts screen: 0 is the operator tab, 1 the other accounts.
	private static final int OPERATOR = 0, OTHER = 1;
	private Application app;
	private MTTPhoneActivity main;
	private ActivityController<NDAccounts> accounts;

	@Before
	public void setUp() {
		app = RegisteredApp.start();
		// The operator account as the first start and the login leave it.
		Initialization.initialization(app);
		// The asserts below expect this account as id 1, listed as "Operator ( voip.example )".
		AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain(app, null, ME, "secret", "voip.example");
		main = main("dialer");
		// setup() creates, starts and resumes the activity, so the fragments' views exist before
		// list() reads them.
		accounts = Robolectric.buildActivity(NDAccounts.class).setup();
		idle();
	}

	@After
	public void tearDown() {
		RegisteredApp.stop();
	}

	private ListView list(int tab) {
		// Each tab's fragment has its own listview, found in that fragment's view.
		return (ListView) accounts.get().getFragment(tab).getView().findViewById(R.id.listview);
	}

	/** The rows of a tab as "name|number|checked". */
	private String rows(int tab) {
		ListView list = list(tab);
		String s = "";
		// The adapter count includes footers, so they are left out. Example: a count of 2 with one
		// footer reads only row 0.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = row(list, i);
			// The checked mark is read from the check box view's selected state.
			s += text(row, R.id.accountNameText) + "|" + text(row, R.id.accountNumberText) + "|"
					+ row.findViewById(R.id.check_box).isSelected() + ";";
		}
		return s;
	}

	/** Fills the editor's fields and presses the header's Done. */
	private static void fill(NDAccountEditor editor, String name, String login, String password, String domain) {
		((EditText) editor.findViewById(R.id.account_name_setting)).setText(name);
		((EditText) editor.findViewById(R.id.login_setting)).setText(login);
		((EditText) editor.findViewById(R.id.password_setting)).setText(password);
		((EditText) editor.findViewById(R.id.domain_setting)).setText(domain);
		// Done checks and saves the fields; on success the editor finishes, as the first test
		// asserts.
		editor.findViewById(R.id.done_button).performClick();
	}

	/** Saves through the editor, then comes back to the accounts screen. */
	private NDAccountEditor save(Intent intent, String name, String login, String password, String domain) {
		NDAccountEditor editor = launch(NDAccountEditor.class, intent);
		fill(editor, name, login, password, domain);
		// Paused and resumed so the rows read right after this reflect the save.
		accounts.pause().resume();
		idle();
		return editor;
	}

	private NDAccountEditor addWork() {
		// A second account on another domain; the tests expect it to get id 2 and become current.
		return save(new Intent(app, NDAccountEditor.class), "Work", "alice", "pw", "sip.other.example");
	}

	private void tap(int tab, int i) {
		ListView list = list(tab);
		// The row index serves as both position and id.
		list.performItemClick(row(list, i), i, i);
		idle();
	}

	/** Long-presses row i and picks the context menu's entry: 0 remove, 1 edit. */
	private void menu(int tab, int i, int entry) {
		ListView list = list(tab);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i, i);
		// The popup lives in a private field of the fragment, read by reflection after the
		// long-press handler has run.
		ContextMenu<?> menu = ReflectionHelpers.getField(accounts.get().getFragment(tab), "contextMenu");
		((ViewGroup) menu.getContentView().findViewById(R.id.context_buttons)).getChildAt(entry).performClick();
		idle();
	}

	private String dialogMessage() {
		// Only the newest AlertDialog is read, so each check follows the action that shows it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addedAccountIsListedUnderItsDomainAndBecomesActive() {
		NDAccountEditor editor = addWork();
		assertTrue(editor.isFinishing());
		// The new account is listed on the other tab as "name ( domain )" and checked, and the
		// operator row is unchecked.
		assertEquals("Work ( sip.other.example )|alice|true;", rows(OTHER));
		assertEquals("Operator ( voip.example )|" + ME + "|false;", rows(OPERATOR));
		// Saving also makes the engine register the new account's sip identity.
		assertEquals("sip:alice@sip.other.example", Engine.get().getRegisteredIdentity());
	}

	@Test
	public void tappedAccountBecomesActiveAndRegisters() {
		addWork();
		tap(OPERATOR, 0);
		// Tapping the operator row makes id 1 current and writes its username and the IsYoumagic
		// flag to preferences.
		assertEquals(1, AccountData.getCurrentAccountId(app));
		assertEquals("Operator ( voip.example )|" + ME + "|true;", rows(OPERATOR));
		assertEquals("sip:" + ME + "@voip.example", Engine.get().getRegisteredIdentity());
		assertEquals(ME, PhonePreferenceManager.getCurrentUsername(app));
		assertTrue(PhonePreferenceManager.getBoolean("IsYoumagic", false, app));
		// After registering, the row's status text is entry 2 of account_statuses.
		assertEquals(app.getResources().getStringArray(R.array.account_statuses)[2],
				text(row(list(OPERATOR), 0), R.id.accountStatusText));
	}

	@Test
	public void accountIsEditedAndRemovedFromItsMenu() {
		addWork();
		tap(OPERATOR, 0);
		// Entry 1 of the menu on the other tab's first row starts the editor for id 2 rather than
		// editing in place.
		menu(OTHER, 0, 1);
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(2, edit.getIntExtra(NDAccountEditor.ID_KEY, 0));
		save(edit, "Home", "bob", "pw2", "sip.other.example");
		// Name and login are replaced; the row stays unchecked because the operator account is
		// still current.
		assertEquals("Home ( sip.other.example )|bob|false;", rows(OTHER));

		menu(OTHER, 0, 0);
		// The confirmation text is the template with %s replaced by the account name.
		assertEquals(app.getString(R.string.remove_account_dialog_text).replace("%s", "Home"), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", rows(OTHER));
		// Only the operator account, id 1, is left.
		assertEquals("[1]", Arrays.toString(AccountData.getAllAccountIds()));
	}

	@Test
	public void longPressOpensTheMenuWithoutSwitchingToTheAccount() {
		addWork();
		ListView list = list(OPERATOR);
		View row = list.getChildAt(0);
		// The touch is aimed at the middle of the first operator row.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idle();
		// The idle between DOWN and UP keeps the press held, so the asserts expect a long press:
		// the menu is shown and account 2 stays current.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertTrue(((ContextMenu<?>) ReflectionHelpers.getField(accounts.get().getFragment(OPERATOR), "contextMenu")).isShowing());
		assertEquals(2, AccountData.getCurrentAccountId(app));
	}

	@Test
	public void activeOrProtectedAccountIsNeitherRemovedNorEdited() {
		addWork();
		menu(OTHER, 0, 0); // Work is active
		assertEquals(app.getString(R.string.remove_account_dialog_not_allowed), dialogMessage());
		menu(OPERATOR, 0, 1); // the operator account is protected
		assertEquals(app.getString(R.string.account_context_menu_message), dialogMessage());
		// Neither menu action started an editor.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertEquals("[1, 2]", Arrays.toString(AccountData.getAllAccountIds()));

		// Nor from the editor: its Remove does nothing for the active account.
		NDAccountEditor editor = launch(NDAccountEditor.class, new Intent(app, NDAccountEditor.class)
				.putExtra(NDAccountEditor.ID_KEY, 2));
		// Remove in the editor for id 2, the active account, neither finishes the editor nor
		// deletes anything.
		editor.findViewById(R.id.remove_button).performClick();
		assertFalse(editor.isFinishing());
		assertEquals("[1, 2]", Arrays.toString(AccountData.getAllAccountIds()));
	}

	@Test
	public void passwordEmptiedInTheEditorIsAskedForOnTheMainScreen() {
		addWork();
		mainScreen.pause().resume();
		// Resuming the main screen with a complete account shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		save(new Intent(app, NDAccountEditor.class).putExtra(NDAccountEditor.ID_KEY, 2), "Work", "alice", "",
				"sip.other.example");
		mainScreen.pause().resume();
		// After the password is emptied, resuming the main screen shows the config error that
		// names the empty password.
		assertEquals(String.format(app.getString(R.string.config_error), app.getString(R.string.empty_password)),
				dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The dialog's positive button opens the preferences activity.
		assertEquals(MTTPhonePreferencesActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editorShowsErrorsAndKeepsEmptyOrBadFields() {
		NDAccountEditor editor = launch(NDAccountEditor.class, new Intent(app, NDAccountEditor.class));
		// Three errors at once: the name is taken, the login holds a space and '#', and the domain
		// holds '@'. Their texts are joined by single spaces.
		fill(editor, "Operator", "al ice#", "pw", "a@b");
		assertFalse(editor.isFinishing());
		View error = editor.findViewById(R.id.account_error_text);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(app.getString(R.string.account_error_name_already_exists) + " "
				+ app.getString(R.string.account_error_login_symbols) + " "
				+ app.getString(R.string.account_error_domain_symbols), text(editor.getWindow().getDecorView(),
						R.id.account_error_text));

		fill(editor, "", "  ", "pw", "sip.other.example");
		// An empty name and a blank login give only the empty login and domain error, followed by
		// a trailing space.
		assertEquals(app.getString(R.string.account_error_login_and_domain_can_not_be_empty) + " ",
				text(editor.getWindow().getDecorView(), R.id.account_error_text));
		// Neither failed fill saved an account.
		assertEquals("[1]", Arrays.toString(AccountData.getAllAccountIds()));
	}

	@Test
	public void typingOverTheWholeOfAFullAccountNameReplacesIt() {
		NDAccountEditor editor = launch(NDAccountEditor.class, new Intent(app, NDAccountEditor.class));
		EditText name = (EditText) editor.findViewById(R.id.account_name_setting);
		name.setText("Home and office1");
		// Replacing the whole of a 16-character name with a shorter text leaves only the new text.
		name.getText().replace(0, name.length(), "Work");
		assertEquals("Work", name.getText().toString());
	}

	@Test
	public void editorOfTheOperatorAccountLocksItsNameAndDomain() {
		NDAccountEditor editor = launch(NDAccountEditor.class, new Intent(app, NDAccountEditor.class)
				.putExtra(NDAccountEditor.ID_KEY, NDAccountEditor.DEFAULT_ID));
		// DEFAULT_ID opens the operator account: name, domain and delete are disabled, and its
		// description fills the error text view.
		assertFalse(editor.findViewById(R.id.account_name_setting).isEnabled());
		assertFalse(editor.findViewById(R.id.domain_setting).isEnabled());
		assertFalse(editor.isDeleteButtonEnabled());
		assertEquals(app.getString(R.string.default_youmagic_account_description),
				text(editor.getWindow().getDecorView(), R.id.account_error_text));
	}

	@Test
	public void dialerAccountSwitcherSwitchesAccount() {
		addWork();
		main.findViewById(R.id.accounts).performClick();
		// The drop-down is read from the main activity's private accountSelector field.
		AccountsDropDown dropDown = ReflectionHelpers.getField(main, "accountSelector");
		ViewGroup rows = (ViewGroup) dropDown.getContentView().findViewById(R.id.context_buttons);
		assertEquals(2, rows.getChildCount());
		// Row 1, the current account, is marked selected.
		assertTrue(rows.getChildAt(1).isSelected());
		assertEquals("Operator", text(rows.getChildAt(0), R.id.accountNameText));
		rows.getChildAt(0).performClick();
		idle();
		// Picking the operator row closes the drop-down and switches the current account, domain
		// and registered identity.
		assertFalse(dropDown.isShowing());
		assertEquals(1, AccountData.getCurrentAccountId(app));
		assertEquals("voip.example", PhonePreferenceManager.getCurrentDomain(app));
		assertEquals("sip:" + ME + "@voip.example", Engine.get().getRegisteredIdentity());
	}

	@Test
	public void emptyOperatorTabOffersRegistration() {
		// Rewriting the current account with a name and another domain leaves no operator account,
		// so the operator tab shows its empty view instead of the list.
		AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain(app, "Work", "alice", "pw", "sip.other.example");
		accounts.pause().resume();
		View empty = accounts.get().getFragment(OPERATOR).getView().findViewById(R.id.no_accounts);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, list(OPERATOR).getVisibility());
		assertEquals("Work ( sip.other.example )|alice|true;", rows(OTHER));
		empty.findViewById(R.id.registration).performClick();
		// The empty view's buttons start registration and an invite chooser.
		assertEquals(NDRegistration.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		empty.findViewById(R.id.invite_friend).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void loginMayHoldPlusAndAtButDomainMayNot() {
		// A login may hold '+' and '@', but a domain may hold neither.
		assertTrue(NDAccountEditor.loginSymbolsOK("+7999@x.example"));
		assertFalse(NDAccountEditor.loginSymbolsOK("a;b"));
		assertTrue(NDAccountEditor.domainSymbolsOK("sip.example"));
		assertFalse(NDAccountEditor.domainSymbolsOK("a+b"));
		assertFalse(NDAccountEditor.domainSymbolsOK("a@b"));
		String[] names = { "Operator", "Work" };
		AccountData work = new AccountData();
		work.setAccountName(app, "Work");
		// The name check passes for the account's own name or a new name and fails for another
		// account's name; a null account stands for a new one.
		assertTrue(NDAccountEditor.accountNameIsCorrect("Work", work, names, app));
		assertFalse(NDAccountEditor.accountNameIsCorrect("Operator", work, names, app));
		assertTrue(NDAccountEditor.accountNameIsCorrect("Home", null, names, app));
	}
}
