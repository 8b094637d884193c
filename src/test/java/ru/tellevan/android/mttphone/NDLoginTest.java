/*
 * Robolectric tests of the first-run login screen. setUp creates MTTPhoneService, starts
 * MTTPhoneActivity, takes the NDLogin request the activity makes, and sets up NDLogin with that
 * intent. Each test types into the login fields, clicks a connect button and lets time pass with
 * MTTPhoneActivityTest.settle. It then checks the Engine's registered identity, the stored
 * preferences, the toasts and whether the screens finish. tearDown finishes and destroys the main
 * activity, then destroys the service and stops StandIns, undoing setUp in reverse.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.tellevan.android.mttphone.engine.Engine;

/** First-run login: another SIP provider, empty fields, a refused password, the login and country rules. */
@RunWith(RobolectricTestRunner.class)
public class NDLoginTest {

	private Application app;
	private ServiceController<MTTPhoneService> service;
	private ActivityController<MTTPhoneActivity> main;
	private ActivityController<NDLogin> loginScreen;
	private NDLogin login;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StandIns.start(app);
		// The service is created before the main activity because that activity's first start
		// expects it to be running.
		service = Robolectric.buildService(MTTPhoneService.class).create();
		// The first start with the service running asks for the login (and hands the service its intents).
		main = Robolectric.buildActivity(MTTPhoneActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		Intent request = shadowOf((Activity) main.get()).getNextStartedActivity();
		// The main activity's first start must request NDLogin.
		assertEquals(NDLogin.class.getName(), request.getComponent().getClassName());
		loginScreen = Robolectric.buildActivity(NDLogin.class, request).setup();
		login = loginScreen.get();
	}

	@After
	public void tearDown() {
		// Finishing first lets the main activity go through pause, stop and destroy as a closing
		// screen.
		main.get().finish();
		main.pause().stop().destroy();
		service.destroy();
		StandIns.stop();
	}

	private void type(int id, String text) {
		((TextView) login.findViewById(id)).setText(text);
	}

	private void openOtherProviderTab() {
		((ViewGroup) login.findViewById(R.id.leaf_tabs)).getChildAt(1).performClick();
		// Clicking the second tab must move the pager to page 1 and mark that tab as selected.
		assertEquals(1, ((ViewPager) login.findViewById(R.id.leaf_viewpager)).getCurrentItem());
		assertTrue(((ViewGroup) login.findViewById(R.id.leaf_tabs)).getChildAt(1).isSelected());
	}

	@Test
	public void anotherSipProviderLogsInWithLoginPasswordAndDomain() throws Exception {
		openOtherProviderTab();
		type(R.id.another_login, "alice");
		type(R.id.another_password, "secret12");
		type(R.id.another_domain, "sip.example.org");
		login.findViewById(R.id.another_connect).performClick();
		// Registration runs asynchronously; one second is enough for it to finish.
		MTTPhoneActivityTest.settle(1000);

		// The login and the domain form the identity sip:login@domain. The login screen then
		// closes with RESULT_OK and stores the domain.
		assertEquals("sip:alice@sip.example.org", Engine.get().getRegisteredIdentity());
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("sip.example.org", PhonePreferenceManager.getString(R.string.pref_domain_key, "", app));
		assertEquals(2, AccountData.getNumberOfAccounts());
	}

	@Test
	public void afterTheLoginMessagesAndALaterCallAllArrive() throws Exception {
		// Runs the full login first, so this test starts from a registered account.
		anotherSipProviderLogsInWithLoginPasswordAndDomain();
		Engine.get().incomingMessage("sip:bob@sip.example.org", "Hello");
		MTTPhoneActivityTest.settle(500);
		Engine.get().incomingMessage("sip:bob@sip.example.org", "Are you there?");
		MTTPhoneActivityTest.settle(500);
		main.get().getTabHost().setCurrentTabByTag(MTTPhoneActivity.MESSAGES_TAB);
		MTTPhoneActivityTest.settle(500);
		ListView list = ((NDMessagesActivity) main.get().getCurrentActivity()).getListView();
		// Both messages from bob are unread in his conversation row.
		assertEquals("2", RegisteredApp.text(RegisteredApp.row(list, 0), R.id.number_of_unread_messages));

		Engine.get().incomingCall("sip:bob@sip.example.org");
		MTTPhoneActivityTest.settle(500);
		// The incoming call must start the ringer, which is read from MTTPhoneManager's private
		// field by reflection.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(MTTPhoneManager.getInstance(), "mRingerPlayer")).isPlaying());
	}

	@Test
	public void aRefusalAfterTheLoginClosedGivesTheMainScreensToast() throws Exception {
		anotherSipProviderLogsInWithLoginPasswordAndDomain();
		loginScreen.pause().stop().destroy();
		// Hands the login result to the main activity by hand, as if the closed login screen had
		// returned it.
		shadowOf((Activity) main.get()).receiveResult(login.getIntent(), Activity.RESULT_OK, null);

		Engine.get().setRegistrarPassword("alice", "changed");
		// With the registrar now expecting another password, the next registration after the
		// network comes back is refused.
		Engine.get().setNetworkReachable(true);
		MTTPhoneActivityTest.settle(500);
		assertEquals(app.getString(R.string.toast_registration_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCountryFoundFromTheLocationGivesTheLoginItsDialingCode() throws Exception {
		// What the geocoder's answer hands the login page.
		MapLocationListener located = ReflectionHelpers.getField(login.getFragments()[0], "listener");
		located.onMapLocationReceived("US", "United States");
		assertEquals("United States", ((TextView) login.findViewById(R.id.country_text_log)).getText().toString());

		type(R.id.youmagic_login, "88314000001");
		type(R.id.youmagic_password, "secret12");
		login.findViewById(R.id.youmagic_connect).performClick();
		// Connecting with the country found from the location stores pref_phone_no_plus, and the
		// test expects 1000000000 for this login.
		assertEquals("1000000000", PhonePreferenceManager.getString(R.string.pref_phone_no_plus, "", app));
	}

	@Test
	public void anEmptyFieldGivesItsToastAndNoRegistration() throws Exception {
		type(R.id.youmagic_login, "88314000001");
		login.findViewById(R.id.youmagic_connect).performClick();
		// The operator page lists every empty required field in one toast, here the password and
		// the country.
		assertEquals("Please fill in the fields \" password  country \" .", ShadowToast.getTextOfLatestToast());

		openOtherProviderTab();
		type(R.id.another_login, "alice");
		type(R.id.another_password, "secret12");
		login.findViewById(R.id.another_connect).performClick();
		assertEquals("Enter login, password and domain", ShadowToast.getTextOfLatestToast());

		MTTPhoneActivityTest.settle(500);
		// No invalid attempt registers or closes the login screen.
		assertNull(Engine.get().getRegisteredIdentity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aRefusedPasswordGivesTheFailureToastAndTheButtonsBack() throws Exception {
		Engine.get().setRegistrarPassword("alice", "right-one");
		openOtherProviderTab();
		type(R.id.another_login, "alice");
		type(R.id.another_password, "wrong-one");
		type(R.id.another_domain, "sip.example.org");
		login.findViewById(R.id.another_connect).performClick();
		// The connect button is disabled while registration runs, and it is enabled again once the
		// registrar refuses.
		assertFalse(login.findViewById(R.id.another_connect).isEnabled());
		MTTPhoneActivityTest.settle(1000);

		assertNull(Engine.get().getRegisteredIdentity());
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.another_connect).isEnabled());
		// The toast comes 5 s after the failure.
		MTTPhoneActivityTest.settle(5000);
		assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anOperatorLoginWithAForbiddenCharacterIsRefusedBeforeRegistering() throws Exception {
		// The leading plus is what makes this login invalid; the check runs before any
		// registration.
		type(R.id.youmagic_login, "+88314000001");
		type(R.id.youmagic_password, "secret12");
		((TextView) login.findViewById(R.id.country_text_log)).setText("Russia");
		login.findViewById(R.id.youmagic_connect).performClick();
		assertEquals("Login contains forbidden characters", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		// By these examples, letters, digits, '.', '-', '_' and '@' pass, while a space, a comma
		// or an empty login fails.
		assertTrue(NDLoginYoumagicFragment.loginSymbolsOK("user.name-1_2@x"));
		assertFalse(NDLoginYoumagicFragment.loginSymbolsOK("user name"));
		assertFalse(NDLoginYoumagicFragment.loginSymbolsOK("88314,01"));
		assertFalse(NDLoginYoumagicFragment.loginSymbolsOK(""));
	}

	@Test
	public void backInTheLoginExitsAndStopsTheService() {
		// Back is handled even with a null event: it finishes both screens and marks the service
		// as shutting down.
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(login.isFinishing());
		assertTrue(main.get().isFinishing());
		assertTrue(PhonePreferenceManager.getBoolean("ShuttingDownService", false, app));
	}

	@Test
	public void aCachedFixWithNoAddressLeavesTheCountryToChoose() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// A second login screen built with only the cached fix must still show the choose prompt
		// for the country. It is destroyed at the end.
		ActivityController<NDLogin> again = Robolectric.buildActivity(NDLogin.class, login.getIntent()).setup();
		assertEquals(login.getString(R.string.mttphone_registration_choose),
				((TextView) again.get().findViewById(R.id.country_text_log)).getText().toString());
		again.pause().stop().destroy();
	}

	@Test
	public void theCountrySearchMatchesNamesIgnoringCaseAndDialingCodes() throws Exception {
		login.findViewById(R.id.country_button_log).performClick();
		MTTPhoneActivityTest.settle(100);
		ListView countries = (ListView) login.findViewById(R.id.listView);
		// Counts every country before searching, to check that an empty query brings the full list
		// back.
		int all = countries.getAdapter().getCount();
		// The search ignores the surrounding spaces and the case, so " BEL " finds three
		// countries.
		type(R.id.search_input, " BEL ");
		assertEquals(3, countries.getAdapter().getCount());
		// A dialing code with its plus matches exactly one country.
		type(R.id.search_input, "+375");
		assertEquals(1, countries.getAdapter().getCount());
		type(R.id.search_input, "");
		assertEquals(all, countries.getAdapter().getCount());
		// Sorted by name.
		assertEquals("Afghanistan", nameAt(countries, 0));
	}

	private static String nameAt(ListView list, int position) {
		// Builds the row through the adapter with no view to reuse and reads its country name.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.country_name)).getText().toString();
	}
}
