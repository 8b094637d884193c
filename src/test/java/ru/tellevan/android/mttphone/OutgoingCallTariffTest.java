/*
 * Checks the tariff request the app sends when it intercepts a call dialled outside it. setUp
 * registers the operator account, starts the main screen and drains the activities started during
 * startup. That draining is what makes getNextStartedActivity later return the intercept's own
 * intent. intercept() broadcasts the outgoing call, passes the started intent to the main screen,
 * polls until the server has a request, then sleeps and idles so the reply reaches the dialog.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.tellevan.android.mttphone.server.AppJsonServer;
import ru.tellevan.android.mttphone.server.JsonRpcServer;

/** The tariff request of the outgoing-call dialog (the dialog and a shown price: call.receiver.OutgoingCallReceiverTest). */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTariffTest {
	private Application app;
	private JsonRpcServer server;
	private ActivityController<MTTPhoneActivity> main;

	@Before
	public void setUp() {
		app = RegisteredApp.start();
		server = AppJsonServer.get();
		NDSettingsNetworkTest.registerOnTheOperator(app);
		main = Robolectric.buildActivity(MTTPhoneActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		RegisteredApp.idle();
		// Each call removes one started intent, so the loop ends once the queue is empty.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the start's own intents
		}
	}

	@After
	public void tearDown() {
		RegisteredApp.stop();
	}

	/**
	 * Dials the number natively; the app intercepts it and shows its dialog. Returns the dialog's text once the
	 * tariff request (a second later) has been answered.
	 */
	private String intercept(String number) throws Exception {
		// An ordered broadcast with no required permission, as the system sends for a new outgoing
		// call, carrying the dialled number.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
				null);
		RegisteredApp.idle();
		// Passes the intent the receiver started to the main screen that is already running.
		main.newIntent(shadowOf(app).getNextStartedActivity());
		// The request is made off the main thread, so this polls, for up to 30 seconds, until the
		// server has seen it.
		RegisteredApp.await(new Callable<Boolean>() {
			public Boolean call() {
				return server.getRequests().size() > 0;
			}
		});
		// Gives the reply time to arrive before the looper runs the code that handles it.
		Thread.sleep(500);
		RegisteredApp.idle();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
	}

	@Test
	public void anOperatorAccountAsksByItsLoginAndANumberWithoutTariffShowsNoPrice() throws Exception {
		String text = intercept("+44205551234");
		// With no tariff for this number, the text ends in a newline and has no price after it.
		assertTrue(text, text.endsWith("\n"));
		// The request carries the login and the dialled number without its plus: +44205551234
		// becomes 44205551234.
		assertEquals(Arrays.asList((Object) RegisteredApp.ME, "44205551234"),
				server.getRequests("getTariffByBNumber").get(0).params);
	}
}
