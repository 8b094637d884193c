/*
 * Drives the app's interception of native outgoing calls under Robolectric; each test starts a
 * RunningPhone before it and stops it after. dialNatively sends the system's ordered
 * NEW_OUTGOING_CALL broadcast and returns the result data that the final receiver sees. A null
 * result means the app cancelled the native call. The app then starts an ACTION_CALL intent, and
 * delivering that intent shows the EnterrupterDialog whose buttons the tests press.
 */
package ru.tellevan.android.mttphone.call.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.RunningPhone;
import ru.tellevan.android.mttphone.server.AppJsonServer;
import ru.tellevan.android.mttphone.ui.EnterrupterDialog;

/** A native call abroad is intercepted and offered through the app instead. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutgoingCallReceiverTest {
	/**
	 * A French number, so it is outside the +7 numbers that must pass untouched.
	 */
	private static final String ABROAD = "+33123456789";
	private final RunningPhone phone = new RunningPhone();

	@Before
	public void setUp() {
		phone.start();
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	/** The system's NEW_OUTGOING_CALL broadcast; returns the number the native call goes on with. */
	private String dialNatively(String number) {
		// A one-element array lets the anonymous final receiver hand its result back to this
		// method.
		final String[] result = new String[1];
		// The number is also the broadcast's initial result data. The final receiver runs after
		// the app's receivers and gets what they left in it, which is null when one of them
		// cleared it.
		phone.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
				null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		// Ordered broadcasts are delivered on the main looper, so it must be idled before the
		// result is read.
		RunningPhone.idle();
		return result[0];
	}

	private EnterrupterDialog interceptedDialog() {
		assertNull(dialNatively(ABROAD));
		Intent toMain = phone.nextStarted();
		assertEquals(Intent.ACTION_CALL, toMain.getAction());
		phone.deliver(toMain);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof EnterrupterDialog);
		return (EnterrupterDialog) dialog;
	}

	@Test
	public void callAbroadShowsTheDialogWithCountryAndTariffAndCallsThroughTheApp() {
		AppJsonServer.get().setTariff("33", "2.50", "RUB");
		EnterrupterDialog dialog = interceptedDialog();
		TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
		assertTrue(text.getText().toString().contains(ABROAD));
		assertTrue(text.getText().toString().contains("France"));
		// The tariff reaches the dialog later, from AppJsonServer. The loop polls for up to 50
		// rounds of idle(100) before the final assertion, which prints the text on failure.
		for (int i = 0; i < 50 && !text.getText().toString().contains("2.50"); i++) {
			RunningPhone.idle(100);
		}
		assertTrue(text.getText().toString(), text.getText().toString().contains("2.50"));

		dialog.findViewById(R.id.button_right2).performClick();
		phone.deliver(phone.nextStarted());
		assertNotNull(MTTPhoneManager.getLc().getCurrentCall());
		// Only the digits are compared, because the user name may carry '+' or separators:
		// "+33123456789" gives "33123456789".
		assertEquals("33123456789", MTTPhoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName().replaceAll("[^0-9]", ""));
	}

	@Test
	public void cancelDialsNativelyAndLetsThatCallThrough() {
		interceptedDialog().findViewById(R.id.button_left2).performClick();
		Intent nativeCall = phone.nextStarted();
		assertEquals(Intent.ACTION_CALL, nativeCall.getAction());
		assertEquals("tel:" + ABROAD, nativeCall.getDataString());
		// After Cancel, the same number dialled natively is left as it is, so the native call goes
		// on.
		assertEquals(ABROAD, dialNatively(ABROAD));
	}

	@Test
	public void neverTurnsTheInterceptionOff() {
		interceptedDialog().findViewById(R.id.button_center).performClick();
		assertFalse(PhonePreferenceManager.isOutgoingCallInterrupterDialogAllowFromSettings(phone.app));
		phone.nextStarted();
		// With interception off, a US number keeps its data, and no activity is started.
		assertEquals("+12025550123", dialNatively("+12025550123"));
		assertNull(phone.nextStarted());
	}

	@Test
	public void callsWithinTheOwnCountryAndShortNumbersGoOn() {
		assertEquals("+74957654321", dialNatively("+74957654321"));
		// Numbers of the own country go on, and so does the short number 112; neither starts an
		// activity.
		assertEquals("112", dialNatively("112"));
		assertNull(phone.nextStarted());
	}
}
