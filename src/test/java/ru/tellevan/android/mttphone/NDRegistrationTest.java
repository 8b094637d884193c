/*
 * Drives the registration wizard through its three ViewFlipper pages against the JSON-RPC server
 * from AppJsonServer.get(), then checks what that server recorded and what the app stored in its
 * account database and preferences. setUp makes AsyncTasks run on the calling thread, creates the
 * phone service and only then builds the wizard, so the server call behind a continue button has
 * been made when the click returns. Each test drives the helpers in a fixed order: the number
 * first, then the SMS code, then the last page's buttons. The assertions read the latest dialog,
 * the shown page and the server's registration record. tearDown destroys the service.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.tellevan.android.mttphone.engine.Engine;
import ru.tellevan.android.mttphone.server.AppJsonServer;
import ru.tellevan.android.mttphone.server.JsonRpcServer;

/** The registration wizard against the operator's server: number, SMS code, the new account. */
@RunWith(RobolectricTestRunner.class)
public class NDRegistrationTest {
	/**
	 * The full form of "+7" plus "9161234567" as askForNumber enters them; the tests look the
	 * server's registration up by this string.
	 */
	private static final String PHONE = "+79161234567";

	private Application app;
	private JsonRpcServer server;
	private NDRegistration wizard;
	/**
	 * Kept so that tearDown can destroy the service each test creates.
	 */
	private ServiceController<MTTPhoneService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StandIns.start(app);
		// Its registrations, recorded requests and queued replies are what the assertions compare
		// against.
		server = AppJsonServer.get();
		// AsyncTask bodies run at once on the thread that calls execute, so a click has already
		// reached the server when it returns; the posted results still need idle().
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		// The looper is idled after the service is created and before the wizard starts, so
		// whatever the service posted on creation has already run.
		service = Robolectric.buildService(MTTPhoneService.class).create();
		idle();
		// Built up to resumed and attached to a window, so clicks and findViewById behave as they
		// do on a shown screen.
		wizard = Robolectric.buildActivity(NDRegistration.class).setup().visible().get();
	}

	@After
	public void tearDown() {
		service.destroy();
		StandIns.stop();
	}

	/**
	 * Advances the paused main looper by one second, which runs posted tasks and any delayed ones
	 * that fall due in that time, such as AsyncTask results.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void set(int id, String text) {
		((TextView) wizard.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) wizard.findViewById(id)).getText().toString();
	}

	/**
	 * The index of the page now shown. The tests read 0 as the number form, 1 as the SMS code page
	 * and 2 as the finished registration.
	 */
	private int step() {
		return ((ViewFlipper) wizard.findViewById(R.id.view_flipper)).getDisplayedChild();
	}

	/** Fills step 1 with the given country code and number and presses continue. */
	private void askForNumber(String code, String number) {
		set(R.id.country_code_field, code);
		set(R.id.phone_field, number);
		set(R.id.e_mail, "new@mail.example");
		set(R.id.password, "secret12");
		set(R.id.password_repeated, "secret12");
		// performClick toggles the checkbox and runs its listeners, so one call per fresh screen
		// leaves it checked.
		wizard.findViewById(R.id.confirmation_checkbox).performClick();
		wizard.findViewById(R.id.first_step_continue).performClick();
		// Lets the posted result of the request update the screen before the caller asserts.
		idle();
	}

	private void sendCode(String code) {
		set(R.id.confirmation_code, code);
		wizard.findViewById(R.id.second_step_continue).performClick();
		idle();
	}

	/**
	 * Reads error_text from whichever dialog was shown last, and fails the test if no dialog has
	 * been shown.
	 */
	private String latestDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return ((TextView) dialog.findViewById(R.id.error_text)).getText().toString();
	}

	@Test
	public void registersANumberConfirmsItsSmsCodeAndActivatesTheNewAccount() {
		askForNumber("+7", "9161234567");
		// The server keeps the e-mail and password from page one and the SMS code it issued under
		// the full number.
		JsonRpcServer.Registration registration = server.getRegistration(PHONE);
		assertEquals("new@mail.example", registration.email);
		assertEquals("secret12", registration.password);
		assertEquals(1, step());

		// Sending back the code the server issued makes the confirmation succeed.
		sendCode(registration.smsCode);
		assertTrue(registration.confirmed);
		assertEquals(2, step());
		// Stripping every non-digit from the shown text leaves only digits, so formatting on
		// screen cannot affect the comparison with the server's number.
		assertEquals(registration.number, text(R.id.registred_phone).replaceAll("[^0-9]", ""));
		List<AccountItem> accounts = AccountData.getAccountDatasFromBD(app);
		AccountItem saved = null;
		// Scans every stored account; the last one whose login matches is kept, and null means the
		// wizard saved none.
		for (AccountItem account : accounts) {
			if (registration.number.equals(account.getLogin())) {
				saved = account;
			}
		}
		assertNotNull(saved);

		wizard.findViewById(R.id.third_step_ok).performClick();
		// OK must finish the wizard, end first launch, make the saved account current with its
		// login and password, and start the main screen.
		assertTrue(wizard.isFinishing());
		assertFalse(PhonePreferenceManager.isFirstLaunch(app));
		assertEquals(saved.getId(), AccountData.getCurrentAccountId(app));
		assertEquals(registration.number, PhonePreferenceManager.getCurrentLogin(app));
		assertEquals("secret12", PhonePreferenceManager.getCurrentPassword(app));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MTTPhoneActivity.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void theTestCallButtonActivatesTheAccountAndCallsTheTestNumber() {
		askForNumber("+7", "9161234567");
		sendCode(server.getRegistration(PHONE).smsCode);
		// The test-call button must both end first launch and start the main screen with the
		// test-call extra set.
		wizard.findViewById(R.id.third_step_test_call).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertTrue(call.getBooleanExtra(MTTPhoneActivity.MAKE_TEST_CALL_EXTRA, false));
		assertFalse(PhonePreferenceManager.isFirstLaunch(app));

		// The main screen is built separately and then given the captured intent through
		// newIntent.
		ActivityController<MTTPhoneActivity> main = Robolectric.buildActivity(MTTPhoneActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		idle();
		main.newIntent(call);
		idle();
		// The engine registers the new number at voip.example, and the current call goes to the
		// number held in the test_number resource.
		assertEquals("sip:" + server.getRegistration(PHONE).number + "@voip.example", Engine.get().getRegisteredIdentity());
		assertEquals(app.getString(R.string.test_number),
				MTTPhoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		// Torn down here, because tearDown only destroys the service.
		main.pause().stop().destroy();
	}

	@Test
	public void theOpenCountryListSurvivesTheScreenBeingRecreated() {
		ActivityController<NDRegistration> screen = Robolectric.buildActivity(NDRegistration.class).setup().visible();
		screen.get().findViewById(R.id.country_button).performClick();
		idle();
		// recreate() destroys the activity and builds it again, so the fragment must be restored
		// from saved state to pass.
		screen.recreate();
		idle();
		// This flag is static and outlives the activity, so it is reset here to keep it from
		// reaching later tests.
		NDRegistration.country_fragment_shown = false;
		assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof ru.tellevan.android.mttphone.fragments.CountrySelectorFragment);
	}

	@Test
	public void aWrongSmsCodeShowsTheWrongCodeErrorAndKeepsStepTwo() {
		askForNumber("+7", "9161234567");
		String expected = server.getRegistration(PHONE).smsCode;
		// Chooses a code that differs from the issued one: "0000", or "1111" when the issued code
		// is "0000".
		sendCode(expected.equals("0000") ? "1111" : "0000");
		assertEquals(app.getString(R.string.registration_error_wrong_code), latestDialogText());
		// A wrong code keeps page two shown, leaves the registration unconfirmed and keeps
		// continue enabled so the user can try again.
		assertEquals(1, step());
		assertFalse(server.getRegistration(PHONE).confirmed);
		assertTrue(wizard.findViewById(R.id.second_step_continue).isEnabled());
	}

	@Test
	public void aRefusedPhoneShowsTheServiceErrorWithItsDescription() {
		askForNumber("+7", "9161234567");
		// After this full registration, the server holds the number as taken for the next attempt.
		sendCode(server.getRegistration(PHONE).smsCode);
		wizard.findViewById(R.id.third_step_ok).performClick();
		// the same phone once more, after a first error of another kind
		wizard = Robolectric.buildActivity(NDRegistration.class).setup().visible().get();
		// Only the next getPhoneNumber call gets HTTP 500 with an HTML body. After done_button and
		// idle, the latest dialog must carry the server's own refusal text in quotes.
		server.replyOnce("getPhoneNumber", 500, "<html>down</html>");
		askForNumber("+7", "9161234567");
		wizard.findViewById(R.id.done_button).performClick();
		idle();
		assertEquals(app.getString(R.string.service_error) + "\"Phone number is busy\"", latestDialogText());
		assertEquals(0, step());
		// The wizard stays on page one, with the number still editable.
		assertTrue(wizard.findViewById(R.id.phone_field).isEnabled());
	}

	@Test
	public void anUnreadableServerReplyShowsTheGenericServerErrorAndStoresTheErrors() {
		// Queued before any request, so the first getPhoneNumber reply is HTML that cannot be
		// parsed as JSON.
		server.replyOnce("getPhoneNumber", 500, "<html>down</html>");
		askForNumber("+7", "9161234567");
		// The generic JSON-error string goes in quotes after the service-error prefix, in the same
		// shape as a description sent by the server.
		assertEquals(app.getString(R.string.service_error) + "\"" + app.getString(R.string.json_server_error) + "\"",
				latestDialogText());
		assertEquals(0, step());
		// The parse failure is also stored in the default preferences under a json_error_data key.
		assertTrue(PhonePreferenceManager.defaultPreferences(app).contains("json_error_data#0"));
	}
}
