/*
 * Exercises the SIP core through MTTPhoneService, MTTPhoneManager and the in-memory Engine. setUp
 * starts StandIns and creates the service. It hands the service its status, message and
 * incoming-call intents and registers a Recorder with CallbackManager. After idling, it clears
 * what start-up recorded, so each test sees only its own events. Tests log in by writing
 * credentials to the default preferences and calling initFromConf. They then drive calls,
 * messages, friends, codecs and the log, checking both the Recorder's strings and the Engine's
 * state. tearDown unregisters the Recorder before destroying the service and stopping StandIns.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.tellevan.android.mttphone.core.CallDirection;
import ru.tellevan.android.mttphone.core.CodecsProfile;
import ru.tellevan.android.mttphone.core.MTTCodec;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneCallLog;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneFriendImpl;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.MTTPhoneMessageListener;
import ru.tellevan.android.mttphone.core.MTTPhoneProxyConfig;
import ru.tellevan.android.mttphone.engine.Engine;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.service.RegistrationListener;

/**
 * The SIP core jobs, run through MTTPhoneService as the app starts it, MTTPhoneManager and the
 * in-memory engine.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

	/**
	 * The same key must be used to register and unregister the Recorder with CallbackManager.
	 */
	private static final String KEY = "CoreJobsTest";

	private Application context;
	private ServiceController<MTTPhoneService> controller;
	private MTTPhoneService service;
	/**
	 * JUnit 4 creates a new test instance per test, so each test gets an empty Recorder.
	 */
	private final Recorder events = new Recorder();
	/**
	 * Kept as a field so incomingCallIsPendingUntilAccepted can check that this very object is the
	 * one started. Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a
	 * non-activity context.
	 */
	private final Intent incomingCallIntent = new Intent("incoming").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		StandIns.start(context);
		controller = Robolectric.buildService(MTTPhoneService.class).create();
		service = controller.get();
		service.setIntents(new Intent("status"), new Intent("message"), incomingCallIntent);
		CallbackManager.registerCallback(KEY, events);
		// Runs the start-up work so its callbacks arrive before the list is cleared; without this,
		// they would leak into the first assertions of a test.
		idle();
		events.list.clear();
	}

	@After
	public void tearDown() {
		CallbackManager.unregisterCallback(KEY);
		controller.destroy();
		StandIns.stop();
	}

	private static void idle() {
		// Advances the main looper's clock by 500 ms and runs every task posted or due in that
		// window; this is how queued callbacks reach the Recorder.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void login(String user, String password) throws MTTPhoneException {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.pref_username_key), user)
				.putString(context.getString(R.string.pref_passwd_key), password)
				.putString(context.getString(R.string.pref_domain_key), context.getString(R.string.default_voip_domain))
				.commit();
		MTTPhoneManager.getInstance().initFromConf(context);
		idle();
	}

	private String statusText() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the text extra of status notification id 1; it throws NullPointerException if that
		// notification was never posted.
		return shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString();
	}

	/**
	 * setText and setTo both overwrite the one field that getTo and getText return. The displayed
	 * name is always empty and its setter ignores input.
	 */
	private static MTTPhoneManager.AddressType address(final String to) {
		return new MTTPhoneManager.AddressType() {
			private String mTo = to;
			public void setText(CharSequence s) { mTo = s.toString(); }
			public CharSequence getText() { return mTo; }
			public void setTo(String s) { mTo = s; }
			public String getTo() { return mTo; }
			public void setDisplayedName(String s) {}
			public String getDisplayedName() { return ""; }
		};
	}

	@Test
	public void serviceStartCreatesTheCoreAndDestroyDropsIt() {
		assertTrue(MTTPhoneService.isReady());
		assertNotNull(MTTPhoneManager.getLc());
		assertTrue(MTTPhoneManager.getLc().isNetworkReachable());
		// After destroy, both the manager instance and its core are null.
		controller.destroy();
		assertNull(MTTPhoneManager.getInstance());
		assertNull(MTTPhoneManager.getLc());
		// A new service is built so that tearDown has a live controller to destroy.
		controller = Robolectric.buildService(MTTPhoneService.class).create();
	}

	@Test
	public void registrationFromPreferencesReachesOkAndTheNotification() throws Exception {
		login("100", "secret");
		// Login produces exactly these four events in this order: not registered, in progress,
		// registered, then OK.
		assertEquals(Arrays.asList("registered false", "reg RegistrationProgress", "registered true", "reg RegistrationOk"),
				events.list);
		assertTrue(MTTPhoneService.getRegistrationState());
		assertEquals("sip:100@voip.example", Engine.get().getRegisteredIdentity());
		assertEquals("Registered as sip:100@voip.example", statusText());
	}

	@Test
	public void refusedPasswordGivesRegistrationFailed() throws Exception {
		// The registrar accepts only "right" for user 100, so logging in with "wrong" is refused.
		Engine.get().setRegistrarPassword("100", "right");
		final List<String> texts = new ArrayList<String>();
		service.addRegistrationListener(new RegistrationListener() {
			public void onRegistration(boolean isRegistered) {
				// Snapshots the status text at each registration callback. The expected list has
				// two entries: the started text while in progress, then the failure text.
				texts.add(statusText());
			}
		});
		login("100", "wrong");
		assertTrue(events.list.contains("reg RegistrationFailed"));
		assertFalse(MTTPhoneService.getRegistrationState());
		// the orange level while in progress, then the failure: never "Registered as"
		assertEquals(Arrays.asList(context.getString(R.string.notification_started),
				context.getString(R.string.notification_register_failure)), texts);
		assertEquals(context.getString(R.string.notification_register_failure), statusText());
	}

	@Test
	public void reconfigurationKeepsTheDefaultProxyConfig() throws Exception {
		login("100", "secret");
		MTTPhoneProxyConfig cfg = MTTPhoneManager.getLc().getDefaultProxyConfig();
		login("200", "secret");
		// A holder of the config from before sees the new account.
		assertEquals("sip:200@voip.example", cfg.getIdentity());
		assertTrue(cfg.isRegistered());
	}

	@Test
	public void emptyAccountIsAConfigError() {
		try {
			login("", "");
			fail();
		} catch (MTTPhoneException e) {
			assertTrue(e instanceof MTTPhoneConfigException);
		}
	}

	@Test
	public void outgoingCallEndsWithACallLog() throws Exception {
		login("100", "secret");
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		// In "12345,67" the part before the comma is the dialled user and the part after is kept
		// as DTMF. The log asserts show this: the callee user name is 12345 and the DTMF is 67.
		MTTPhoneManager.getInstance().newOutgoingCall(address("12345,67"));
		idle();
		assertTrue(lc.isIncall());
		assertTrue(events.list.contains("call OutgoingInit"));
		Engine.get().remoteAnswer();
		idle();
		// Moves the engine clock 5 s. The call reports 5 (seconds) while the call log later stores
		// 5000 (milliseconds).
		Engine.get().elapse(5);
		// The post-dial digits, sent as IncallActivity sends them once the call runs.
		for (char digit : lc.getCurrentCall().getRemoteAddress().getDTMF().toCharArray()) {
			lc.sendDtmf(digit);
		}
		assertEquals(5, lc.getCurrentCall().getDuration());
		MTTPhoneManager.getInstance().terminateCall();
		idle();
		assertFalse(lc.isIncall());
		assertTrue(events.list.contains("call StreamsRunning"));
		// CallEnd must be the last event, after StreamsRunning.
		assertEquals("call CallEnd", events.list.get(events.list.size() - 1));
		MTTPhoneCallLog log = lc.getCallLogs().get(0);
		assertEquals(CallDirection.Outgoing, log.getDirection());
		assertEquals("12345", log.getTo().getUserName());
		assertEquals(5000, log.getDuration());
		assertEquals("67", log.getDtmf());
		assertEquals(MTTPhoneCallLog.CallStatus.Sucess, log.getStatus());
	}

	@Test
	public void secondCallOrBadAddressIsReportedNotPlaced() throws Exception {
		login("100", "secret");
		events.list.clear();
		// An empty address produces only the wrong-address event and places no call.
		MTTPhoneManager.getInstance().newOutgoingCall(address(""));
		idle();
		assertEquals(Arrays.asList("wrong address"), events.list);
		assertFalse(MTTPhoneManager.getLc().isIncall());
		MTTPhoneManager.getInstance().newOutgoingCall(address("12345"));
		// Both calls are requested without idling in between, so the second is refused with
		// "already in call".
		MTTPhoneManager.getInstance().newOutgoingCall(address("54321"));
		idle();
		assertTrue(events.list.contains("already in call"));
	}

	@Test
	public void testCallDialsTheTestNumber() throws Exception {
		login("100", "secret");
		// No idle is needed: the current call's remote user is the test number right after
		// newTestCall returns.
		MTTPhoneManager.getInstance().newTestCall(context);
		assertEquals(context.getString(R.string.test_number),
				MTTPhoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
	}

	@Test
	public void incomingCallIsPendingUntilAccepted() throws Exception {
		login("100", "secret");
		MTTPhoneManager manager = MTTPhoneManager.getInstance();
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		// Before any invite arrives, accept returns false.
		assertFalse(manager.acceptCallIfIncomingPending());
		Engine.get().incomingCall("\"Ann\" <sip:777@voip.example>");
		idle();
		assertTrue(lc.isInComingInvitePending());
		assertSame(incomingCallIntent, shadowOf(context).getNextStartedActivity());
		// The display name comes from the quoted part of the caller's address.
		assertEquals("Ann", manager.extractADisplayName());
		assertTrue(manager.acceptCallIfIncomingPending());
		idle();
		assertFalse(lc.isInComingInvitePending());
		assertTrue(lc.isIncall());
		assertEquals(CallDirection.Incoming, lc.getCurrentCall().getDirection());
		// Accepting clears the pending invite and leaves an incoming current call with running
		// streams.
		assertTrue(events.list.contains("call StreamsRunning"));
	}

	@Test
	public void muteAndDtmfReachTheCall() throws Exception {
		login("100", "secret");
		MTTPhoneManager.getInstance().newOutgoingCall(address("12345"));
		Engine.get().remoteAnswer();
		idle();
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		lc.muteMic(true);
		// A stopDtmf before any tone does not block the sends that follow; the engine records
		// "4#".
		lc.stopDtmf();
		lc.sendDtmf('4');
		lc.sendDtmf('#');
		assertTrue(Engine.get().isMicMuted());
		assertEquals("4#", Engine.get().getSentDtmf());
	}

	@Test
	public void speakerRouteIsReported() {
		// Needs no login. The two route changes each queue one event, delivered in order by the
		// idle below.
		MTTPhoneManager.getInstance().routeAudioToSpeaker();
		assertTrue(MTTPhoneManager.isSpeakerOn());
		MTTPhoneManager.getInstance().routeAudioToReceiver();
		assertFalse(MTTPhoneManager.isSpeakerOn());
		idle();
		assertEquals(Arrays.asList("audio SPEAKER", "audio EARPIECE"), events.list);
	}

	@Test
	public void sentMessagesReadBackNewestFirstAndIncomingCountsUnread() throws Exception {
		login("100", "secret");
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		MTTPhoneChatRoom room = lc.createChatRoom("sip:200@voip.example", context);
		room.sendMessage("sip:200@voip.example", "first");
		// Advances the engine clock 1 s so the two sent messages carry different times and their
		// order is determined.
		Engine.get().elapse(1);
		room.sendMessage("sip:200@voip.example", "second");
		// Identities are passed in angle brackets. With limit 10 and offset 0, the newest message
		// comes back first.
		List<MTTPhoneMessage> read = lc.getListMessageOffset("<sip:100@voip.example>", "<sip:200@voip.example>", 10, 0);
		assertEquals("second", read.get(0).getMessage());
		assertEquals("first", read.get(1).getMessage());

		final List<MTTPhoneMessage> received = new ArrayList<MTTPhoneMessage>();
		service.addMTTPhoneMessageListener(new MTTPhoneMessageListener() {
			public boolean isNotificationNeeded() {
				return true;
			}
			public void onMTTPhoneMessage(MTTPhoneMessage message, Context c) {
				received.add(message);
			}
		});
		Engine.get().incomingMessage("sip:300@voip.example", "hello");
		idle();
		assertEquals("hello", received.get(received.size() - 1).getMessage());
		assertTrue(received.get(received.size() - 1).isIncoming());
		assertTrue(events.list.contains("text sip:300@voip.example"));
		// With null arguments the unread count is 1: the one incoming message. The two sent
		// messages are not counted.
		assertEquals(1, lc.getMessageNotreadedCount(null, null));
	}

	@Test
	public void friendsAreAddedRenamedAndRemoved() throws Exception {
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		MTTPhoneFriend friend = new MTTPhoneFriendImpl("\"Ann\" <sip:101@voip.example>");
		lc.addFriend(friend);
		try {
			// A second friend with the same address throws MTTPhoneCoreException and is not added,
			// so the list keeps one entry.
			lc.addFriend(new MTTPhoneFriendImpl("\"Ann\" <sip:101@voip.example>"));
			fail();
		} catch (MTTPhoneCoreException expected) {
		}
		assertEquals(1, lc.getFriends().size());
		// Renaming the originally added object changes the display name seen through the core's
		// list; the user name 101 stays.
		friend.renameFriend("Bob");
		MTTPhoneAddress address = lc.getFriends().get(0).getAddress();
		assertEquals("Bob", address.getDisplayName());
		assertEquals("101", address.getUserName());
		lc.removeFriend(lc.getFriends().get(0));
		assertTrue(lc.getFriends().isEmpty());
	}

	@Test
	public void payloadsFoundCaseInsensitivelyAndRankedByProfile() {
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		// "ilbc" is found at 8000 Hz but not at 16000 Hz, so both the name and the clock rate must
		// match.
		assertNotNull(lc.findPayloadType("ilbc", 8000));
		assertNull(lc.findPayloadType("ilbc", 16000));
		assertTrue(MTTCodec.SILK_CODEC.isUse());
		// A mobile connection activates the mobile profile (loaded by the manager at start).
		service.onConnectionTypeReceived(8);
		CodecsProfile mobile = CodecsProfile.getCodecProfile(CodecsProfile.MIMES_TYPE_3G2G_PROFILE_INDEX);
		for (String mime : mobile.keySet()) {
			// Every MIME type in the mobile profile must have its profile order as its core rank.
			assertEquals(mime, mobile.get(mime).getOrder(), lc.getCodecRank(mime));
		}
		lc.setCodecRank("gsm", 0);
		// A rank set under "gsm" is read back under "GSM".
		assertEquals(0, lc.getCodecRank("GSM"));
	}

	@Test
	public void codecsFollowTheirPreferences() throws Exception {
		PhonePreferenceManager.putBoolean(R.string.pref_codec_gsm_key, false, context);
		// Re-reading the codec preferences disables GSM at 8000 Hz and leaves PCMU enabled.
		MTTPhoneManager.getInstance().initCodecFromConfig();
		assertFalse(Engine.get().isPayloadEnabled("GSM", 8000));
		assertTrue(Engine.get().isPayloadEnabled("PCMU", 8000));
	}

	@Test
	public void logIsReadBackInChunksAfterLevelOne() throws Exception {
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		// The level is set before login so that the login itself writes log entries.
		lc.setBLogLevel(1);
		login("100", "secret");
		assertEquals(0, lc.initBLogRead());
		StringBuilder all = new StringBuilder();
		int chunks = 0;
		// getNextBlogMessage returns chunks until null. The read is opened by initBLogRead, which
		// must return 0, and closed by termBLogRead.
		for (String s = lc.getNextBlogMessage(); s != null; s = lc.getNextBlogMessage()) {
			all.append(s);
			chunks++;
		}
		lc.termBLogRead();
		assertTrue(chunks > 1);
		// The joined log starts with '$' and contains the user name 100 from the login.
		assertTrue(all.toString(), all.charAt(0) == '$' && all.indexOf("100") > 0);
	}

	@Test
	public void screenOnOffSwitchesKeepAlive() {
		// Each broadcast reaches the receiver only after idle; screen off turns keep-alive off and
		// screen on turns it back on.
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(Engine.get().isKeepAliveEnabled());
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(Engine.get().isKeepAliveEnabled());
	}

	@Test
	public void echoCalibrationIsReported() throws Exception {
		final List<MTTPhoneCore.EcCalibratorStatus> statuses = new ArrayList<MTTPhoneCore.EcCalibratorStatus>();
		MTTPhoneManager.getInstance().startEcCalibration(new MTTPhoneManager.EcCalibrationListener() {
			public void onEcCalibrationStatus(MTTPhoneCore.EcCalibratorStatus status, int delayMs) {
				statuses.add(status);
			}
		});
		idle();
		// Calibration reports exactly one status, Done, once the looper has run.
		assertEquals(Arrays.asList(MTTPhoneCore.EcCalibratorStatus.Done), statuses);
	}

	/**
	 * Records what CallbackManager hands on.
	 */
	static class Recorder implements IServiceCallback {
		/**
		 * Only the callbacks below that add a string leave a trace, so whole-list comparisons
		 * ignore presence, display, global-state and connection-type callbacks.
		 */
		final List<String> list = new ArrayList<String>();
		public void changeRegistrationState(boolean isReg) { list.add("registered " + isReg); }
		public void onConnectionTypeReceived(int type) {}
		public void onGlobalStateChanged(MTTPhoneCore.GlobalState state) {}
		public void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state, String message) { list.add("reg " + state); }
		public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message) { list.add("call " + state); }
		public void onDisplayStatus(String message) {}
		public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message) { list.add("text " + from.asStringUriOnly()); }
		public void onWrongDestinationAddress() { list.add("wrong address"); }
		public void onCannotGetCallParameters() { list.add("no call parameters"); }
		public void onAlreadyInCall() { list.add("already in call"); }
		public void onAudioStateChanged(AudioState state) { list.add("audio " + state); }
		public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) {}
	}
}
