/*
 * Checks the two settings blocks whose values live on the operator's server: the forwarding plan
 * and the voice-to-email status. setUp adds the user on the JSON-RPC server with one forwarding
 * row and voicemail on with a 25-second timeout, then makes the operator account current and
 * registered. block() opens a new settings activity on every call and returns a view from one
 * fragment page. The tests edit that view's fields, then compare the server's stored user and its
 * recorded requests. registerOnTheOperator is static so that the other test classes can reuse it.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.tellevan.android.mttphone.server.AppJsonServer;
import ru.tellevan.android.mttphone.server.JsonRpcServer;

/** The settings kept on the operator's server: call forwarding (follow-me) and voice2email. */
@RunWith(RobolectricTestRunner.class)
public class NDSettingsNetworkTest {
	private Application app;
	private JsonRpcServer server;
	/**
	 * The server's record of the account; tests change it before opening settings and read it
	 * after a save.
	 */
	private JsonRpcServer.User user;

	@Before
	public void setUp() {
		app = RegisteredApp.start();
		server = AppJsonServer.get();
		user = server.addUser(RegisteredApp.ME, "secret", "me@mail.example");
		// One forwarding row made of a number and a delay in seconds, both strings.
		user.followMe.add(new String[] { "+79161112233", "30" });
		user.voicemailOn = true;
		user.voicemailTimeout = 25;
		registerOnTheOperator(app);
	}

	/** Makes the operator account the current one and registers it, with the main screen up (as the app starts). */
	static void registerOnTheOperator(Application app) {
		Initialization.initialization(app);
		// The default domain from resources makes this the operator's account; the last test shows
		// that another domain hides the server blocks.
		AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain(app, null, RegisteredApp.ME, "secret",
				app.getString(R.string.default_voip_domain));
		// initFromConf throws a checked exception, which is rethrown unchecked so that callers
		// need no throws clause.
		try {
			MTTPhoneManager.getInstance().initFromConf(app);
		} catch (MTTPhoneException e) {
			throw new IllegalStateException(e);
		}
		RegisteredApp.main(MTTPhoneActivity.DIALER_TAB);
		// Setup fails here unless the service reports registered once the main screen is up.
		assertTrue(MTTPhoneService.getRegistrationState());
	}

	@After
	public void tearDown() {
		RegisteredApp.stop();
	}

	/**
	 * Launches a new settings activity on each call, so two calls in one test see two separate
	 * screens; page indexes into getFragments().
	 */
	private ViewGroup block(int page, int id) {
		NDSettings settings = RegisteredApp.launch(NDSettings.class, new Intent(app, NDSettings.class));
		RegisteredApp.idle();
		return (ViewGroup) settings.getFragments()[page].getView().findViewById(id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void theForwardingPlanIsReadFromTheServerAndAChangedDelayIsSavedBack() {
		ViewGroup forwarding = block(0, R.id.call_forwarding_block);
		// The title's selected state shows forwarding as on.
		assertTrue(forwarding.findViewById(R.id.call_forwarding_title).isSelected());
		View first = forwarding.findViewById(R.id.forwarding1);
		View second = forwarding.findViewById(R.id.forwarding2);
		assertEquals("+79161112233", text(first, R.id.forwarding_phone));
		assertEquals("20", text(first, R.id.seconds_input));
		// A second row is shown in addition to the one read from the server.
		assertEquals(View.VISIBLE, second.getVisibility());

		((EditText) first.findViewById(R.id.seconds_input)).setText("45");
		((EditText) second.findViewById(R.id.seconds_input)).setText("15");
		((EditText) second.findViewById(R.id.seconds_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		RegisteredApp.idle();
		// One save is sent. It writes two rows: the first now holds the account's own number with
		// 45, and the second holds the server row's number, possibly in another prefix form, with
		// 15.
		assertEquals(1, server.getRequests("setFollowMePlan").size());
		assertEquals(2, user.followMe.size());
		assertEquals(Arrays.asList(RegisteredApp.ME, "45"), Arrays.asList(user.followMe.get(0)));
		assertEquals("15", user.followMe.get(1)[1]);
		assertTrue(user.followMe.get(1)[0].endsWith("9161112233"));

		// a save that the server refuses is shown
		server.replyOnce("setFollowMePlan", 500, "");
		((EditText) first.findViewById(R.id.seconds_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		RegisteredApp.idle();
		// A refused save appears as a toast with the JSON-server error string.
		assertEquals(app.getString(R.string.json_server_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewForwardingRowShowsItsNumberField() {
		View second = block(0, R.id.call_forwarding_block).findViewById(R.id.forwarding2);
		// The new second row is empty, yet its number field must still be laid out with a non-zero
		// width.
		assertEquals("", text(second, R.id.forwarding_phone));
		assertTrue(second.findViewById(R.id.forwarding_phone).getWidth() > 0);
	}

	@Test
	public void switchingForwardingOffSavesAnEmptyPlan() {
		ViewGroup forwarding = block(0, R.id.call_forwarding_block);
		// Clicking the title switches forwarding off; the editor action that follows triggers the
		// save.
		forwarding.findViewById(R.id.call_forwarding_title).performClick();
		((EditText) forwarding.findViewById(R.id.forwarding1).findViewById(R.id.seconds_input))
				.onEditorAction(EditorInfo.IME_ACTION_DONE);
		RegisteredApp.idle();
		// The phone list is hidden, and the server gets one plan with no rows in it.
		assertEquals(View.GONE, forwarding.findViewById(R.id.call_forwarding_phones).getVisibility());
		assertEquals(1, server.getRequests("setFollowMePlan").size());
		assertTrue(user.followMe.isEmpty());
	}

	@Test
	public void anInvalidPlanFromTheServerShowsForwardingOffAndStoresTheError() {
		// A delay of "x" is not a number, so the plan read from the server is invalid.
		user.followMe.add(new String[] { "+79160000000", "x" });
		ViewGroup forwarding = block(0, R.id.call_forwarding_block);
		assertFalse(forwarding.findViewById(R.id.call_forwarding_title).isSelected());
		assertTrue(PhonePreferenceManager.defaultPreferences(app).contains("json_error_data#25"));
	}

	@Test
	public void theVoice2emailStatusIsReadAndTurningItOffIsSaved() {
		ViewGroup v2m = block(1, R.id.voice2email);
		assertTrue(v2m.findViewById(R.id.voice2email_toggle).isSelected());
		assertEquals("25", text(v2m, R.id.seconds_input));
		assertEquals(View.VISIBLE, v2m.findViewById(R.id.delay_group).getVisibility());

		v2m.findViewById(R.id.voice2email_toggle).performClick();
		RegisteredApp.idle();
		assertFalse(user.voicemailOn);
		List<?> params = (List<?>) server.getRequests("setVMStatus").get(0).params;
		// The parameters are login, password, "0" now that voicemail is off, the e-mail and the
		// timeout as the long 25.
		assertEquals(Arrays.asList(RegisteredApp.ME, "secret", "0", "me@mail.example", 25L), params);
		assertEquals(View.GONE, v2m.findViewById(R.id.delay_group).getVisibility());
	}

	@Test
	public void anotherProvidersAccountHidesTheServerSettingsAndAsksNothing() {
		// With another domain, the account is no longer the operator's.
		AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain(app, null, RegisteredApp.ME, "secret",
				"sip.other.example");
		int before = server.getRequests().size();
		assertEquals(View.GONE, block(0, R.id.call_forwarding_block).getVisibility());
		assertEquals(View.GONE, block(1, R.id.voice2email).getVisibility());
		// The unchanged request count shows that opening settings sent nothing to the server.
		assertEquals(before, server.getRequests().size());
	}
}
