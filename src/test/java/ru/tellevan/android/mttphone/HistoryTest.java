/*
 * Robolectric tests for the history tab of the main screen. Helper methods script calls through
 * the Engine singleton: a ring that the remote side hangs up, or an outgoing call that is answered
 * and lasts a given number of seconds. After each engine event they run the main looper with
 * idle(). The tests then open the main screen on "history" and switch its ViewPager to a page
 * before reading that page's list. The tests use page 0 for calls, page 1 for voice mail and page
 * 2 for recordings. RegisteredApp is started before each test and stopped after it, so call logs
 * and server data do not carry over between tests.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.tellevan.android.mttphone.RegisteredApp.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ru.tellevan.android.mttphone.core.MTTPhoneCallLog;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.engine.Engine;
import ru.tellevan.android.mttphone.server.AppJsonServer;

/** The history tab (calls, call info, recordings; voice2email's list in NDHistoryVoice2emailTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
	/**
	 * A second number, different from PEER, so a call to it splits a run of PEER calls into
	 * separate history groups.
	 */
	private static final String OTHER = "79990000003";

	@Before
	public void setUp() {
		RegisteredApp.start();
	}

	@After
	public void tearDown() {
		RegisteredApp.stop();
	}

	/**
	 * A ring nobody answers, which the log records as missed; elapse(10) then spaces it from the
	 * next scripted call.
	 */
	private static void missedCall(String uri) {
		ringAndHangUp(uri);
		Engine.get().elapse(10);
	}

	/**
	 * Running idle() after each engine event lets the app handle the ringing before it sees the
	 * hangup, instead of both arriving back to back.
	 */
	private static void ringAndHangUp(String uri) {
		Engine.get().incomingCall(uri);
		idle();
		Engine.get().remoteHangup();
		idle();
	}

	/**
	 * Places an outgoing call through the core: interpretUrl turns the number into an address and
	 * the call uses default parameters. The remote side answers, elapse(seconds) sets how long the
	 * call lasts, and the remote side hangs up; e.g. 65 gives a call of just over a minute.
	 */
	private static void answeredCall(String number, int seconds) throws Exception {
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		lc.inviteAddressWithParams(lc.interpretUrl(number), lc.createDefaultCallParameters());
		idle();
		Engine.get().remoteAnswer();
		idle();
		Engine.get().elapse(seconds);
		Engine.get().remoteHangup();
		idle();
		Engine.get().elapse(10);
	}

	/**
	 * The history screen is the current child activity of the main tab host; the cast fails if
	 * another tab is shown.
	 */
	private static NDHistory history(MTTPhoneActivity main) {
		return (NDHistory) main.getCurrentActivity();
	}

	/**
	 * Selects the page, then runs idle() so that the fragment's view exists before getView() is
	 * read.
	 */
	private static ListView page(MTTPhoneActivity main, int index) {
		NDHistory history = history(main);
		((ViewPager) history.findViewById(R.id.leaf_viewpager)).setCurrentItem(index);
		idle();
		return (ListView) history.getFragments()[index].getView().findViewById(R.id.listview);
	}

	/**
	 * Tab positions in the widget; the tests pass 1 for the history tab.
	 */
	private static TextView tabCounter(MTTPhoneActivity main, int tab) {
		return (TextView) main.getTabHost().getTabWidget().getChildTabViewAt(tab).findViewById(R.id.counter_number);
	}

	/**
	 * Five calls, oldest first: PEER missed three times, OTHER answered for 65 s, then PEER missed
	 * again. Only adjacent calls group, so the list shows three rows, newest first: the last PEER
	 * call alone, the OTHER call, and the earlier three PEER calls as one row with "(3)".
	 */
	@Test
	public void callsPageGroupsAdjacentCallsNewestFirst() throws Exception {
		// Because the contact is saved with a leading plus, rows for PEER show the contact's name
		// instead of the bare number.
		addContact("Ann Smith", "+" + PEER);
		missedCall(PEER_URI);
		missedCall(PEER_URI);
		missedCall(PEER_URI);
		answeredCall(OTHER, 65);
		missedCall(PEER_URI);
		ListView list = page(main("history"), 0);
		assertEquals(3, list.getAdapter().getCount());
		View newest = row(list, 0);
		assertEquals("Ann Smith", text(newest, R.id.name_field));
		View outgoing = row(list, 1);
		assertEquals(OTHER, text(outgoing, R.id.phone_field));
		assertEquals(3, ((ImageView) outgoing.findViewById(R.id.status)).getDrawable().getLevel());
		View group = row(list, 2);
		assertEquals("Ann Smith(3)", text(group, R.id.name_field));
		assertEquals(1, ((ImageView) group.findViewById(R.id.status)).getDrawable().getLevel());
	}

	@Test
	public void tappingACallFillsTheDialer() {
		missedCall(PEER_URI);
		MTTPhoneActivity main = main("history");
		ListView list = page(main, 0);
		// A tap on a call row switches to the dialer tab and fills the address field. The test
		// strips every non-digit before comparing, so the dialer's formatting does not matter.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertEquals("dialer", main.getTabHost().getCurrentTabTag());
		String shown = ((TextView) main.getCurrentActivity().findViewById(R.id.SipUriAdress)).getText().toString();
		assertEquals(PEER, shown.replaceAll("[^0-9]", ""));
	}

	@Test
	public void callInfoShowsEachCallOfTheGroupAndOffersAMessageToOperatorNumbers() throws Exception {
		addContact("Ann Smith", "+" + PEER);
		missedCall(PEER_URI);
		missedCall(PEER_URI);
		MTTPhoneActivity main = main("history");
		ListView list = page(main, 0);
		NDHistoryCalls calls = (NDHistoryCalls) history(main).getFragments()[0];
		// Calls the long-click listener directly to open the row's menu; chooseInMenu then picks
		// an entry by its position, 0 for call info and 1 for a message.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		chooseInMenu(calls, 0);
		Intent info = shadowOf(history(main)).getNextStartedActivity();
		assertEquals(NDCallInfoActivity.class.getName(), info.getComponent().getClassName());
		// Robolectric only records started activities, so the test launches the call-info screen
		// itself from the recorded intent.
		NDCallInfoActivity screen = launch(NDCallInfoActivity.class, info);
		assertEquals("ANN SMITH", ((TextView) screen.findViewById(R.id.caller_display_name)).getText().toString());
		assertEquals(PEER, ((TextView) screen.findViewById(R.id.phone)).getText().toString());
		assertEquals("YOUMAGIC", ((TextView) screen.findViewById(R.id.phone_type)).getText().toString());
		assertEquals(app().getString(R.string.incoming).toUpperCase(),
				((TextView) screen.findViewById(R.id.call_type)).getText().toString());
		assertEquals(2, ((LinearLayout) screen.findViewById(R.id.info)).getChildCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.send_message).getVisibility());
		// The long press is repeated so that the second entry is chosen from a fresh menu.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		chooseInMenu(calls, 1);
		Intent chat = shadowOf(history(main)).getNextStartedActivity();
		assertEquals(PEER_URI, chat.getStringExtra(NDChat.FRIEND_URI_KEY));
	}

	@Test
	public void missedCallCounterCountsSinceTheLastVisitAndResetsOnTheCallsPage() {
		MTTPhoneActivity main = main("messages");
		// The incoming-call screen covers the main screen while the calls ring.
		mainScreen.pause();
		ringAndHangUp(PEER_URI);
		ringAndHangUp(PEER_URI);
		mainScreen.resume();
		idle();
		assertEquals("2", tabCounter(main, 1).getText().toString());
		assertEquals(View.VISIBLE, tabCounter(main, 1).getVisibility());
		main.getTabHost().setCurrentTabByTag("history");
		idle();
		assertEquals(View.GONE, tabCounter(main, 1).getVisibility());
		main.getTabHost().setCurrentTabByTag("messages");
		idle();
		// Spaces the next ring from the history visit above, so the counter shows only the one
		// call after that visit, "1", and not all three.
		Engine.get().elapse(2);
		mainScreen.pause();
		ringAndHangUp(PEER_URI);
		mainScreen.resume();
		idle();
		assertEquals("1", tabCounter(main, 1).getText().toString());
	}

	@Test
	public void deleteModeRemovesSelectedCallsOrAll() throws Exception {
		missedCall(PEER_URI);
		answeredCall(OTHER, 5);
		missedCall(PEER_URI);
		MTTPhoneActivity main = main("history");
		ListView list = page(main, 0);
		main.findViewById(R.id.remove_button).performClick();
		idle();
		// In delete mode a tap selects a row instead of dialing; row 1 is the OTHER call.
		// Confirming leaves two rows and two log entries.
		list.performItemClick(list.getChildAt(1), 1, 1);
		main.findViewById(R.id.done_button).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, MTTPhoneManager.getLc().getCallLogs().size());
		main.findViewById(R.id.remove_button).performClick();
		// "Remove all" selects every entry, so confirming empties the call log.
		main.findViewById(R.id.remove_all_button).performClick();
		main.findViewById(R.id.done_button).performClick();
		idle();
		assertEquals(0, MTTPhoneManager.getLc().getCallLogs().size());
	}

	@Test
	public void recordingsListTheRecordedCallsAndOpenOne() throws Exception {
		answeredCall(OTHER, 5);
		// The operator account as the first start and the login leave it.
		Initialization.initialization(app());
		AccountData.updateCurrentAccountWithNewLoginPasswordAndDomain(app(), null, ME, "secret", "voip.example");
		MTTPhoneCallLog log = MTTPhoneManager.getLc().getCallLogs().get(0);
		File dir = new File(MTTPhoneManager.getRecordDirName());
		dir.mkdirs();
		// A recording matches a call when the part of its file name between the dots is that
		// call's log id. The two extra files, one with 999 and one with non-digits in that place,
		// add no rows.
		File record = new File(dir, "x." + log.getId() + ".wav");
		record.createNewFile();
		new File(dir, "x.999.wav").createNewFile();
		new File(dir, "x.copy.wav").createNewFile();
		MTTPhoneActivity main = main("history");
		ListView list = page(main, 2);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(OTHER, text(row(list, 0), R.id.phone_field));
		// A tap on a recording starts an ACTION_VIEW intent with the WAV MIME type, pointing at
		// the recording's path.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent play = shadowOf(history(main)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/x-wav", play.getType());
		assertEquals(record.getAbsolutePath(), play.getData().getPath());
	}

	@Test
	public void emptyVoiceMailBoxShowsTheNotice() {
		// The user exists on the JSON server but has no voice messages, so page 1 hides its list
		// and shows the empty-box notice.
		AppJsonServer.get().addUser(ME, "secret", "me@mail.example");
		MTTPhoneActivity main = main("history");
		ListView list = page(main, 1);
		TextView alert = (TextView) history(main).getFragments()[1].getView().findViewById(R.id.alert);
		assertEquals(View.VISIBLE, alert.getVisibility());
		assertEquals(app().getString(R.string.alert_empty_voice_to_email), alert.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
	}

	/**
	 * The application of the Robolectric runtime; used here for resources and strings.
	 */
	private static android.app.Application app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	@Test
	public void voiceMailServerErrorLeavesTheEmptyNotice() {
		AppJsonServer.get().addUser(ME, "secret", "me@mail.example");
		AppJsonServer.get().addVoiceMessage(ME, OTHER, System.currentTimeMillis() / 1000);
		// Although a message exists, the server answers the list request once with status 500. The
		// page then stays empty and keeps its notice, with no error shown in its place.
		AppJsonServer.get().replyOnce("getVMMesageList", 500, "");
		MTTPhoneActivity main = main("history");
		ListView list = page(main, 1);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, history(main).getFragments()[1].getView().findViewById(R.id.alert).getVisibility());
	}

	@Test
	public void callInfoRowsShowTimeWeekdayAndDuration() {
		String[] days = app().getResources().getStringArray(R.array.days_full);
		String[] months = app().getResources().getStringArray(R.array.months);
		Calendar sunday = Calendar.getInstance();
		sunday.set(2024, Calendar.MARCH, 3, 9, 5);
		assertEquals("09:05, " + days[6] + ", 3, " + months[2] + ", 2024",
				NDCallInfoItem.getDateLocalized(sunday.getTimeInMillis(), days, months));
		// Durations are in milliseconds. 125400 is 125 s, shown as 2 min 5 sec, with the leftover
		// 400 ms dropped. 60000 has zero seconds, so only "1 min" is shown. 999 is under one
		// second and gives an empty string.
		assertEquals("2 min 5 sec", NDCallInfoItem.durationToLocalizedString(125400, "min", "sec"));
		assertEquals("1 min", NDCallInfoItem.durationToLocalizedString(60000, "min", "sec"));
		assertEquals("", NDCallInfoItem.durationToLocalizedString(999, "min", "sec"));
	}
}
