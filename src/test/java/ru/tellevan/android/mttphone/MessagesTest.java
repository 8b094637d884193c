package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.tellevan.android.mttphone.RegisteredApp.*;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;
import ru.tellevan.android.mttphone.engine.Engine;

/** The messages tab and the chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {
	private Application app;

	@Before
	public void setUp() {
		// Holds the application so the tests can reach its system services and content resolver.
		app = RegisteredApp.start();
	}

	@After
	public void tearDown() {
		RegisteredApp.stop();
	}

	private ListView conversations(MTTPhoneActivity main) {
		// The messages tab hosts an NDMessagesActivity, so this cast holds only after
		// main("messages") has selected that tab.
		return ((NDMessagesActivity) main.getCurrentActivity()).getListView();
	}

	private NDChat openChat(String uri) {
		return launch(NDChat.class, NDChat.chatIntent(app, "Peer", uri));
	}

	private ListView chatList(NDChat chat) {
		return chat.getListView();
	}

	/** The texts of the chat's message rows, oldest first. */
	private String chatTexts(NDChat chat) {
		StringBuilder s = new StringBuilder();
		ListView list = chatList(chat);
		// Starts at 1 because row 0 is the load-more header. Date rows show neither bubble, get id
		// 0 and are skipped, so "First" then "Second" received gives "<First <Second".
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			// An incoming row shows message_in and an outgoing row shows message_out; the incoming
			// bubble is checked first.
			int id = row.findViewById(R.id.message_in).getVisibility() == View.VISIBLE ? R.id.message_in
					: row.findViewById(R.id.message_out).getVisibility() == View.VISIBLE ? R.id.message_out : 0;
			if (id != 0) {
				s.append(id == R.id.message_in ? "<" : ">").append(text(row, id)).append(' ');
			}
		}
		return s.toString().trim();
	}

	@Test
	public void conversationListShowsPeersNewestFirstWithUnreadCounts() {
		Engine.get().incomingMessage(PEER_URI, "Hello");
		Engine.get().incomingMessage(PEER_URI, "Are you there?");
		// Moving the Engine clock 60 s makes the third message the newest, so its peer sorts above
		// PEER_URI's two older messages.
		Engine.get().elapse(60);
		Engine.get().incomingMessage("sip:79990000003@voip.example", "Newer");
		idle();
		ListView list = conversations(main("messages"));
		assertEquals(2, list.getAdapter().getCount());
		View first = row(list, 0);
		// The name field shows only the user part of the SIP URI, without the domain.
		assertEquals("79990000003", text(first, R.id.name_field));
		assertEquals("Newer", text(first, R.id.last_message_field));
		View second = row(list, 1);
		assertEquals("Are you there?", text(second, R.id.last_message_field));
		// Both earlier messages from PEER_URI are unread, so the counter reads 2.
		assertEquals("2", text(second, R.id.number_of_unread_messages));
	}

	@Test
	public void newMessageGoesToARecipientPickedFromTheSuggestions() throws Exception {
		// The contact's number is PEER with a leading plus, so the check below only needs the sent
		// address to contain PEER.
		addContact("Ann Smith", "+" + PEER);
		MTTPhoneActivity main = main("messages");
		main.findViewById(R.id.new_message_button).performClick();
		Intent started = shadowOf(main.getCurrentActivity()).getNextStartedActivity();
		assertEquals(NDChat.class.getName(), started.getComponent().getClassName());
		NDChat chat = launch(NDChat.class, started);
		((EditText) chat.findViewById(R.id.recipient)).setText("ann");
		idle();
		ListView suggestions = (ListView) chat.findViewById(R.id.recipientsList);
		assertEquals(1, suggestions.getAdapter().getCount());
		assertEquals("Ann Smith", text(row(suggestions, 0), R.id.name_field));
		suggestions.performItemClick(row(suggestions, 0), 0, 0);
		((EditText) chat.findViewById(R.id.input_text)).setText("Hi there");
		chat.findViewById(R.id.send_button).performClick();
		idle();
		List<Engine.SentMessage> sent = Engine.get().getSentMessages();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).to, sent.get(0).to.contains(PEER));
		assertEquals("Hi there", sent.get(0).text);
		// The sent text appears in the chat as an outgoing row, and the input field is emptied
		// after sending.
		assertEquals(">Hi there", chatTexts(chat));
		assertEquals("", ((EditText) chat.findViewById(R.id.input_text)).getText().toString());
		// Opening the tab again shows the new conversation created by the send.
		ListView list = conversations(main("messages"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Hi there", text(row(list, 0), R.id.last_message_field));
	}

	@Test
	public void aSuggestedContactOpensItsChatWithTheEarlierMessages() throws Exception {
		Engine.get().incomingMessage(PEER_URI, "Earlier");
		addContact("Ann Smith", "+" + PEER);
		MTTPhoneActivity main = main("messages");
		main.findViewById(R.id.new_message_button).performClick();
		NDChat chat = launch(NDChat.class, shadowOf(main.getCurrentActivity()).getNextStartedActivity());
		ListView suggestions = (ListView) chat.findViewById(R.id.recipientsList);
		suggestions.performItemClick(row(suggestions, 0), 0, 0);
		// Picking the suggestion loads the history that arrived before the contact was added, with
		// nothing typed.
		assertEquals("<Earlier", chatTexts(chat));
	}

	@Test
	public void emptyMessageIsNotSent() {
		NDChat chat = openChat(PEER_URI);
		((EditText) chat.findViewById(R.id.input_text)).setText("   ");
		chat.findViewById(R.id.send_button).performClick();
		idle();
		assertTrue(Engine.get().getSentMessages().isEmpty());
	}

	@Test
	public void incomingMessageRaisesTheNotificationAndTheTabCounter() {
		MTTPhoneActivity main = main("history");
		Engine.get().incomingMessage(PEER_URI, "Ping");
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 2 must exist after an incoming message.
		assertNotNull(shadowOf(nm).getNotification(2));
		TextView counter = (TextView) main.getTabHost().getTabWidget().getChildTabViewAt(0)
				.findViewById(R.id.counter_number);
		assertEquals(View.VISIBLE, counter.getVisibility());
		// With the history tab open, the counter on the first tab widget child shows one unread
		// message.
		assertEquals("1", counter.getText().toString());
	}

	@Test
	public void incomingMessageAppearsInTheOpenChat() {
		main("history");
		NDChat chat = openChat(PEER_URI);
		Engine.get().incomingMessage(PEER_URI, "Ping");
		idle();
		assertEquals("<Ping", chatTexts(chat));
	}

	@Test
	public void aSemicolonInAMessageKeepsTheRestOfItsText() {
		MTTPhoneActivity main = main("messages");
		Engine.get().incomingMessage(PEER_URI, "Hi; call me");
		idle();
		// The whole text around the semicolon must survive in both the list preview and the chat.
		assertEquals("Hi; call me", text(row(conversations(main), 0), R.id.last_message_field));
		assertEquals("<Hi; call me", chatTexts(openChat(PEER_URI)));
	}

	@Test
	public void openingTheChatMarksItsMessagesRead() {
		Engine.get().incomingMessage(PEER_URI, "Unread");
		idle();
		// The unread count for the null, null arguments drops from 1 to 0 once the chat is opened.
		assertEquals(1, MTTPhoneManager.getLc().getMessageNotreadedCount(null, null));
		main("messages");
		openChat(PEER_URI);
		assertEquals(0, MTTPhoneManager.getLc().getMessageNotreadedCount(null, null));
	}

	private static void longPress(ListView list, int position) {
		// Calls the long-click listener directly with the child view at that position, passing the
		// position as both position and id, then idles so the menu can show. getChildAt counts
		// from the first visible row, so this only works for rows already on screen.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void chatMessageMenuDeletesCopiesAndResends() {
		Engine.get().incomingMessage(PEER_URI, "First");
		Engine.get().incomingMessage(PEER_URI, "Second");
		idle();
		main("messages");
		NDChat chat = openChat(PEER_URI);
		ListView list = chatList(chat);
		assertEquals("<First <Second", chatTexts(chat));
		// rows: load-more header, date, "First", "Second"
		longPress(list, 3);
		// Entry 1 copies the message, entry 2 starts a resend in a new-dialogue chat, and entry 0
		// deletes it.
		chooseInMenu(chat, 1);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Second", clipboard.getText().toString());
		longPress(list, 3);
		chooseInMenu(chat, 2);
		Intent resend = shadowOf(chat).getNextStartedActivity();
		assertEquals(NDChat.NEW_DIALOGUE_MODE, resend.getIntExtra(NDChat.MODE_KEY, 0));
		assertEquals("Second", resend.getStringExtra(NDChat.MESSAGE_TO_RESEND_KEY));
		// Row 2 is "First", so after this delete only "Second" remains, both on screen and in the
		// stored conversation.
		longPress(list, 2);
		chooseInMenu(chat, 0);
		assertEquals("<Second", chatTexts(chat));
		assertEquals(1, MTTPhoneManager.getLc().getListMessageOffset("<sip:" + ME + "@voip.example>", "<" + PEER_URI + ">", 10, 0).size());
	}

	@Test
	public void deleteModeRemovesOneConversationOrAll() {
		Engine.get().incomingMessage(PEER_URI, "One");
		Engine.get().incomingMessage("sip:79990000003@voip.example", "Two");
		Engine.get().incomingMessage("sip:79990000004@voip.example", "Three");
		idle();
		MTTPhoneActivity main = main("messages");
		ListView list = conversations(main);
		main.findViewById(R.id.remove_button).performClick();
		idle();
		// Captures the first row's name before deleting so the store can be checked for that peer
		// afterwards.
		View row = list.getChildAt(0);
		String removed = text(row, R.id.name_field);
		list.performItemClick(row, 0, 0);
		// Clicking a row in delete mode marks it, and the trash-bin drawable switches to level 1.
		assertEquals(1, ((android.widget.ImageView) row.findViewById(R.id.trash_bin)).getDrawable().getLevel());
		main.findViewById(R.id.done_button).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(MTTPhoneManager.getLc().getListMessageOffset("<sip:" + ME + "@voip.example>",
				"<sip:" + removed + "@voip.example>", 10, 0).isEmpty());
		main.findViewById(R.id.remove_button).performClick();
		// Remove-all followed by done clears every conversation and leaves no unread messages.
		main.findViewById(R.id.remove_all_button).performClick();
		main.findViewById(R.id.done_button).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, MTTPhoneManager.getLc().getMessageNotreadedCount(null, null));
	}

	@Test
	public void smsToAPhoneNumberGoesThroughSmsManagerAndIsStoredOnceDelivered() throws Exception {
		NDChat chat = openChat("tel:+74951234567");
		((EditText) chat.findViewById(R.id.input_text)).setText("By SMS");
		chat.findViewById(R.id.send_button).performClick();
		final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Sending goes through SmsManager off the main thread, so the test polls until the shadow
		// records the send. The Engine must see nothing.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return sms.getLastSentTextMessageParams() != null;
			}
		});
		ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
		assertEquals("By SMS", params.getText());
		assertTrue(Engine.get().getSentMessages().isEmpty());
		Intent delivered = shadowOf(params.getDeliveryIntent()).getSavedIntent();
		app.sendOrderedBroadcast(delivered, null, null, null, Activity.RESULT_OK, null, null);
		idle();
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/sent"), null, "address = ?",
				new String[] { "+74951234567" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("By SMS", c.getString(c.getColumnIndexOrThrow("body")));
		c.close();

		// an SMS to another number, sent before the first one's reports are used up, reports its own
		chat = openChat("tel:+74957654321");
		((EditText) chat.findViewById(R.id.input_text)).setText("Second");
		chat.findViewById(R.id.send_button).performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The last params are already set by the first send, so this waits for the text
				// "Second" rather than for non-null params.
				return "Second".equals(sms.getLastSentTextMessageParams().getText());
			}
		});
		delivered = shadowOf(sms.getLastSentTextMessageParams().getDeliveryIntent()).getSavedIntent();
		app.sendOrderedBroadcast(delivered, null, null, null, Activity.RESULT_OK, null, null);
		idle();
		c = app.getContentResolver().query(Uri.parse("content://sms/sent"), null, "address = ?",
				new String[] { "+74957654321" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Second", c.getString(c.getColumnIndexOrThrow("body")));
		c.close();
	}

	@Test
	public void smsChatShowsTheStoredSmsAndMarksThemRead() {
		ContentValues in = new ContentValues();
		in.put("address", "+74951234567");
		in.put("body", "Incoming SMS");
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), in);
		main("messages");
		NDChat chat = openChat("tel:+74951234567");
		assertEquals("<Incoming SMS", chatTexts(chat));
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"), null, "read = 0", null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void smsConversationsShowBesideTheSipOneAreDeletedAndOpen() {
		Engine.get().incomingMessage(PEER_URI, "Over SIP");
		// The SMS dates are milliseconds since the epoch (1000 to 3000), so they sort after the
		// SIP message dated now.
		String[][] inbox = { { "+74951234567", "Hi", "2000" }, { "+74951234567", "By SMS", "3000" },
				{ "+74957654321", "Other", "1000" } };
		for (String[] sms : inbox) {
			ContentValues in = new ContentValues();
			in.put("address", sms[0]);
			in.put("body", sms[1]);
			in.put("date", Long.parseLong(sms[2]));
			app.getContentResolver().insert(Uri.parse("content://sms/inbox"), in);
		}
		MTTPhoneActivity main = main("messages");
		ListView list = conversations(main);
		// newest first: the SIP message (now), then the SMS of 1970
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getChildAt(1);
		assertEquals("+74951234567", text(row, R.id.name_field));
		assertEquals("By SMS", text(row, R.id.last_message_field));
		// Row 1 is +74951234567: its latest SMS is "By SMS" (date 3000), and both of its inbox
		// rows are unread.
		assertEquals("2", text(row, R.id.number_of_unread_messages));

		main.findViewById(R.id.remove_button).performClick();
		idle();
		// Row 2 is +74957654321 (date 1000). Deleting it removes its rows from the SMS provider,
		// not only from the list.
		list.performItemClick(list.getChildAt(2), 2, 2);
		main.findViewById(R.id.done_button).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "address = ?",
				new String[] { "+74957654321" }, null);
		assertEquals(0, c.getCount());
		c.close();

		// The row view captured before the delete still opens +74951234567's chat, which lists its
		// SMS oldest first.
		list.performItemClick(row, 1, 1);
		Intent started = shadowOf(main.getCurrentActivity()).getNextStartedActivity();
		assertEquals("tel:+74951234567", started.getStringExtra(NDChat.FRIEND_URI_KEY));
		assertEquals("<Hi <By SMS", chatTexts(launch(NDChat.class, started)));
	}

	@Test
	public void chatSeparatesDaysWithDateRows() {
		Engine.get().incomingMessage(PEER_URI, "Yesterday");
		// One day on the Engine clock puts "Today" on a later date than "Yesterday", so the chat
		// adds a second date row.
		Engine.get().elapse(86400);
		Engine.get().incomingMessage(PEER_URI, "Today");
		idle();
		NDChat chat = openChat(PEER_URI);
		ListView list = chatList(chat);
		// rows: load-more header, date, "Yesterday", date, "Today"
		assertEquals(5, list.getAdapter().getCount());
		Calendar day = Calendar.getInstance();
		// The test expects the second date row to show system time plus one day. The month name
		// comes from R.array.months, indexed by the zero-based Calendar.MONTH.
		day.setTimeInMillis(System.currentTimeMillis() + 86400000L);
		String[] months = app.getResources().getStringArray(R.array.months);
		View today = row(list, 3);
		assertEquals(View.VISIBLE, today.findViewById(R.id.message_date).getVisibility());
		assertTrue(text(today, R.id.message_date).startsWith(day.get(Calendar.DAY_OF_MONTH) + " "
				+ months[day.get(Calendar.MONTH)]));
		assertEquals("<Yesterday <Today", chatTexts(chat));
	}
}
