/*
 * Tests for the start of the app: the launcher intent, the splash and hello pages, first-run
 * login, the main tabs, a second start and the ways to exit. setUp takes the Robolectric
 * application and calls StandIns.start on it. Each test builds the main activity itself through
 * launch(). Because Robolectric records service starts without running them, startRequestedService
 * builds MTTPhoneService from the recorded intent. settle() lets real threads and the main looper
 * advance together, for code that waits on timers.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.tellevan.android.mttphone.engine.Engine;

/** The start: launcher, splash and hello pages, first-run login, the main tabs, a second start and exit. */
@RunWith(RobolectricTestRunner.class)
public class MTTPhoneActivityTest {

	private Application app;
	/**
	 * The main activity and the service stay null until a test creates them, so tearDown checks
	 * each one before finishing and destroying it.
	 */
	private ActivityController<MTTPhoneActivity> main;
	private ServiceController<MTTPhoneService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StandIns.start(app);
	}

	@After
	public void tearDown() {
		if (main != null) {
			main.get().finish();
			main.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
		StandIns.stop();
	}

	/** Runs the main looper (the engine's events) and lets the app's own threads and timers run for ms. */
	static void settle(long ms) throws InterruptedException {
		// Works in 50 ms steps: the real sleep lets the app's own threads and timers run, and
		// idleFor advances the main looper by the same amount. An ms that is not a multiple of 50
		// rounds up; e.g. 120 gives three steps, 150 ms in all.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Starts the service the activity asked for, as the system would. */
	private void startRequestedService() {
		Intent intent;
		// Drains every recorded service start and builds a controller only for MTTPhoneService; if
		// there are several such intents, the last one wins. startCommand passes flags 0 and start
		// id 1.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(MTTPhoneService.class.getName())) {
				service = Robolectric.buildService(MTTPhoneService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	private static ShadowActivity.IntentForResult nextForResult(Activity activity, Class<?> expected) {
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		// A start for result also sits in the plain started-activity queue. Popping it here stops
		// later assertNull checks on that queue from seeing it.
		shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	private void launch() {
		// An ACTION_MAIN intent, as the launcher sends. setup() runs create, start and resume.
		main = Robolectric.buildActivity(MTTPhoneActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	@Test
	public void firstLaunchShowsSplashAndHelloPagesThenLoginThenTheMainTabs() throws Exception {
		launch();
		ShadowActivity.IntentForResult splashRequest = nextForResult(main.get(), SplashActivity.class);
		// The splash is started for a result with the SPLASH_ACTIVITY request code, and the
		// service request is made in the same launch.
		assertEquals(MTTPhoneActivity.SPLASH_ACTIVITY, splashRequest.requestCode);
		startRequestedService();
		assertTrue(MTTPhoneService.isReady());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashRequest.intent).setup().get();
		assertTrue(((TextView) splash.findViewById(R.id.version)).getText().toString().startsWith("Version "));
		ViewFlipper pages = (ViewFlipper) splash.findViewById(R.id.hello_page_flipper);
		assertEquals(View.GONE, pages.getVisibility());
		// The hello pages are hidden at first and appear only after the splash delay, which 2600
		// ms of settling covers.
		settle(2600);
		assertEquals(View.VISIBLE, pages.getVisibility());
		// "More" moves the flipper to the second page, and "start" on that page ends the splash
		// with RESULT_OK.
		pages.getCurrentView().findViewById(R.id.more).performClick();
		assertEquals(1, pages.getDisplayedChild());
		pages.getCurrentView().findViewById(R.id.start).performClick();
		assertTrue(splash.isFinishing());
		assertEquals(SplashActivity.RESULT_OK, shadowOf(splash).getResultCode());
		// The result comes back as the system brings it, the main screen resumed: no empty login dialog.
		main.pause();
		shadowOf((Activity) main.get()).receiveResult(splashRequest.intent, SplashActivity.RESULT_OK, null);
		main.resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ShadowActivity.IntentForResult loginRequest = nextForResult(main.get(), NDLogin.class);
		NDLogin login = Robolectric.buildActivity(NDLogin.class, loginRequest.intent).setup().get();
		((TextView) login.findViewById(R.id.youmagic_login)).setText("88314000001");
		((TextView) login.findViewById(R.id.youmagic_password)).setText("secret12");
		login.findViewById(R.id.country_button_log).performClick();
		// The country picker opens asynchronously, so the looper and threads get 100 ms before the
		// search field is used.
		settle(100);
		((TextView) login.findViewById(R.id.search_input)).setText("russ");
		ListView countries = (ListView) login.findViewById(R.id.listView);
		// The search text "russ" filters the country list down to one entry; clicking it with a
		// null view picks position 0.
		assertEquals(1, countries.getAdapter().getCount());
		countries.performItemClick(null, 0, 0);
		settle(100);
		assertEquals("Russia", ((TextView) login.findViewById(R.id.country_text_log)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.youMagicLogin).getVisibility());
		login.findViewById(R.id.youmagic_connect).performClick();
		// Connecting registers with the engine and finishes the login, which can take up to a
		// second.
		settle(1000);

		assertEquals("sip:88314000001@voip.example", Engine.get().getRegisteredIdentity());
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("7000000000", PhonePreferenceManager.getString(R.string.pref_phone_no_plus, "", app));
		// Once the login result reaches the main screen, the first-launch flag is cleared.
		shadowOf((Activity) main.get()).receiveResult(loginRequest.intent, Activity.RESULT_OK, null);
		assertFalse(PhonePreferenceManager.isFirstLaunch(app));

		TabWidget tabs = main.get().getTabHost().getTabWidget();
		// After login the main screen has five tabs with the dialer selected, and no tab shows a
		// counter.
		assertEquals(5, tabs.getTabCount());
		assertEquals(MTTPhoneActivity.DIALER_TAB, main.get().getTabHost().getCurrentTabTag());
		String[] labels = { "Messages", "History", "Dialer", "Contacts", "Accounts" };
		for (int i = 0; i < labels.length; i++) {
			View tab = tabs.getChildTabViewAt(i);
			assertEquals(labels[i], ((TextView) tab.findViewById(R.id.tabsText)).getText().toString());
			assertEquals(View.GONE, tab.findViewById(R.id.counter_number).getVisibility());
		}
		assertTrue(main.get().getTabHost().getCurrentView() != null);
	}

	@Test
	public void aSecondStartSkipsSplashAndLogin() throws Exception {
		// Marking first launch as done beforehand removes the login step, although the splash is
		// still requested and must be answered.
		PhonePreferenceManager.firstLaunchCompleted(app);
		launch();
		startRequestedService();
		shadowOf((Activity) main.get()).receiveResult(nextForResult(main.get(), SplashActivity.class).intent,
				SplashActivity.RESULT_OK, null);
		// No login or other activity follows the splash result on a second start.
		assertNull(shadowOf((Activity) main.get()).getNextStartedActivity());
		main.get().finish();
		main.pause().stop().destroy();

		// Started again while the service runs: straight to the tabs.
		launch();
		assertNull(shadowOf((Activity) main.get()).getNextStartedActivity());
		assertEquals(MTTPhoneActivity.DIALER_TAB, main.get().getTabHost().getCurrentTabTag());
		main.get().getTabHost().setCurrentTabByTag(MTTPhoneActivity.MESSAGES_TAB);
		assertTrue(main.get().getTabHost().getCurrentView() != null);
	}

	@Test
	public void exitFromTheMenuStopsTheService() throws Exception {
		PhonePreferenceManager.firstLaunchCompleted(app);
		launch();
		startRequestedService();
		// The menu is the current tab's (the dialer's).
		Activity dialer = main.get().getCurrentActivity();
		Menu menu = new RoboMenu(dialer);
		dialer.onCreateOptionsMenu(menu);
		dialer.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
		assertTrue(main.get().isFinishing());
		// Exit finishes the main screen and sets the ShuttingDownService preference. After 5500 ms
		// the service has stopped itself. Reading the flag with a default of true checks that
		// false is actually stored, not just that the key is absent.
		assertTrue(PhonePreferenceManager.getBoolean("ShuttingDownService", false, app));
		settle(5500);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(PhonePreferenceManager.getBoolean("ShuttingDownService", true, app));
	}

	@Test
	public void backOnTheDialerTabExitsOnlyWhenPressedTwice() throws Exception {
		PhonePreferenceManager.firstLaunchCompleted(app);
		launch();
		startRequestedService();
		// Back on a tab other than the dialer returns to the dialer. On the dialer, the first Back
		// only shows a toast and the second one finishes the activity. A null key event is enough
		// for these calls.
		main.get().getTabHost().setCurrentTabByTag(MTTPhoneActivity.HISTORY_TAB);
		main.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(MTTPhoneActivity.DIALER_TAB, main.get().getTabHost().getCurrentTabTag());
		main.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertFalse(main.get().isFinishing());
		assertEquals("Press Back again to exit", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		main.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.get().isFinishing());
	}
}
