/*
 * Runs a one-to-one instant-message screen that keeps a list of chat threads, shows the selected
 * thread's stored history in a list, and appends sent and received messages to it. History comes
 * from MTTPhoneManager through SIP-style address pairs and is turned into display messages.
 * Incoming messages arrive through the OnChatRoomListener callback while the activity is
 * registered, between onResume and onPause. The selected thread index drives the title, the
 * navigation buttons, the sending target and the "load more" header.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.util.ContentDecoder;
import ru.tellevan.android.mttphone.callbacks.OnChatRoomListener;
import ru.tellevan.android.mttphone.callbacks.ChatRegistry;
import ru.tellevan.android.mttphone.callbacks.ChatRoomEvent;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MessageParser;
import ru.tellevan.android.mttphone.core.MessageRecord;
import ru.tellevan.android.mttphone.core.MessageStatus;
import ru.tellevan.android.mttphone.core.ChatPreferences;

/**
 * Holds the single-friend chat taken from the launching intent, with next and previous navigation
 * that wraps through any threads in the list.
 */
public class IMChatActivity extends MTTListActivity implements OnChatRoomListener {
	private static final String CHAT_KEY = "FSSS644";
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is alive.
	 */
	private static IMChatActivity instance;
	private EditText inputField;
	
	/**
	 * Points at the message list of the thread last shown by showChat; loadMoreMessages uses its
	 * size to place the selection.
	 */
	List messages;
	LayoutInflater inflater;
	String localUserName;
	private String friendDisplayName;
	int highlightColor;
	int accentColor;
	private TextView titleView;
	View headerTitle;
	private SimpleDateFormat dateFormat;
	/**
	 * Holds the number of history records requested by the last showChat call, or that count plus
	 * one page each time access$200 runs.
	 */
	int loadedCount;
	private final int pageSize = 10;
	private List chats;
	ChatAdapter adapter = new ChatAdapter(this);
	private boolean hasMore = true;
	int selectedIndex;
	private static String formatNow(SimpleDateFormat dateFormat) {
		return dateFormat.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * Wraps the account name as "<sip:name>" and the thread's friend URI in angle brackets, then
	 * asks the manager for up to recordCount records starting at offset.
	 */
	private List fetchHistory(int chatId, int recordCount, int offset) {
		String account = AccountUtils.getUserName(this);
		String localAddress = "<sip:" + account + ">";
		String remoteAddress = "<" + ((ChatThread) chats.get(chatId)).friendUri + ">";
		return MTTPhoneManager.getInstance().getHistory(localAddress, remoteAddress, recordCount, offset);
	}

	/**
	 * Reads the list from the last index down to index 0, so with three records the output order
	 * is records 2, 1, 0; a record with direction 0 is labelled with the local user name and any
	 * other with the friend's name.
	 */
	private static List convertRecords(SimpleDateFormat dateFormat, String localUserName, String friendDisplayName, List records) {
		List chatMessages = new ArrayList();
		int recordCount = records.size();

		// Records come newest first; the chat list shows them oldest first
		for (int i = 0; i < recordCount; i++) {
			MessageRecord record = (MessageRecord) records.get(recordCount - 1 - i);
			ChatMessage message = new ChatMessage(record.getDirection() == 0 ? localUserName : friendDisplayName, record.getText(), dateFormat.format(new Date(record.getTime())), record.getId(), record.getStatus());

			chatMessages.add(message);
		}

		return chatMessages;
	}

	/**
	 * Applies the same direction rule and time formatting as convertRecords to a single record.
	 */
	private static ChatMessage convertRecord(SimpleDateFormat dateFormat, String localUserName, String friendDisplayName,MessageRecord record) {
		return new ChatMessage(record.getDirection() == 0 ? localUserName : friendDisplayName, record.getText(), dateFormat.format(new Date(record.getTime())), record.getId(), record.getStatus());
	}

	/**
	 * The Boolean is unboxed for the test, so a null argument throws.
	 */
	private static void bindItemView(View itemView, String friendDisplayName, int messageCount, Boolean selected) {
		TextView usernameView = (TextView) itemView.findViewById(2131689688);
		usernameView.setText(friendDisplayName);
		if (selected) {
			itemView.findViewById(2131689686).setSelected(true);
		} else {
			itemView.findViewById(2131689686).setSelected(false);
		}

		TextView countView = (TextView) itemView.findViewById(2131689690);
		countView.setText(Integer.toString(messageCount));
	}

	private void addChat(String friendName, String friendAddress, List messages) {
		ChatThread chat = new ChatThread(friendName, friendAddress, messages);
		chats.add(chat);
	}

	/**
	 * Adds the message to every thread whose URI equals friendUri, so duplicate threads each
	 * receive a copy and an unknown URI adds nothing. A null sender name falls back to the first
	 * matching thread's friend name. Local messages get id -1 and READ status.
	 */
	private static void appendMessage(List chats, String senderName, String friendUri, String messageText, SimpleDateFormat dateFormat) {
		int chatCount = chats.size();
		String name = senderName;

		for (int i = 0; i < chatCount; i++) {
			if (((ChatThread) chats.get(i)).friendUri.equals(friendUri)) {
				if (name == null) {
					name = ((ChatThread) chats.get(i)).friendName;
				}

				ChatThread chat = (ChatThread) chats.get(i);
				ChatMessage message = new ChatMessage(name, messageText, dateFormat.format(new Date(System.currentTimeMillis())), -1, MessageStatus.READ);
				chat.messages.add(message);
			}
		}
	}

	private static void setMessageStatus(MessageRecord record, MessageStatus status) {
		MTTPhoneManager.getInstance().updateMessageStatus(record.getId(), status);
	}

	private List loadHistory(int chatId, int recordCount) {
		return fetchHistory(chatId, recordCount, 0);
	}

	// Advances the loaded message count by one page
	static int access$200(IMChatActivity activity) {
		// Returns the new value after adding ten.
		return activity.loadedCount += 10;
	}

	/**
	 * Clears the thread and reloads it from the store. A history of 4 records still requests 10,
	 * while a history of 25 requests all 25 and sets loadedCount to 25.
	 */
	private void showChat(int chatId) {
		((ChatThread) chats.get(chatId)).messages.clear();
		String account = AccountUtils.getUserName(this);
		String localAddress = "<sip:" + account + ">";
		String remoteAddress = "<" + ((ChatThread) chats.get(chatId)).friendUri + ">";
		int msgCount = MTTPhoneManager.getInstance().getHistorySize(localAddress, remoteAddress);
		if (msgCount <= pageSize) {
			msgCount = pageSize;
		}

		List list = fetchHistory(chatId, msgCount, 0);
		List chatMessages = convertRecords(dateFormat, localUserName, friendDisplayName, list);

		((ChatThread) chats.get(chatId)).addMessages(chatMessages);
		messages = ((ChatThread) chats.get(chatId)).messages;
		adapter.notifyDataSetChanged();
		loadedCount = msgCount;
		int adapterCount = adapter.getCount();
		scrollToBottom();
		// The load-more header is offered only when the adapter reports exactly pageSize items.
		boolean isMore = adapterCount == pageSize && hasMore;
		updateLoadMore(isMore);
	}

	/**
	 * Walks from the end so that removing an entry does not shift indices still to be visited;
	 * every thread with that name is removed.
	 */
	private void removeChat(String friendName) {
		int chatCount = chats.size();

		for (int i = chatCount - 1; i >= 0; i--) {
			if (((ChatThread) chats.get(i)).friendName.equals(friendName)) {
				chats.remove(i);
			}
		}

	}

	/**
	 * The visibility change is posted to the UI thread because view updates must happen there.
	 */
	private void updateLoadMore(boolean loadMoreVisible) {
		runOnUiThread(new ListVisibilityTask(this, loadMoreVisible));
	}

	private int getMessageCount(int chatId) {
		String account = AccountUtils.getUserName(this);
		String localAddress = "<sip:" + account + ">";
		String remoteAddress = "<" + ((ChatThread) chats.get(chatId)).friendUri + ">";
		return MTTPhoneManager.getInstance().getHistorySize(localAddress, remoteAddress);
	}

	/**
	 * With two or more threads, one view shows the selected thread as selected and another shows
	 * the following thread, wrapping to index 0 after the last. With fewer threads the navigation
	 * container is hidden.
	 */
	private void updateNavButtons() {
		if (chats != null && chats.size() > 1) {
			View prevButton = findViewById(2131689692);
			ChatPreferences prefs = ChatPreferences.CURRENT;
			bindItemView(prevButton, ((ChatThread) chats.get(selectedIndex)).friendName, ((ChatThread) chats.get(selectedIndex)).getMessageCount(), true);
			int nextIndex;

			if (selectedIndex + 1 < chats.size()) {
				nextIndex = selectedIndex + 1;
			} else {
				nextIndex = 0;
			}

			View nextButton = findViewById(2131689693);
			prefs = ChatPreferences.CURRENT;
			bindItemView(nextButton, ((ChatThread) chats.get(nextIndex)).friendName, ((ChatThread) chats.get(nextIndex)).getMessageCount(), false);
			findViewById(2131689672).setVisibility(0);
		} else {
			findViewById(2131689672).setVisibility(View.GONE);
		}
	}

	private static IMChatActivity getInstance() {
		return instance;
	}

	private void refreshOnUi() {
		runOnUiThread(new RefreshTask(this));
	}

	/**
	 * The list has one header view, so list positions run one ahead of adapter rows and position
	 * getCount() is the last row.
	 */
	final void scrollToBottom() {
		getListView().setSelection(adapter.getCount());
	}

	/**
	 * Whitespace-only input is ignored, but non-empty text is sent untrimmed. The message is shown
	 * locally before it is handed to the selected thread's chat room.
	 */
	public final void sendMessage() {
		String text = inputField.getText().toString();
		if (text.trim().length() > 0) {
			String uri = ((ChatThread) chats.get(selectedIndex)).friendUri;
			appendMessage(chats, localUserName, uri, text, dateFormat);
			inputField.setText("");
			adapter.notifyDataSetChanged();
			scrollToBottom();
			((ChatThread) chats.get(selectedIndex)).chatRoom.sendMessage(text);
		}
	}

	@Override
	public final void onItemSelected(int itemId) {
	}

	/**
	 * Fetches one page at the given offset; a short page hides the load-more header. For example,
	 * with 30 messages after adding and offset 20, the selection moves to position 10.
	 */
	public final void loadMoreMessages(int chatId, int offset) {
		List records = fetchHistory(chatId, pageSize, offset);
		int recordCount = records.size();
		// This local variable shadows the hasMore field, which is left unchanged here.
		boolean hasMore = recordCount == pageSize;
		updateLoadMore(hasMore);
		if (recordCount != 0) {
			List convertedRecords = convertRecords(dateFormat, localUserName, friendDisplayName, records);
			((ChatThread) chats.get(chatId)).addMessages(convertedRecords);
			adapter.notifyDataSetChanged();
			getListView().setSelection(messages.size() - offset);
		}
	}

	@Override
	public final void onTextChanged(String s) {
	}

	@Override
	public final void onChatEvent(ChatRoomEvent event) {
	}

	@Override
	public final void onCallStateChanged(MTTPhoneCall call,
			MTTPhoneCall.State state, String message) {
	}

	@Override
	public final void onGlobalStateChanged(MTTPhoneCore.GlobalState state) {
	}

	@Override
	public final void onRegistrationChanged(MTTPhoneCore.RegistrationState state, String message) {
	}

	/**
	 * Decodes the raw content, parses it into a record, and files its text under the thread
	 * matching the peer URI. It then marks the record READ in the store and refreshes the list on
	 * the UI thread.
	 */
	@Override
	public final void onMessageReceived(MTTPhoneCore core, MTTPhoneChatRoom room, MTTPhoneAddress remote, String content) {
		String senderName = room.getPeerAddress().getDisplayName();
		String utf8Content = ContentDecoder.decode(content);
		MessageRecord messageRecord = MessageParser.parse(utf8Content);
		String friendUri = room.getPeerAddress().getUri();
		appendMessage(chats, senderName, friendUri, messageRecord.getText(), dateFormat);
		MessageStatus status = MessageStatus.READ;
		setMessageStatus(messageRecord, status);
		refreshOnUi();
	}

	@Override
	public final void onFriendPresenceChanged(MTTPhoneCore core, MTTPhoneFriend friend) {
	}

	@Override
	public final void onNetworkChanged(boolean networkState) {
	}

	@Override
	public final void onConnected() {
	}

	@Override
	public final void onDisconnected() {
	}

	@Override
	public final void onError() {
	}

	/**
	 * selectedIndex may step past either end here, and selectChat wraps it back into range.
	 */
	public final void nextChat() {
		selectedIndex++;
		selectChat(selectedIndex);
	}

	public final void previousChat() {
		selectedIndex--;
		selectChat(selectedIndex);
	}

	public final String getFriendUri() {
		return ((ChatThread) chats.get(selectedIndex)).friendUri;
	}

	public final String getFriendName() {
		return ((ChatThread) chats.get(selectedIndex)).friendName;
	}

	/**
	 * With three threads, -1 becomes 2 and 3 becomes 0. An empty list maps every index to 0 or -1,
	 * so later lookups fail.
	 */
	public final void selectChat(int chatId) {
		// Wrap around at both ends of the chat list
		if (chatId < 0) {
			chatId = chats.size() - 1;
		} else if (chatId >= chats.size()) {
			chatId = 0;
		}

		selectedIndex = chatId;
		updateNavButtons();
		showChat(chatId);
	}
	
	public final String getInputText() {
		return inputField.getEditableText().toString();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String dateShort = getString(2131362208);
		String timeShort = getString(2131362209);
		// The date and time patterns from resources are joined with a space into one format used
		// for every timestamp.
		dateFormat = new SimpleDateFormat(dateShort + " " + timeShort);
		setContentView(2130903070);
		
		View move = findViewById(2131689674);
		move.setOnClickListener(new PrevClickListener(this));
		
		findViewById(2131689676).setOnClickListener(new NextClickListener(this));
		findViewById(2131689667).setOnClickListener(new SendClickListener(this));
		inputField = (EditText) findViewById(2131689666);
		localUserName = AccountUtils.getStringOr(2131361911, "", this);
		Bundle extras = getIntent().getExtras();
		String friendAddress = extras.getString("friend_uri");
		friendDisplayName = extras.getString("friend_display_name");
		chats = new ArrayList();
		selectedIndex = 0;
		List initialMessages = new ArrayList();
		addChat(friendDisplayName, friendAddress, initialMessages);
		highlightColor = getResources().getColor(2131230731);
		accentColor = ResourceUtils.getAttributeColor(this, 2130772005);
		titleView = (TextView) findViewById(2131689671);
		titleView.setVisibility(0);
		titleView.setText(friendDisplayName);
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View listTitle = layoutInflater.inflate(2130903048, null);
		headerTitle = listTitle.findViewById(2131689528);
		ListView listView = getListView();
		// The header holds the load-more button, and it shifts list positions by one as used in
		// scrollToBottom.
		listView.addHeaderView(listTitle);
		loadedCount = 0;
		
		Button loadMoreButton = (Button) listTitle.findViewById(2131689529);
		loadMoreButton.setOnClickListener(new LoadMoreClickListener(this));
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuHelper().show();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean isBackPressed = Boolean.valueOf(false);
		if (keyCode == 4) {
			finish();
			isBackPressed = true;
		}

		return isBackPressed.booleanValue();
	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		IBinder windowToken = inputField.getWindowToken();
		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
		ChatRegistry.unregister(CHAT_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setProgressVisible(false);
		setListAdapter(adapter);
		ChatRegistry.register(CHAT_KEY, this);
		showChat(selectedIndex);
		View view = findViewById(2131689693);
		view.setOnClickListener(new ChatSwitchClickListener(this));
		updateNavButtons();
	}
}
