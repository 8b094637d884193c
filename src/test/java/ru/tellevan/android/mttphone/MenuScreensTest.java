/*
 * Tests for screens reached from the accounts screen's options menu (payments, help, about) and
 * for the older settings screen. setUp starts RegisteredApp, runs initialization and makes ME on
 * voip.example the current account. menu() opens a fresh accounts screen and selects a menu item,
 * and opened() pops the next intent the application recorded. The tests then launch that activity
 * themselves or check its action and data.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.tellevan.android.mttphone.RegisteredApp.*;

import android.app.Application;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import ru.tellevan.android.mttphone.engine.Engine;

/** Payments, help and about, and the old settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
	private Application app;

	@Before
	public void setUp() {
		app = RegisteredApp.start();
		Initialization.initialization(app);
		AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain(app, null, ME, "secret", "voip.example");
	}

	@After
	public void tearDown() {
		RegisteredApp.stop();
	}

	private Intent opened() {
		// Returns null once no started activity is left in the queue, which the refused-payments
		// test relies on.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Picks an options-menu entry on the accounts screen. */
	private void menu(int item) {
		// Each call launches a new accounts screen, so the menu is built from a freshly created
		// activity.
		NDAccounts screen = launch(NDAccounts.class, new Intent(app, NDAccounts.class));
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(item));
	}

	@Test
	public void paymentsOpenTheirPagesInTheBrowser() {
		menu(R.id.menu_payments);
		PaymentsActivity payments = launch(PaymentsActivity.class, opened());
		payments.findViewById(R.id.payment_w1).performClick();
		Intent page = opened();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Each payment button opens its page in the browser through ACTION_VIEW. The first URL
		// carries a phone query parameter; the other two are read from string resources.
		assertEquals("http://oplata.w1.ru/p/mtt/?phone=9990000001", page.getDataString());
		payments.findViewById(R.id.payment_youmagic).performClick();
		assertEquals(app.getString(R.string.PAYMENT_YOUMAGIC_URL), opened().getDataString());
		payments.findViewById(R.id.payment_visa).performClick();
		assertEquals(app.getString(R.string.PAYMENT_VISA_URL), opened().getDataString());
		payments.findViewById(R.id.payments_back_button).performClick();
		assertTrue(payments.isFinishing());
	}

	@Test
	public void paymentsAreRefusedForAnotherProvidersAccount() {
		// With the current account on another domain, the payments item starts no activity and
		// only shows the payments_error toast.
		AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain(app, "Work", "alice", "pw", "sip.other.example");
		menu(R.id.menu_payments);
		assertEquals(null, opened());
		assertEquals(app.getString(R.string.payments_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpShowsItsAssetPage() throws Exception {
		menu(R.id.menu_help);
		HelpActivity help = launch(HelpActivity.class, opened());
		// The help page is loaded from the assets folder under the name in help_file, and the
		// asset must exist and hold at least one byte.
		String url = shadowOf((WebView) help.findViewById(R.id.help)).getLastLoadedUrl();
		assertEquals("file:///android_asset/" + app.getString(R.string.help_file), url);
		assertTrue(app.getAssets().open(app.getString(R.string.help_file)).available() > 0);
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheFeedbackMail() {
		menu(R.id.menu_about);
		AboutActivity about = launch(AboutActivity.class, opened());
		assertEquals(String.format(app.getString(R.string.splash_version), "1.0"), text(about.getWindow().getDecorView(),
				R.id.version));
		// The feedback control is taken as the fourth child of the layout that holds the version
		// label, so changing that layout's order changes what is clicked.
		View feedback = ((ViewGroup) about.findViewById(R.id.version).getParent()).getChildAt(3);
		feedback.performClick();
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; the mail is
		// an ACTION_SEND whose first recipient is the feedback address.
		Intent mail = opened().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void oldSettingsScreenAppliesItsChangesOnLeaving() {
		ActivityManager.showOldPreferences(launch(NDAccounts.class, new Intent(app, NDAccounts.class)));
		ActivityController<MTTPhonePreferencesActivity> old = Robolectric.buildActivity(
				MTTPhonePreferencesActivity.class, opened()).setup();
		EditTextPreference stun = (EditTextPreference) old.get().findPreference(app.getString(R.string.pref_stun_server_key));
		stun.setText("stun.example");
		// The old settings screen applies its changes as it pauses while finishing, so finish()
		// comes before pause().
		old.get().finish();
		old.pause();
		// The engine's private core field and its stunServer field are read through reflection to
		// confirm that the new STUN server reached the engine and was also saved in the current
		// account's data.
		Object core = ReflectionHelpers.getField(Engine.get(), "core");
		assertEquals("stun.example", ReflectionHelpers.getField(core, "stunServer"));
		assertEquals("stun.example", AccountData.getCurrentAccountData(app).getValueString(
				app.getString(R.string.pref_stun_server_key)));
		// The proxy expiry preference shows its value in seconds as its summary.
		assertEquals("1800 s", old.get().findPreference(app.getString(R.string.pref_proxy_expire_time_key))
				.getSummary().toString());
	}
}
