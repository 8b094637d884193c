/*
 * Tests for the in-call screen, driven through one RunningPhone held per test instance and started
 * and stopped around each test. A call is placed by pressing Call on the dialer. The intent the
 * dialer started is then launched as IncallActivity, because Robolectric records started
 * activities but does not start them. Engine plays the remote side and the tests read the screen,
 * the core's call state and the call log.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ru.tellevan.android.mttphone.core.CallDirection;
import ru.tellevan.android.mttphone.core.MTTPhoneCallLog;
import ru.tellevan.android.mttphone.engine.Engine;

/** Placing, answering and controlling calls on the in-call screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncallActivityTest {
	private final RunningPhone phone = new RunningPhone();

	@Before
	public void setUp() {
		phone.start();
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	/**
	 * Runs the looper after the press so the dialer has started its intent before nextStarted()
	 * reads it.
	 */
	private ActivityController<IncallActivity> callFromDialer() {
		phone.dialer().findViewById(R.id.Call).performClick();
		RunningPhone.idle();
		return phone.launch(IncallActivity.class, phone.nextStarted());
	}

	private static String text(IncallActivity incall, int id) {
		return ((TextView) incall.findViewById(id)).getText().toString();
	}

	@Test
	public void outgoingCallIsAnsweredControlledAndLogged() {
		phone.dial("84951234567");
		// The dialer shows the typed digits in a grouped, bracketed format.
		assertEquals("8 (495) 123-45-67", ((TextView) phone.dialer().findViewById(R.id.SipUriAdress)).getText().toString());
		IncallActivity incall = callFromDialer().get();
		assertEquals(incall.getString(R.string.calling), text(incall, R.id.incallElapsedTime));
		// Only the trailing ten digits are compared, since the in-call screen may show the number
		// with a different prefix or formatting.
		assertTrue(text(incall, R.id.incallContactNumber).replaceAll("[^0-9]", "").endsWith("4951234567"));

		Engine.get().remoteAnswer();
		Engine.get().elapse(2);
		// Two engine seconds plus 1500 ms of looper time let the elapsed-time label switch from
		// the calling text to a counter above zero.
		RunningPhone.idle(1500);
		assertTrue(Integer.parseInt(text(incall, R.id.incallElapsedTime)) > 0);

		incall.findViewById(R.id.mute).performClick();
		assertTrue(Engine.get().isMicMuted());
		incall.findViewById(R.id.speaker).performClick();
		assertTrue(MTTPhoneManager.isSpeakerOn());
		incall.findViewById(R.id.numpad).performClick();
		assertEquals(View.VISIBLE, incall.findViewById(R.id.numpadAndDTMFText).getVisibility());
		// Keys typed on the in-call keypad are sent as DTMF in order and echoed in the SipUri
		// field.
		RunningPhone.type((ViewGroup) incall.findViewById(R.id.incallDialer), "5#");
		assertEquals("5#", Engine.get().getSentDtmf());
		assertEquals("5#", text(incall, R.id.SipUri));

		// Hanging up finishes the screen, ends the call in the core and leaves a single outgoing
		// call log with the successful status.
		incall.findViewById(R.id.incallHang).performClick();
		RunningPhone.idle();
		assertTrue(incall.isFinishing());
		assertFalse(MTTPhoneManager.getLc().isIncall());
		List<MTTPhoneCallLog> logs = MTTPhoneManager.getLc().getCallLogs();
		assertEquals(1, logs.size());
		assertEquals(CallDirection.Outgoing, logs.get(0).getDirection());
		assertEquals(MTTPhoneCallLog.CallStatus.Sucess, logs.get(0).getStatus());
	}

	@Test
	public void digitsAfterACommaAreSentOnceConnected() {
		// The part after the comma is not dialed. It is shown in SipUri before the call is
		// answered and sent as DTMF only after the call connects, so the test waits 5000 ms after
		// the answer.
		phone.dialer().setContactAddress("+74951234567,123", null, null);
		IncallActivity incall = callFromDialer().get();
		assertEquals("123", text(incall, R.id.SipUri));
		Engine.get().remoteAnswer();
		Engine.get().elapse(1);
		RunningPhone.idle(5000);
		assertEquals("123", Engine.get().getSentDtmf());
	}

	@Test
	public void incomingCallOpensTheScreenWithAccept() {
		// An incoming call first starts the main activity. deliver() hands it that intent, and the
		// main activity then starts IncallActivity with STARTED_BY_INCOMING_CALL_KEY set to true.
		Engine.get().incomingCall("sip:74957770000@voip.example");
		RunningPhone.idle();
		Intent toMain = phone.nextStarted();
		assertEquals(MTTPhoneActivity.class.getName(), toMain.getComponent().getClassName());
		phone.deliver(toMain);
		Intent toIncall = phone.nextStarted();
		assertTrue(toIncall.getBooleanExtra(IncallActivity.STARTED_BY_INCOMING_CALL_KEY, false));
		IncallActivity incall = phone.launch(IncallActivity.class, toIncall).get();
		assertEquals(View.VISIBLE, incall.findViewById(R.id.acceptCall).getVisibility());
		assertEquals(incall.getString(R.string.incoming_call), text(incall, R.id.incallElapsedTime));
		assertEquals("74957770000", text(incall, R.id.incallContactNumber));

		// Accepting hides the accept button, clears the pending invite and leaves the core in a
		// call.
		incall.findViewById(R.id.acceptCall).performClick();
		RunningPhone.idle();
		assertEquals(View.GONE, incall.findViewById(R.id.acceptCall).getVisibility());
		assertFalse(MTTPhoneManager.getLc().isInComingInvitePending());
		assertTrue(MTTPhoneManager.getLc().isIncall());
	}

	@Test
	public void remoteHangupClosesTheScreen() {
		phone.dial("84951234567");
		IncallActivity incall = callFromDialer().get();
		// A hangup from the remote side before any answer also closes the screen and leaves no
		// current call.
		Engine.get().remoteHangup();
		RunningPhone.idle();
		assertTrue(incall.isFinishing());
		assertNull(MTTPhoneManager.getLc().getCurrentCall());
	}
}
