/*
 * Shows a one-to-one chat screen whose list mixes message rows and date separator rows, and lets
 * the user send, copy, resend and delete messages. The screen runs in one of two modes: normal
 * mode, where the opponent comes from the intent, and new-dialogue mode, where the user picks or
 * types a recipient before the first send switches it to normal. The chat room is chosen from the
 * opponent URI's scheme. Raw messages are gathered in mttMessages, and every load rebuilds the
 * adapter rows from that buffer through getMessagesToAdd. Chat events from the service, received
 * between onResume and onPause, reload the messages on the UI thread. A delete state shows trash
 * icons and tracks the selection that the removal methods act on.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.tellevan.android.mttphone.core.ChatEvent;
import ru.tellevan.android.mttphone.core.ChatEventListener;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneFriendImpl;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.MessageStatus;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.sms.SMSChatRoom;
import ru.tellevan.android.mttphone.ui.ActionTable;
import ru.tellevan.android.mttphone.ui.PreloaderAndAlert;
import ru.tellevan.android.mttphone.ui.TextButton;

public class NDChat extends MTTListActivity implements IServiceCallback,
		NDConversationsASyncCallback, RemoveableElements,
		NDContactNumberDispenser, ChatEventListener {
	/**
	 * Key under which this activity registers itself with CallbackManager in onResume and
	 * unregisters in onPause; both calls must use the same key.
	 */
	private static final String FRIEND_CALLBACK_KEY = "KDRT##3";

	/**
	 * Count passed to loadAndAppendMessages by clearAndLoadMessages and
	 * loadAndAppendOlderMessages.
	 */
	private static final int MESSAGES_TO_READ = 15;

	/**
	 * Intent extra keys read in onCreate; chatIntent and openChatToResend write them.
	 */
	public static final String MESSAGE_TO_RESEND_KEY = "resend_message";
	public static final String MODE_KEY = "mode_uri";
	public static final String FRIEND_URI_KEY = "friend_uri";
	public static final String FRIEND_DISPLAY_NAME_KEY = "friend_display_name";
	/**
	 * NEW_DIALOGUE_MODE lasts only until the first send, which calls
	 * setMode(NORMAL_DIALOGUE_MODE).
	 */
	public static final int NORMAL_DIALOGUE_MODE = 1, NEW_DIALOGUE_MODE = 2;

	/**
	 * Each row holds either a message (A side) or a date separator (B side); the adapter is
	 * created once in onResume, so the list listeners set in onCreate can only fire after that.
	 */
	private NDAdvancedAdapter<EitherSelectable<MTTPhoneMessage, Calendar>> adapter;
	/**
	 * Messages loaded so far in the order the chat room returns them; mttMessagesToNDChatMessages
	 * walks this buffer from its last entry to its first.
	 */
	private List<MTTPhoneMessage> mttMessages;

	/**
	 * Number of messages loaded since the last clearAndLoadMessages; used as the starting rank for
	 * the next older page and for loadAllMessages.
	 */
	private int currentMessageOffset;

	/**
	 * Month names indexed by Calendar.MONTH, which is zero-based.
	 */
	private String[] months;

	private String userUri;
	private String friendUri;
	private String friendName;
	/**
	 * Captured once at creation; date rows from this year omit the year.
	 */
	private int currentYear;
	/**
	 * Title shown while no opponent is chosen; the name input is also compared against it so that
	 * this text never clears the opponent.
	 */
	private String newMessage;

	private TextView opponentName;
	private EditText messageInputField;
	private EditText nameInputField;
	private ListView recipients;

	private ViewGroup subheaderButtons;

	private PreloaderAndAlert preloaderAndAlert;

	private int mode;

	private View loadMoreMessages;

	private ContextMenu<EitherSelectable<MTTPhoneMessage, Calendar>> contextMenu;

	/**
	 * DELETE_STATE shows trash icons and makes taps toggle selection; NORMAL_STATE hides them.
	 */
	private final int NORMAL_STATE = 1, DELETE_STATE = 2;
	/**
	 * Indices delivered by the context menu's selection listener.
	 */
	private final int REMOVE_ITEM_ACTION = 0, COPY_ITEM_ACTION = 1,
			RESEND_ITEM_ACTION = 2;
	/**
	 * The loadMoreMessages header occupies list position 0, so adapter index = list position - 1;
	 * tapping list position 3 means adapter row 2.
	 */
	private final int HEADER_SHIFT = 1;

	private NDHeader header;

	private int state;

	private NDAdvancedAdapter<NDConversationItem> recipientsAdapter;

	/**
	 * Null until an opponent is known; in new-dialogue mode it is reset to null whenever the typed
	 * name stops matching a recipient.
	 */
	private MTTPhoneChatRoom chatRoom;
	private Timer smsReceiveDelayTimer = new Timer();
	/**
	 * Chooses how many of the latest messages loadAndAppendLastMessage reads: 2 when set, 1
	 * otherwise; sendMessage clears it and onChatEvent sets it.
	 */
	private boolean lastMessageWasIncoming = false;

	/**
	 * Lets the anonymous row format reach the activity, where "this" would be the format object.
	 */
	private Context getContext() {
		return this;
	}

	/**
	 * Calls the setter only when the visibility actually changes.
	 */
	private static void setViewVisible(View view, int visibility) {
		if (view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	public static Intent chatIntent(Context from, String displayName,
			String fromAddress) {
		Intent conversation = new Intent(from, NDChat.class);
		conversation.putExtra(FRIEND_DISPLAY_NAME_KEY, displayName);
		conversation.putExtra(FRIEND_URI_KEY, fromAddress);
		conversation.putExtra(MODE_KEY, NORMAL_DIALOGUE_MODE);
		return conversation;
	}

	/**
	 * address must be non-empty, since its first character is read. When the raw address begins
	 * with '+', the first character of the cleaned number is dropped before building the SIP URI.
	 */
	public static Intent chatIntent(Context from, String address) {
		String cleanTel = TelephoneNumber.uniform(address);
		String justTheNumber = address.charAt(0)=='+'?
				cleanTel.substring(1)
				:
				cleanTel;
		MTTContact contact = new MTTContact(from);
		String displayName = contact.getDisplayName(address);

		// A blank or missing contact name falls back to the cleaned number.
		displayName = 
				(displayName==null || displayName.trim().length()==0)?
						cleanTel
						:
						displayName;
		String sipFriendUri = "sip:" + justTheNumber + "@voip.example"; 
		Intent conversation = new Intent(from, NDChat.class);
		conversation.putExtra(FRIEND_DISPLAY_NAME_KEY, displayName);
		conversation.putExtra(FRIEND_URI_KEY, sipFriendUri);
		conversation.putExtra(MODE_KEY, NORMAL_DIALOGUE_MODE);
		return conversation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nd_chat);

		// extras must be non-null; when MODE_KEY is missing, getInt returns 0, so neither mode
		// branch below runs.
		Intent receivedIntent = getIntent();
		Bundle extras = receivedIntent.getExtras();
		mode = extras.getInt(MODE_KEY);

		messageInputField = (EditText) findViewById(R.id.input_text);
		opponentName = (TextView) findViewById(R.id.name_text);
		nameInputField = (EditText) findViewById(R.id.recipient);
		subheaderButtons = (ViewGroup) findViewById(R.id.subheader);
		recipients = (ListView) findViewById(R.id.recipientsList);
		

		userUri = PhonePreferenceManager.getCurrentUserSipUri(this);
		currentYear = Calendar.getInstance().get(Calendar.YEAR);

		Resources resources = getResources();
		months = resources.getStringArray(R.array.months);
		newMessage = resources.getString(R.string.new_outgoing_message);

		// A resend prefills the input and puts the cursor after the text.
		String resendMessage = extras.getString(MESSAGE_TO_RESEND_KEY);
		if (resendMessage != null) {
			messageInputField.setText(resendMessage);
			messageInputField.setSelection(resendMessage.length());
		}

		// The header and the call and contact buttons get the action table only when the main
		// activity exists; header is assigned only here.
		if (MTTPhoneActivity.isInstanciated()) {
			MTTPhoneActivity instance = MTTPhoneActivity.instance();
			
			header = (NDHeader) findViewById(R.id.header);
			instance.setContextToController(this);
			ActionTable actionTable = instance.getActionTable();
			header.setActionTable(actionTable);
			
			TextButton textButton = (TextButton) subheaderButtons
					.findViewById(R.id.call);
			textButton.setActionTable(actionTable);

			textButton = (TextButton) subheaderButtons
					.findViewById(R.id.add_edit_contact);
			textButton.setActionTable(actionTable);

		}

		switch (mode) {
		case NORMAL_DIALOGUE_MODE:
			friendUri = extras.getString(FRIEND_URI_KEY);
			friendName = extras.getString(FRIEND_DISPLAY_NAME_KEY);
			// Without a display name, the digits of the URI are used, so "sip:12345@host" shows as
			// "12345".
			friendName = friendName==null?friendUri.replaceAll("\\D+", ""):friendName;
			
			// Stays null for a URI whose scheme is neither sip: nor tel:.
			chatRoom = getChatRoom(friendUri, friendName, this, this);
			
			opponentName.setText(friendName);
			break;
		case NEW_DIALOGUE_MODE:
			setupNameInput();
			opponentName.setText(newMessage);
			break;
		}

		// Also stores the mode in the field and sets the subheader and inputs for it.
		setMode(mode);

		ImageButton sendButton = (ImageButton) findViewById(R.id.send_button);
		// Blank or whitespace-only text is ignored. In new-dialogue mode with no chosen recipient,
		// the typed text is accepted only if isYouMagicNumber approves it; a leading '+' is
		// dropped, a SIP URI is built, its history is loaded and then the message is sent.
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = messageInputField.getText().toString();
				if (message.trim().length() > 0) {
					switch (mode) {
					case NORMAL_DIALOGUE_MODE:
						sendMessage(message);
						break;
					case NEW_DIALOGUE_MODE:
						if (chatRoom != null) {
							sendMessage(message);
						} else {
							String inputContent = nameInputField.getEditableText().toString();
							if (MTTContactItem.isYouMagicNumber(inputContent)) {
								inputContent = inputContent.startsWith("+")?inputContent.substring(1):inputContent;
								String phoneNumber = inputContent;
								String sipUri = "sip:" + inputContent + "@voip.example";
								setOpponentData(sipUri, phoneNumber);
								sendMessage(message);
							}
						}
						break;
					}
					// Hides the empty-chat alert after any non-blank send attempt, even one that
					// sent nothing.
					preloaderAndAlert.setMode(PreloaderAndAlert.NORMAL_MODE);
				}
			}
		});

		ListView listView = getListView();
		// The header row ahead of the messages (HEADER_SHIFT) loads the next older page.
		loadMoreMessages = getLayoutInflater().inflate(R.layout.chat_messages_header, null);
		loadMoreMessages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadAndAppendOlderMessages();
			}
		});
		// Added here, before onResume calls setListAdapter, because older ListView versions reject
		// a header added after the adapter.
		listView.addHeaderView(loadMoreMessages);

		// Shows alert_empty_chat over the list when there are no rows.
		preloaderAndAlert = new PreloaderAndAlert(
				(ViewGroup) getWindow().getDecorView().getRootView(), false,
				getString(R.string.alert_empty_chat), listView);

		contextMenu = new ContextMenu<EitherSelectable<MTTPhoneMessage, Calendar>>(
				this, R.layout.context_menu_chat);
		contextMenu.setShadowShift((int) (getResources().getDimensionPixelSize(
				R.dimen.context_menu_shadow_shift) * 1.5f));
		contextMenu
				.setOnSelectionMadeListener(new ContextMenu.OnSelectionMadeListener<EitherSelectable<MTTPhoneMessage, Calendar>>() {
					public void onSelectionMade(
							int actionIndex,
							EitherSelectable<MTTPhoneMessage, Calendar> item) {
						switch (actionIndex) {
						// Deletes the record by its id in the core store, removes the row, then
						// drops date rows left with no message under them.
						case REMOVE_ITEM_ACTION:
							MTTPhoneCore lc = MTTPhoneManager.getLc();
							int id = item.getA().getId();
							lc.deleteCallLog(id);
							adapter.removeItem(item);
							removeRedundantDates();
							if (adapter.getCount() == 0) {
								preloaderAndAlert
										.setMode(PreloaderAndAlert.ALERT_MODE);
							}
							break;
						case COPY_ITEM_ACTION:
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							clipboard.setText(item.getA()
									.getMessage());
							break;

						// Opens a second chat screen in new-dialogue mode with the text prefilled,
						// so the user can pick a different recipient.
						case RESEND_ITEM_ACTION:
							openChatToResend(item.getA().getMessage());
							break;
						}
					}
				});

		// Only message rows open the context menu; date rows are ignored. Returning false reports
		// the long click as not consumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View v,
					int pos, long id) {
				EitherSelectable<MTTPhoneMessage, Calendar> item = adapter
						.getItem(pos - HEADER_SHIFT);
				if (item.isA()) {
					contextMenu.show(v, item);
				}
				return false;
			}
		});

		// In delete state, a tap on a message toggles its selection and updates its trash icon in
		// place through setupTrashBin, without rebinding the whole list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				if (state == DELETE_STATE) {
					EitherSelectable<MTTPhoneMessage, Calendar> item = adapter
							.getItem(pos - HEADER_SHIFT);
					if (item.isA()) {
						item.changeSelection();
						MTTPhoneMessage subItem = item.getA();

						// Direction 1 is treated as incoming, as in the row format.
						setupTrashBin(item, subItem.getDir() == 1,
								item.isSelected());
					}
				}
			}
		});

		state = NORMAL_STATE;
	}

	/**
	 * Picks the implementation by URI scheme: sip: gives a core chat room, tel: gives an
	 * SMSChatRoom, and any other scheme gives null.
	 */
	private MTTPhoneChatRoom getChatRoom(String friendUri, String friendName, Context c, ChatEventListener listener) {
		MTTPhoneChatRoom chatRoom = null;
		if (friendUri.startsWith("sip:")) {
			chatRoom = MTTPhoneManager.getLc().createChatRoom(friendUri, this);
		}
		
		if (friendUri.startsWith("tel:")) {
			chatRoom = new SMSChatRoom(c);
		}
		
		return chatRoom;
	}

	/**
	 * Finds the row by the message-time tag set in the row format. When the row is off screen,
	 * nothing is found and the next bind reads the selection from the item instead.
	 */
	private void setupTrashBin(
			EitherSelectable<MTTPhoneMessage, Calendar> item,
			boolean incomingMessage, boolean selected) {
		View foundView = getListView().findViewWithTag(item.getA().getTime());
		if (foundView != null) {
			ImageView trashBin = null;
			if (incomingMessage) {
				trashBin = (ImageView) foundView.findViewById(R.id.trash_bin_in);
			}
			else {
				trashBin = (ImageView) foundView
						.findViewById(R.id.trash_bin_out);
			}
			trashBin.setImageLevel(selected?1:0);
		}
	}

	/**
	 * Binds one row: a message row shows the incoming or outgoing bubble, plus a trash icon in
	 * delete state; a date row shows only the date text.
	 */
	private AdapterFormat<EitherSelectable<MTTPhoneMessage, Calendar>> format = new AdapterFormat<EitherSelectable<MTTPhoneMessage, Calendar>>() {
		public void setData(EitherSelectable<MTTPhoneMessage, Calendar> data,
				View view) {
			// Message rows are tagged with their time and date rows with 0L; setupTrashBin looks
			// rows up by this tag.
			view.setTag(data.isA() ? data.getA().getTime() : 0L);

			TextView messageIn = (TextView) view.findViewById(R.id.message_in);
			TextView messageOut = (TextView) view
					.findViewById(R.id.message_out);
			TextView messageDate = (TextView) view
					.findViewById(R.id.message_date);

			ImageView trashBinIn = (ImageView) view
					.findViewById(R.id.trash_bin_in);
			ImageView trashBinOut = (ImageView) view
					.findViewById(R.id.trash_bin_out);

			if (data.isA()) {
				MTTPhoneMessage message = data.getA();
				// A missed message is marked read as soon as it is bound, and the unread counter
				// is refreshed; this happens only when the main activity exists.
				if (message.getStatus() == MessageStatus.Missed
						&& MTTPhoneActivity.isInstanciated()) {

						message.setReaded(getContext());
						MTTPhoneActivity instance = MTTPhoneActivity.instance();
						instance.updateMessageCounter();

				}

				boolean incoming = message.getDir() == 1;

				setViewVisible(messageIn, incoming ? View.VISIBLE : View.GONE);
				setViewVisible(messageOut, incoming ? View.GONE : View.VISIBLE);
				setViewVisible(messageDate, View.GONE);
				if (incoming) {
					messageIn.setText(message.getMessage().trim());
				} else {
					messageOut.setText(message.getMessage().trim());
				}

				// A clickable row handles taps itself, so date rows swallow taps while message
				// rows pass them to the list's item click listener.
				if (view.isClickable()) {
					view.setClickable(false);
				}

				switch (state) {
				case NORMAL_STATE:
					if (trashBinIn.getVisibility() == View.VISIBLE) {
						trashBinIn.setVisibility(View.GONE);
					}

					if (trashBinOut.getVisibility() == View.VISIBLE) {
						trashBinOut.setVisibility(View.GONE);
					}

					break;
				case DELETE_STATE:

					if (incoming) {
						if (trashBinIn.getVisibility() == View.GONE) {
							trashBinIn.setVisibility(View.VISIBLE);
						}

						if (trashBinOut.getVisibility() == View.VISIBLE) {
							trashBinOut.setVisibility(View.GONE);
						}
						// Image level 1 draws the selected trash icon and level 0 the unselected
						// one.
						trashBinIn.setImageLevel(data.isSelected() ? 1 : 0);
					} else {

						if (trashBinIn.getVisibility() == View.VISIBLE) {
							trashBinIn.setVisibility(View.GONE);
						}

						if (trashBinOut.getVisibility() == View.GONE) {
							trashBinOut.setVisibility(View.VISIBLE);
						}
						trashBinOut.setImageLevel(data.isSelected() ? 1 : 0);
					}

					break;
				}
			} else {
				Calendar date = data.getB();

				setViewVisible(messageIn, View.GONE);
				setViewVisible(messageOut, View.GONE);
				setViewVisible(messageDate, View.VISIBLE);
				trashBinIn.setVisibility(View.GONE);
				trashBinOut.setVisibility(View.GONE);

				// A date row reads as day, then month name, with the year appended only outside
				// currentYear; day 5 of month index 3 shows "5 " followed by months[3].
				if (currentYear == date.get(Calendar.YEAR)) {
					messageDate.setText(date.get(Calendar.DAY_OF_MONTH) + " "
							+ months[date.get(Calendar.MONTH)]);
				} else {
					messageDate.setText(date.get(Calendar.DAY_OF_MONTH) + " "
							+ months[date.get(Calendar.MONTH)] + " "
							+ date.get(Calendar.YEAR));
				}

				if (!view.isClickable()) {
					view.setClickable(true);
				}
			}
		}
	};

	/**
	 * Keeps an item unless both it and the next item are date rows, and keeps the last item only
	 * if it is a message. For example, [D1, M1, D2, D3, M3, D4] becomes [D1, M1, D3, M3]: D2 is
	 * dropped because D3 follows it, and D4 is dropped because it is last.
	 */
	private void removeRedundantDates() {
		adapter.modifyList(new Operation<List<EitherSelectable<MTTPhoneMessage, Calendar>>, List<EitherSelectable<MTTPhoneMessage, Calendar>>>() {
			public List<EitherSelectable<MTTPhoneMessage, Calendar>> calculate(
					List<EitherSelectable<MTTPhoneMessage, Calendar>> data) {
				List<EitherSelectable<MTTPhoneMessage, Calendar>> result = new ArrayList<EitherSelectable<MTTPhoneMessage, Calendar>>();
				if (data != null) {

					int l = data.size();
					for (int i = 0; i < l; i++) {
						EitherSelectable<MTTPhoneMessage, Calendar> item = data
								.get(i);
						if (i < l - 1) {
							if (!(item.isB() && data.get(i + 1).isB())) {
								result.add(item);
							}
						} else {
							if (item.isA()) {
								result.add(item);
							}
						}
					}
				}
				return result;
			}
		});
	}

	private void openChatToResend(String message) {
		Intent resendIntent = new Intent(this, NDChat.class);
		resendIntent.putExtra(MODE_KEY, NEW_DIALOGUE_MODE);
		resendIntent.putExtra(MESSAGE_TO_RESEND_KEY, message);
		startActivity(resendIntent);
	}

	/**
	 * The older page is appended to the end of mttMessages, which shows at the top of the list, so
	 * the selection jumps to the top.
	 */
	private void loadAndAppendOlderMessages() {
		loadAndAppendMessages(MESSAGES_TO_READ, currentMessageOffset);
		getListView().setSelection(0);
	}

	/**
	 * Normal mode needs a non-null friendUri; the add-contact button is relabelled as edit when
	 * that login is already a contact.
	 */
	private void setMode(int mode) {
		switch (mode) {
		case NORMAL_DIALOGUE_MODE:

			nameInputField.setVisibility(View.GONE);
			subheaderButtons.setVisibility(View.VISIBLE);
			if (AddOrEditContact.contactInList(this,
					MTTPhoneFriendImpl.getLoginFromAddress(friendUri))) {
				String editContact = getString(R.string.edit_contact);
				Button addEditContact = (Button) subheaderButtons.findViewById(R.id.add_edit_contact);
				addEditContact.setText(editContact);
			}

			recipients.setVisibility(View.GONE);
			break;
		case NEW_DIALOGUE_MODE:

			nameInputField.setVisibility(View.VISIBLE);
			subheaderButtons.setVisibility(View.GONE);

			break;
		}
		this.mode = mode;
	}

	/**
	 * Resets the incoming flag so that the next single-message reload reads one message.
	 */
	private void sendMessage(String text) {
		lastMessageWasIncoming = false;
		if (text.trim().length() > 0) {

			// The first send in new-dialogue mode fixes the recipient and switches to the normal
			// layout.
			if (mode == NEW_DIALOGUE_MODE) {
				setMode(NORMAL_DIALOGUE_MODE);
			}

			// chatRoom must be non-null here. The sent message is then read back from the store
			// and appended, with a date row if it starts a new day. An SMS is stored only once
			// delivered, so there is nothing to read back for it yet.
			chatRoom.sendMessage(friendUri, text);
			MTTPhoneMessage lastMessage = MTTPhoneFriendImpl.getLastChatMessage(friendUri, userUri);
			if (lastMessage != null)
				adapter.addNewItems(getMessagesToAdd(adapter.getList(), lastMessage));
			messageInputField.setText("");
			adapter.notifyDataSetChanged();
			invalidateListView();
			scrollToBottom();
		}

	}

	/**
	 * Filters the recipient list on each edit by lowercase display name, or by the digits of the
	 * URI; typing "12" matches a URI holding "5512". A single match whose username equals the
	 * input becomes the opponent and the list hides. Otherwise the opponent is cleared and the
	 * list is shown, unless the input equals the new-message title.
	 */
	private void setupNameInput() {

		nameInputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(final Editable s) {
				if (recipientsAdapter != null) {
					final String searchText = s.toString().toLowerCase();
					if (searchText.length() > 0) {
						recipientsAdapter
								.filter(new Filter<NDConversationItem>() {
									@Override
									public boolean isOk(NDConversationItem item) {
										String name = item.getDisplayname();
										String username = item.getUri();
										username = username.replaceAll(
												"\\D+", "");
										return name.toLowerCase().contains(
												searchText)
												|| username
														.contains(searchText);
									}
								});
					} else {
						recipientsAdapter.filter(null);
					}
					recipientsAdapter.filter();
					String currentInput = nameInputField.getText().toString()
							.toLowerCase();
					if (recipientsAdapter.getCount() == 1) {
						NDConversationItem opponent = recipientsAdapter
								.getItem(0);
						String opponentName = opponent.getUsername()
								.toLowerCase();
						boolean userIsWriting = currentInput
								.equals(opponentName);
						if (userIsWriting) {
							setOpponentData(opponent);
							recipients.setVisibility(View.GONE);
						} else if (!currentInput.equals(newMessage)) {
							setOpponentData(null);
							recipients.setVisibility(View.VISIBLE);
						}
					} else {
						if (!currentInput.equals(newMessage)) {
							setOpponentData(null);
							recipients.setVisibility(View.VISIBLE);
						}
					}

					recipientsAdapter.notifyDataSetChanged();
				}
			}
		});

		// The suggestion list is shown only while the name field has focus.
		nameInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					recipients.setVisibility(View.VISIBLE);

				} else {
					recipients.setVisibility(View.GONE);
				}

			}
		});

		recipients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				recipients.setVisibility(View.GONE);
				NDConversationItem opponent = recipientsAdapter
						.getItem(position);
				// setText runs the text watcher, which may clear or set the opponent; calling
				// setOpponentData afterwards makes the chosen item the opponent in either case.
				nameInputField.setText(opponent.getUsername());
				setOpponentData(opponent);
				messageInputField.requestFocus();
			}
		});
	}

	/**
	 * A null opponent clears the URI, name, chat room and shown rows and restores the title; a
	 * non-null opponent gets a chat room and a freshly loaded history.
	 */
	private void setOpponentData(NDConversationItem opponent) {
		if (opponent == null) {
			friendUri = null;
			friendName = null;
			opponentName.setText(newMessage);
			chatRoom = null;
			if (adapter != null) {
				adapter.setList(null);
				adapter.notifyDataSetChanged();
			}
		} else {
			friendUri = opponent.getUri();
			friendName = opponent.getDisplayname();
			opponentName.setText(friendName);

			chatRoom = getChatRoom(friendUri, friendName, this, this);
			clearAndLoadMessages();
		}

	}
	
	/**
	 * Used for a typed number: the number doubles as the display name.
	 */
	private void setOpponentData(String sipUri, String phoneNumber) {
		friendUri = sipUri;
		friendName = phoneNumber;
		opponentName.setText(friendName);
		chatRoom = getChatRoom(friendUri, friendName, this, this);
		clearAndLoadMessages();
	}

	private void invalidateListView() {
		getListView().invalidate();
	}

	/**
	 * Because of the header, list position n is adapter row n - 1, so position getCount() is the
	 * last row; with 10 rows, position 10 is row 9.
	 */
	private void scrollToBottom() {
		getListView().setSelection(adapter.getCount());
	}

	/**
	 * Builds rows from the last entry of the list to the first, inserting a date row whenever a
	 * message's day differs from the row before it; three messages over two days give five rows.
	 */
	private ArrayList<EitherSelectable<MTTPhoneMessage, Calendar>> mttMessagesToNDChatMessages(
			List<MTTPhoneMessage> list) {
		int l = list.size();
		ArrayList<EitherSelectable<MTTPhoneMessage, Calendar>> result = new ArrayList<EitherSelectable<MTTPhoneMessage, Calendar>>();
		for (int i = l - 1; i >= 0; i--) {
			MTTPhoneMessage message = list.get(i);
			result.addAll(getMessagesToAdd(result, message));
		}
		return result;
	}

	// Returns the message, preceded by a date separator when it starts a new day
	public List<EitherSelectable<MTTPhoneMessage, Calendar>> getMessagesToAdd(
			List<EitherSelectable<MTTPhoneMessage, Calendar>> tempList,
			MTTPhoneMessage message) {
		// Compares the message's day with the last row of tempList, which is a message time or a
		// date. An empty tempList always gets a date row first. A last row at 23:50 on day 5
		// followed by a message at 00:10 on day 6 gives [date(day 6), message]; a same-day message
		// gives [message].
		List<EitherSelectable<MTTPhoneMessage, Calendar>> result =
					new ArrayList<EitherSelectable<MTTPhoneMessage, Calendar>>();
		int l = tempList.size();
		if (l > 0) {
			Either<MTTPhoneMessage, Calendar> previousMessage = tempList
					.get(l - 1);
			Calendar currentDate = previousMessage.isA() ? calendarFromTime(previousMessage
					.getA().getTime()) : previousMessage.getB();
			if (l == 0 || !sameDay(currentDate, calendarFromTime(message.getTime()))) {
				result.add(new EitherSelectable<MTTPhoneMessage, Calendar>(null, calendarFromTime(message.getTime())));
			} 
		}
		else {
			result.add(new EitherSelectable<MTTPhoneMessage, Calendar>(null, calendarFromTime(message.getTime())));
		}
		
		result.add(new EitherSelectable<MTTPhoneMessage, Calendar>(message, null));
		return result;
	}
	
	/**
	 * Uses the default time zone, so day boundaries follow the device setting.
	 */
	public static Calendar calendarFromTime(long ms) {
		Calendar result = Calendar.getInstance();
		result.setTimeInMillis(ms);
		return result;
	}

	/**
	 * Compares year, month and day fields, so the same calendar day in different years counts as
	 * different.
	 */
	public boolean sameDay(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && 
				c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && 
				c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Both addresses are wrapped in angle brackets and the user's login gets a "sip:" prefix,
	 * giving "<sip:" + me + ">" and "<" + opponentSipUri + ">".
	 */
	public List<MTTPhoneMessage> getChatMessages(String opponentSipUri,
			int maxMsgCount, int beginMsgRank) {
		String me = PhonePreferenceManager.getCurrentUserSipUri(this);
		String userUri = "<" + "sip:" + me + ">";
		String friendUri = "<" + opponentSipUri + ">";
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		List<MTTPhoneMessage> chatMessages = lc.getListMessageOffset(userUri,
				friendUri, maxMsgCount, beginMsgRank);

		return chatMessages;
	}

	/**
	 * Resets the buffer and the offset, so the history is rebuilt from rank 0.
	 */
	protected void clearAndLoadMessages() {
		mttMessages = new ArrayList<MTTPhoneMessage>();
		currentMessageOffset = 0;
		loadAndAppendMessages(MESSAGES_TO_READ, 0);
		scrollToBottom();
	}

	/**
	 * Reads up to 500 messages from rank beginMsgRank and appends them to the end of the buffer;
	 * it does nothing while chatRoom is null.
	 */
	protected void loadAndAppendMessages(int msgCount, int beginMsgRank) {
		if (chatRoom != null) {
			List<MTTPhoneMessage> chatMessages = 
					chatRoom.getChatMessages(this, friendUri, 500, beginMsgRank);
		
		Log.d("NDChat", "Messages from chat room " + chatMessages.size());
		appendMessages(chatMessages, true);
		}
	}
	
	/**
	 * Reads the newest one or two messages, then clearAndLoadMessages rebuilds the buffer and rows
	 * from rank 0, so the list reflects the store after the event.
	 */
	private void loadAndAppendLastMessage() {
		List<MTTPhoneMessage> messages = 
				chatRoom.getChatMessages(this, friendUri, lastMessageWasIncoming?2:1, 0);
		for (MTTPhoneMessage m : messages) {
			Log.d("MESSAGE - ", m.toString());
		}
		appendMessages(messages, false);
		for (MTTPhoneMessage mes : messages) {
		Log.d("loadAndAppendLastMessage", "chat message:" + mes);
		}
		Log.d("CRI", "last chat message appended");
		clearAndLoadMessages();
		scrollToBottom();
	}

	/**
	 * Rebuilds every adapter row from the whole buffer on each call, advances the offset by the
	 * number read, and toggles the empty-chat alert on the resulting count.
	 */
	private void appendMessages(List<MTTPhoneMessage> messages, boolean atTheEnd) {
		int numberOfLoadedMessages = messages.size();

		if (atTheEnd) {
			mttMessages.addAll(messages);
		} else {
			mttMessages.addAll(0, messages);
		}
		ArrayList<EitherSelectable<MTTPhoneMessage, Calendar>> chatMessages = 
				
				mttMessagesToNDChatMessages(mttMessages);

		currentMessageOffset += numberOfLoadedMessages;

		Log.d("appendMessages", "messages in list: " + chatMessages.size());
		adapter.setList(chatMessages);

		if (adapter.getCount() == 0) {
			preloaderAndAlert.setMode(PreloaderAndAlert.ALERT_MODE);
		} else {
			preloaderAndAlert
					.setMode(PreloaderAndAlert.NORMAL_MODE);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onResume() {
		super.onResume();
		CallbackManager.registerCallback(FRIEND_CALLBACK_KEY, this);
		MTTPhoneService.instance().addChatEventListener(this);
		if (adapter == null) {
			adapter = new NDAdvancedAdapter<EitherSelectable<MTTPhoneMessage, Calendar>>(
					this, R.layout.nd_message,
					new ArrayList<EitherSelectable<MTTPhoneMessage, Calendar>>(), format, null, null);
			setListAdapter(adapter);
		}

		switch (mode) {
		case NORMAL_DIALOGUE_MODE:

			clearAndLoadMessages();
			break;
		case NEW_DIALOGUE_MODE:
			new NDLoadConversationsTask(this, this, userUri, true)
					.execute();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (state) {
			case NORMAL_STATE:
				result = false;
				finish();
				break;
			case DELETE_STATE:
				setState(NORMAL_STATE);
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		CallbackManager.unregisterCallback(FRIEND_CALLBACK_KEY);
		MTTPhoneService.instance().removeChatEventListener(this);
	}

	/**
	 * The service callbacks from here down to onFriendsSynchronized have empty bodies and leave
	 * the screen unchanged.
	 */
	@Override
	public void onConnectionTypeReceived(int type) {

	}

	@Override
	public void changeRegistrationState(boolean isReg) {

	}

	@Override
	public void onCannotGetCallParameters() {

	}

	@Override
	public void onWrongDestinationAddress() {

	}

	@Override
	public void onAlreadyInCall() {

	}

	@Override
	public void
			onGlobalStateChanged(MTTPhoneCore.GlobalState globalState) {

	}

	@Override
	public void onRegistrationStateChanged(
			MTTPhoneCore.RegistrationState state, String message) {

	}

	@Override
	public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state,
			String message) {

	}

	@Override
	public void onDisplayStatus(String message) {

	}

	@Override
	public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) {

	}

	@Override
	public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr,
			MTTPhoneAddress from, String message) {

	}

	@Override
	public void onAudioStateChanged(AudioState state) {

	}

	@Override
	public Activity getActivityContext() {
		return null;
	}

	@Override
	public void onFriendsSynchronized(Boolean friendsChanged) {

	}

	/**
	 * Returns true when the phone lookup finds at least one row for the number; the cursor is
	 * closed in the finally block on either path.
	 */
	public boolean contactExists(Context context, String number) {
		/// number is the phone number
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				Uri.encode(number));
		String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = context.getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}

	/**
	 * Binds a recipient suggestion row: display name and username.
	 */
	private AdapterFormat<NDConversationItem> contactFormat = new AdapterFormat<NDConversationItem>() {
	    public void setData(NDConversationItem data, View view) {
	        TextView nameField = (TextView) view.findViewById(R.id.name_field);
	        nameField.setText(data.getDisplayname());

	        TextView phoneField = (TextView) view.findViewById(R.id.phone_field);
	        phoneField.setText(data.getUsername());

	    }
	};

	@Override
	public void onFriendsLoaded(List<NDConversationItem> friends) {
		if (recipientsAdapter == null) {
			recipientsAdapter = new NDAdvancedAdapter<NDConversationItem>(this, R.layout.nd_person_list_element_small, friends, contactFormat, null, new RecipientsComparator());
			recipients.setAdapter(recipientsAdapter);
		}
		else {
	        recipientsAdapter.setList(friends);
		}

        
	}

	/**
	 * Orders recipients by lowercase display name; a null display name would throw, so every item
	 * needs one.
	 */
	private class RecipientsComparator implements Comparator<NDConversationItem> {

		@Override
		public int compare(NDConversationItem lhs, NDConversationItem rhs) {
			String leftName = lhs.getDisplayname().toLowerCase();
			String rightName = rhs.getDisplayname().toLowerCase();
			
			return leftName.compareTo(rightName);
		}

	}

	@Override
	public void initiateRemoveOperation() {
		setState(DELETE_STATE);
	}

	/**
	 * Clears the selection flag on every message row.
	 */
	private void unselectElements() {
		Filter<EitherSelectable<MTTPhoneMessage, Calendar>> aFilter = 
				new Filter<EitherSelectable<MTTPhoneMessage, Calendar>>() {
					public boolean isOk(EitherSelectable<MTTPhoneMessage, Calendar> item) {
						return item.isA();
					}
				};
		ItemTransformer<EitherSelectable<MTTPhoneMessage, Calendar>> selectionOperation = 
				new ItemTransformer<EitherSelectable<MTTPhoneMessage, Calendar>>() {
					public void modifyItem(
							List<EitherSelectable<MTTPhoneMessage, Calendar>> i, 
							EitherSelectable<MTTPhoneMessage, Calendar> e) {
								if (e.isSelected()) {
									e.changeSelection();
								}
							}
							};
		adapter.modifyItems(aFilter, selectionOperation);
	}

	@Override
	public void removeSelectedElements() {
		Filter<EitherSelectable<MTTPhoneMessage, Calendar>> removeFilter = 
				new Filter<EitherSelectable<MTTPhoneMessage, Calendar>>() {
					public boolean isOk(EitherSelectable<MTTPhoneMessage, Calendar> item) {
						return item.isSelected();
					}
				};
		ItemTransformer<EitherSelectable<MTTPhoneMessage, Calendar>> removeOperation = 
				new ItemTransformer<EitherSelectable<MTTPhoneMessage, Calendar>>() {
					public void modifyItem(
							List<EitherSelectable<MTTPhoneMessage, Calendar>> i, 
							EitherSelectable<MTTPhoneMessage, Calendar> e) {
						int id;
						MTTPhoneCore lc = MTTPhoneManager.getLc();
						id = e.getA().getId();
						lc.deleteCallLog(id);
						adapter.removeItem(e);
					}
							
				};
		adapter.modifyItems(removeFilter, removeOperation);
		removeRedundantDates();
		
		setState(NORMAL_STATE);
		if (adapter.getCount() == 0) {
			preloaderAndAlert
					.setMode(PreloaderAndAlert.ALERT_MODE);
		}
	}

	/**
	 * Both transitions clear any selection. The final notify rebinds every row, so the row format
	 * redraws trash icons for the new state.
	 */
	public void setState(int state) {
		switch (state) {
		case NORMAL_STATE:

			header.setContextMenuButtonsVisible(new Integer[] {
					NDHeader.BACK_BUTTON, NDHeader.TITLE, NDHeader.REMOVE_BUTTON });

			unselectElements();
			break;
		case DELETE_STATE:
			header.setContextMenuButtonsVisible(new Integer[] {
					NDHeader.DONE_BUTTON, NDHeader.REMOVE_ALL_BUTTON });
			unselectElements();
			break;

		}
		this.state = state;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void removeAllElements() {
		loadAllMessages();

		Filter<EitherSelectable<MTTPhoneMessage, Calendar>> aFilter = 
				new Filter<EitherSelectable<MTTPhoneMessage, Calendar>>() {
					public boolean isOk(EitherSelectable<MTTPhoneMessage, Calendar> item) {
						return item.isA();
					}
				};
		ItemTransformer<EitherSelectable<MTTPhoneMessage, Calendar>> selectionOperation = 
				new ItemTransformer<EitherSelectable<MTTPhoneMessage, Calendar>>() {
					public void modifyItem(
							List<EitherSelectable<MTTPhoneMessage, Calendar>> i, 
							EitherSelectable<MTTPhoneMessage, Calendar> e) {
								if (!e.isSelected()) {
									e.changeSelection();
								}
							}
		};
		adapter.modifyItems(aFilter, selectionOperation);
	}

	/**
	 * Uses a very large count from the current offset so the rest of the history is read in one
	 * call.
	 */
	private void loadAllMessages() {
		loadAndAppendMessages(100000, currentMessageOffset);
	}

	@Override
	public String getContactNumber() {
		return MTTPhoneFriendImpl.getLoginFromAddress(friendUri);
	}
	@Override
	public void onChatEvent(ChatEvent event) {
		Log.d("CRI", "new " + event.toString());
		int type = event.getType();
		
		String login = MTTContact.getLogin(event.getOpponentUri());
		String friendLogin = MTTContact.getLogin(friendUri);
		if (login.equalsIgnoreCase(friendLogin)) {
			
			if (type == ChatEvent.CHAT_MESSAGE_SENT || type == ChatEvent.SMS_DELIVERY_SUCCESS || type == ChatEvent.SMS_RECEIVED || type == ChatEvent.CHAT_MESSAGE_RECEIVED) {
			Log.d("CRI", "appending chat message:" + event.getMessage());
			lastMessageWasIncoming = true;
			loadAndAppendMessageOnUIThread();
			} else {
				Log.d("CRI", "not appending chat message, because of type:" + type);
			}
		} else {
			Log.d("CRI", "login:" + login + " friend login:" + friendLogin);
		}
	}
	
	/**
	 * Waits 500 ms on the timer's thread, then posts the reload to the UI thread.
	 */
	private void loadAndAppendMessageOnUIThreadWithDelay() {
		TimerTask smsReceiverTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				loadAndAppendMessageOnUIThread();
			}
		};
		smsReceiveDelayTimer.schedule(smsReceiverTimerTask, 500);
	}

	private void loadAndAppendMessageOnUIThread() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				loadAndAppendLastMessage();
			}
		});
	}

}
