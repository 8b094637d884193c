/*
 * Drives the tabs of the settings activity, the codec list and the log viewer on the registered
 * app, then checks the saved preferences, the account data and fields of the engine's core. setUp
 * makes an account at voip.example current and builds the settings activity. Most changes are
 * checked only after pause(), which is where they are saved. Core values are read by reflection
 * from the engine's core object, and they reflect the last configuration applied to it.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.tellevan.android.mttphone.RegisteredApp.*;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import ru.tellevan.android.mttphone.engine.Engine;

/** The settings tabs, the codec lists and the core log viewer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private ActivityController<NDSettings> settings;

	@Before
	public void setUp() {
		app = RegisteredApp.start();
		Initialization.initialization(app);
		AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain(app, null, ME, "secret", "voip.example");
		settings = Robolectric.buildActivity(NDSettings.class).setup();
		idle();
	}

	@After
	public void tearDown() {
		RegisteredApp.stop();
	}

	/**
	 * Root view of tab i's fragment; the tests use 0 for the basic switches and 1 for the network
	 * and codec options.
	 */
	private View tab(int i) {
		return settings.get().getFragment(i).getView();
	}

	private void click(int tab, int id) {
		tab(tab).findViewById(id).performClick();
	}

	/**
	 * A boolean preference, or false when it is missing.
	 */
	private boolean pref(int key) {
		return PhonePreferenceManager.getBoolean(key, false, app);
	}

	/** A field of the engine's core, as the last configuration left it. */
	private static Object engine(String field) {
		// Reads a core field by reflection, so the name must match the field exactly.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(Engine.get(), "core"), field);
	}

	private static String engineProxy() {
		return ReflectionHelpers.getField(engine("defaultConfig"), "proxy");
	}

	@Test
	public void basicSwitchesAreSavedOnLeaving() {
		click(0, R.id.autostart);
		click(0, R.id.only_wifi);
		((ViewGroup) tab(0).findViewById(R.id.fixation_types)).getChildAt(1).performClick();
		assertTrue(tab(0).findViewById(R.id.only_wifi).isSelected());
		// Leaving the screen is what saves the changes, so the preferences are read after this.
		settings.pause();
		assertFalse(pref(R.string.pref_autostart_key));
		assertTrue(pref(R.string.pref_onlywifi_key));
		assertEquals("landscape", PhonePreferenceManager.getString(R.string.pref_orientation_key, "", app));
		// The Wi-Fi switch is also copied into the current account's data.
		assertTrue(AccountData.getCurrentAccountData(app).getValueBoolean(app.getString(R.string.pref_onlywifi_key)));
	}

	@Test
	public void proxyAndStunAreAppliedToTheCore() {
		// Turns the proxy option on, so the host entered below is used.
		click(1, R.id.proxy);
		((EditText) tab(1).findViewById(R.id.proxy_value)).setText("proxy.example");
		((EditText) tab(1).findViewById(R.id.stun_value)).setText("stun.example");
		settings.pause();
		// The core gets the host with a sip: prefix, while the account keeps it exactly as typed.
		assertEquals("sip:proxy.example", engineProxy());
		assertEquals("stun.example", engine("stunServer"));
		assertEquals("proxy.example", AccountData.getCurrentAccountData(app).getValueString(app.getString(R.string.pref_proxy_key)));
	}

	@Test
	public void transportAndStandardPortsAreApplied() {
		((ViewGroup) tab(1).findViewById(R.id.transports_selector)).getChildAt(1).performClick();
		click(1, R.id.standart_ports);
		settings.pause();
		assertFalse(pref(R.string.pref_transport_udp_key));
		assertTrue(pref(R.string.pref_transport_tcp_key));
		// With TCP and standard ports, the proxy gets a transport=tcp parameter, the UDP port is 0
		// and the TCP port is 5060.
		assertEquals("sip:voip.example;transport=tcp", engineProxy());
		assertEquals(0, engine("udpPort"));
		assertEquals(5060, engine("tcpPort"));
	}

	@Test
	public void echoOptionsAreSavedWithoutReloadingTheConfig() {
		click(1, R.id.echo_limiter_silk);
		settings.pause();
		assertTrue(pref(R.string.pref_echo_limiter_key));
		// Echo options are not "initiable": the core takes them at its next configuration.
		assertFalse((Boolean) engine("echoLimiter"));
	}

	@Test
	public void resetPutsBackTheDefaults() {
		click(0, R.id.only_wifi);
		click(0, R.id.autostart);
		click(0, R.id.reset_default_settings);
		// Reset shows the defaults on screen at once, undoing both clicks: only_wifi off and
		// autostart on.
		assertFalse(tab(0).findViewById(R.id.only_wifi).isSelected());
		assertTrue(tab(0).findViewById(R.id.autostart).isSelected());
		settings.pause();
		assertFalse(pref(R.string.pref_onlywifi_key));
		assertTrue(pref(R.string.pref_autostart_key));
	}

	@Test
	public void loggingFillsTheLogViewerAndClearEmptiesIt() {
		click(1, R.id.logging);
		settings.pause();
		// Turning logging on sets the engine's log level to 1.
		assertEquals(1, Engine.get().getLogLevel());
		assertTrue(pref(R.string.pref_debug_key));
		AccountData.updateSystemConfigurationFromDefaultPreferences(app); // registers again
		idle();

		BLogListActivity viewer = launch(BLogListActivity.class, new Intent(app, BLogListActivity.class));
		ListView list = viewer.getListView();
		// The viewer lists entries from the new registration and shows the list in place of the
		// preloader.
		assertTrue(list.getAdapter().getCount() > 0);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.listParent).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.preloader).getVisibility());
		viewer.findViewById(R.id.clearButton).performClick();
		idle();
		// Clear empties the adapter once the looper has run.
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * Joins each row's codec name with "+" when its check mark is visible and "-" otherwise,
	 * separated by spaces; for example, a checked OPUS gives "OPUS+".
	 */
	private String codecRows(ListView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			s += text(row, R.id.codec_name) + (row.findViewById(R.id.checked).getVisibility() == View.VISIBLE ? "+" : "-") + " ";
		}
		return s.trim();
	}

	private CodecListActivity openCodecs(int button) {
		click(1, button);
		// The button starts the codec list through an intent, which is launched here as the system
		// would launch it.
		return launch(CodecListActivity.class, org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
	}

	/** Unchecks the first codec, moves the fourth up one place and leaves with Back. */
	private void edit(CodecListActivity codecs) {
		ListView list = codecs.getListView();
		// click_field toggles the first row, and codec_up_button on row 3 moves that codec above
		// row 2.
		row(list, 0).findViewById(R.id.click_field).performClick();
		row(list, 3).findViewById(R.id.codec_up_button).performClick();
		// The edits are checked after Back, the way the screen is normally left.
		codecs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void wifiCodecsAreReorderedSwitchedAndApplied() {
		CodecListActivity codecs = openCodecs(R.id.codecs_wifi);
		assertEquals("OPUS+ SILK+ speex+ iLBC+ g722+ GSM+ PCMU+ PCMA+", codecRows(codecs.getListView()));
		edit(codecs);
		// Trace: speex was third and iLBC fourth, so moving iLBC up swaps the two, and OPUS shows
		// "-" once unchecked.
		assertEquals("OPUS- SILK+ iLBC+ speex+ g722+ GSM+ PCMU+ PCMA+", codecRows(codecs.getListView()));
		// Wi-Fi is the active profile here, so the core takes the new ranks at once.
		assertEquals(Integer.valueOf(2), Engine.get().getCodecRanks().get("iLBC"));
		// Ranks count from 0 in list order, so iLBC moves from 3 to 2 and speex from 2 to 3.
		assertEquals(Integer.valueOf(3), Engine.get().getCodecRanks().get("speex"));
		// Unchecking OPUS disables its 16000 Hz payload in the core, while SILK stays enabled.
		assertFalse(Engine.get().isPayloadEnabled("OPUS", 16000));
		assertTrue(Engine.get().isPayloadEnabled("SILK", 16000));
	}

	@Test
	public void mobileCodecsAreSavedButNotAppliedWhileWifiIsActive() {
		edit(openCodecs(R.id.codecs_g));
		// The mobile list is not the active profile, so the core keeps iLBC at 3 and OPUS enabled.
		assertEquals(Integer.valueOf(3), Engine.get().getCodecRanks().get("iLBC"));
		assertTrue(Engine.get().isPayloadEnabled("OPUS", 16000));
		CodecListActivity again = openCodecs(R.id.codecs_g);
		assertEquals(app.getString(R.string.pref_4g3g2g_codecs), text(again.getWindow().getDecorView(), R.id.name_text));
		// Reopening shows the mobile list's title and its saved order, which started with g722
		// last instead of fifth as in the Wi-Fi list.
		assertEquals("OPUS- SILK+ iLBC+ speex+ GSM+ PCMU+ PCMA+ g722+", codecRows(again.getListView()));
	}
}
