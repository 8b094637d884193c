package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneFriendImpl;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.OnlineStatus;
import ru.tellevan.android.mttphone.messages.MessageManager;
import ru.tellevan.android.mttphone.network.NetworkManager;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.ui.PreloaderAndAlert;

/**
 * Conversation list with two states. NORMAL_STATE opens chats on click. DELETE_STATE toggles rows
 * for removal and keeps a running message count. Service callbacks are registered only between
 * onResume and onPause.
 */
public class NDMessagesActivity extends MTTListActivity implements
		NDConversationsASyncCallback, IServiceCallback, RemoveableElements {


	private NDAdvancedAdapter<NDConversationItem> adapter;
	private PreloaderAndAlert preloaderAndAlert;
	private int messagesToDelete;
	private String messagesToDeleteText;
	private TextView messagesToDeleteView;
	private View messagesToDeleteLine;
	
	private boolean isConnected;

	private static final String CALLBACK_KEY = "O()PPQ";
	
	
	/**
	 * Static, so it outlives this instance. onResume compares it with the current user's SIP URI
	 * to decide whether to clear the list.
	 */
	private static String userUri;
	private static String[] months;
	private final int NORMAL_STATE = 1;
	private final int DELETE_STATE = 2;
	/**
	 * Starts at 0, which matches neither state, until onResume calls setState.
	 */
	private int state;

	private Drawable defaultUserpic;

	private NDLoadConversationsTask loadConversationsTask;

	private AdapterFormat<NDConversationItem> format = new AdapterFormat<NDConversationItem>() {
		@Override
		public void setData(NDConversationItem data, View view) {
			((TextView) view.findViewById(R.id.name_field)).setText(data
					.getDisplayname());
			((TextView) view.findViewById(R.id.last_message_field))
					.setText(data.getLastMessageText());
			((TextView) view.findViewById(R.id.date_time_field))
					.setText(getDateReadable(data.getLastMessageDate(), months));

			setUnreadMessagesAndBird(view, data.getUnreadMessages(), data.getOnlineStatus());

			// Rows are tagged with the username so findViewWithTag can find them again on click
			// and on presence updates.
			view.setTag(data.getUsername());
			ImageView userpic = (ImageView) view.findViewById(R.id.userpic);
			ImageView trashBin = (ImageView) view.findViewById(R.id.trash_bin);
			switch (state) {
			case NORMAL_STATE:

				Drawable pic = data.getUserpic();
				((ImageView) view.findViewById(R.id.userpic))
						.setImageDrawable(pic == null ? defaultUserpic : pic);
				setViewVisibility(userpic, View.VISIBLE);
				setViewVisibility(trashBin, View.GONE);
				break;
			case DELETE_STATE:
				setViewVisibility(userpic, View.GONE);
				setViewVisibility(trashBin, View.VISIBLE);
				trashBin.setImageLevel(data.isSelected() ? 1 : 0);
				break;
			}
		}

	};
	/**
	 * Calls setVisibility only when the value actually changes.
	 */
	private void setViewVisibility(View view, int visibility) {
		if (view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}
	
	private void setUnreadMessagesAndBird(View view, int unreadMessages,
			OnlineStatus onlineStatus) {
		TextView numberOfMessages = (TextView) view
				.findViewById(R.id.number_of_unread_messages);
		
		boolean show = unreadMessages > 0;
		if (show) {
			numberOfMessages.setVisibility(View.VISIBLE);
			numberOfMessages.setText(Integer.toString(unreadMessages));
		} else numberOfMessages.setVisibility(View.GONE);
		
		
		ImageView statusBird = (ImageView) view.findViewById(R.id.status_bird);
		// A null status hides the bird. Level 2 needs Online or Away and a live connection;
		// anything else gets level 1.
		if (onlineStatus == null) {
			if (statusBird.getVisibility() == View.VISIBLE)
				statusBird.setVisibility(View.GONE);
		} else {
			if (statusBird.getVisibility() == View.GONE)
				statusBird.setVisibility(View.VISIBLE);
			boolean onlineAwayLevel = (onlineStatus == OnlineStatus.Online ||
					onlineStatus == OnlineStatus.Away);
			statusBird.setImageLevel(onlineAwayLevel && isConnected ? 2 : 1);
		}
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nd_messages);
		months = getResources().getStringArray(R.array.months);
		defaultUserpic = getResources().getDrawable(
				R.drawable.nd_userlist_default_picture);
		messagesToDeleteText = getResources().getString(R.string.messages_to_delete);
		messagesToDeleteView = (TextView) findViewById(R.id.messages_to_delete);
		messagesToDeleteLine = findViewById(R.id.messages_to_delete_line);
		// Starts with the counter at 0 and hidden.
		setMessagesToDelete(0, false);
		preloaderAndAlert = new PreloaderAndAlert(
				(ViewGroup) getWindow().getDecorView().getRootView(), true,
				getString(R.string.alert_empty_messages), getListView());
		
		
		
	}
	private void setMessagesToDelete(int n, boolean visible) {
		messagesToDelete = n;
		// Prefix text plus the number, e.g. the prefix followed by "5".
		messagesToDeleteView.setText(messagesToDeleteText + n);
		int visibility = visible ? View.VISIBLE : View.GONE;
		messagesToDeleteView.setVisibility(visibility);
		messagesToDeleteLine.setVisibility(visibility);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		switch (state) {
		case NORMAL_STATE:
			NDConversationItem item = adapter.getItem(position);
			openChat(item.getDisplayname(), item.getUri());
			break;
		case DELETE_STATE:
			
			// messagesToDelete is a running sum over selected rows. Selecting rows with 3 and 4
			// messages gives 7; deselecting the first gives 4.
			item = adapter.getItem(position);
			String phone = item.getUsername();
			int itemMessages = item.getTotalMessages();
			boolean wasSelected = item.isSelected();

			// Status setting
			if (wasSelected)
				messagesToDelete -= itemMessages;
			else
				messagesToDelete += itemMessages;
			item.changeSelection();

			// Redraw messages number text
			setMessagesToDelete(messagesToDelete, true);
			// Redraw trash image
			v = getListView().findViewWithTag(phone);
			ImageView bin = (ImageView) v.findViewById(R.id.trash_bin);
			bin.setImageLevel(item.isSelected() ? 1 : 0);
			
			break;
		default:
			break;
		}
	}

	private void openChat(String friendDisplayName, String friendUri) {
		Intent chatIntent = new Intent(this, NDChat.class);
		// NORMAL_DIALOGUE_MODE opens an existing conversation by name and URI. NEW_DIALOGUE_MODE in
		// openNewChat starts one without a friend.
		chatIntent.putExtra(NDChat.MODE_KEY, NDChat.NORMAL_DIALOGUE_MODE);
		chatIntent.putExtra("friend_display_name", friendDisplayName);
		chatIntent.putExtra("friend_uri", friendUri);
		startActivity(chatIntent);
	}


	private void openNewChat() {
		Intent chatIntent = new Intent(this, NDChat.class);
		chatIntent.putExtra(NDChat.MODE_KEY, NDChat.NEW_DIALOGUE_MODE);
		startActivity(chatIntent);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		CallbackManager.registerCallback(CALLBACK_KEY, this);
		// Redraws rows if the activity was left in delete mode; setState then clears selections
		// and the counter.
		if (state == DELETE_STATE && adapter != null)
			adapter.notifyDataSetChanged();
		setState(NORMAL_STATE);
		isConnected = NetworkManager.isInternetConnectionEnabled(this);

		// clear the list when the current user has changed
		String newUserUri = PhonePreferenceManager.getCurrentUserSipUri(this);
		// The stored URI is null on the first resume, so the list starts clear. equals is called
		// on the new URI, so it must be non-null.
		if(!newUserUri.equals(userUri)) {
			if(adapter != null) {
				adapter.clear();
			}
			
			userUri = newUserUri;
		}

		// The static comparator is kept and pointed at the current user.
		if (lastOnTop == null) {
			lastOnTop = new LastOnTopComparator(userUri);
		} else {
			lastOnTop.setUserUri(userUri);
		}
		loadConversations();
	}

	private void loadConversations() {
		// Cancels a still-running load so that only the newest task delivers results.
		if(loadConversationsTask != null &&
				loadConversationsTask.getStatus() != AsyncTask.Status.FINISHED) {
					loadConversationsTask.cancel(true);
		}
		if(adapter != null) {
		}
		loadConversationsTask = new NDLoadConversationsTask(this, this, userUri, false);
		loadConversationsTask.execute();
		// 0: in progress
		preloaderAndAlert.setMode(PreloaderAndAlert.PRELOADER_MODE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops service callbacks from reaching a paused activity.
		CallbackManager.unregisterCallback(CALLBACK_KEY);
	}
	
	


	@Override
	public Activity getActivityContext() {
		return this;
	}
	
	@Override
	public void onFriendsLoaded(List<NDConversationItem> opponents) {
		// The adapter is created on the first load; later loads only replace its list.
		if (adapter == null) {
			adapter = new NDAdvancedAdapter<NDConversationItem>(this, R.layout.nd_conversations_item,
					opponents, format, onlyNonEmptyFilter, NDConversationItem.lastOnTop);
		} else {
			adapter.setList(opponents);
		}
		if (getListAdapter() == null)
			setListAdapter(adapter);
		
		// 1: empty list alert, 2: list shown
		preloaderAndAlert.setMode(adapter.getCount() == 0 ? PreloaderAndAlert.ALERT_MODE : PreloaderAndAlert.NORMAL_MODE);
	}
	
	
	@Override
	public void onFriendsSynchronized(Boolean friendsChanged) {
		if (friendsChanged) {
			preloaderAndAlert.setMode(PreloaderAndAlert.PRELOADER_MODE);
			loadConversations();
			
		}
	}

	@Override
	public void changeRegistrationState(boolean isReg) {
		isConnected = isReg;
		// Only rows currently on screen are redrawn as offline. Stored item statuses are left
		// unchanged.
		if (!isReg) {
			ViewGroup listView = getListView();
			for (int i = 0, l = listView.getChildCount(); i < l; i++)
				setElementStatus(listView.getChildAt(i), OnlineStatus.Offline);
		}
		
	}
	
	@Override
	public void onConnectionTypeReceived(int connectionType) {}
	@Override
	public void onGlobalStateChanged(MTTPhoneCore.GlobalState state) {}
	@Override
	public void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state,
			String message) {	}
	@Override
	public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message) {
	}
	@Override
	public void onDisplayStatus(String message) {}
	
	
	


	@Override
	public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr,
			MTTPhoneAddress from, String messageRaw) {
		// A new sender gets a new item and a known sender is updated. The list is then re-sorted
		// and the empty alert (ALERT_MODE) switches to the list (NORMAL_MODE).
		String fromUri = from.asStringUriOnly();
		Message message = new Message(messageRaw);
		String username = from.getUserName();
		if (!itemInList(adapter.getList(), username)) {
			adapter.addNewItem(new NDConversationItem(fromUri, userUri, message));

		} else {
			updateItem(adapter, username, message);
		}

		adapter.sortAndFilter();
		adapter.notifyDataSetChanged();
		if (adapter.getCount() > 0 && preloaderAndAlert.getMode() == PreloaderAndAlert.ALERT_MODE)
			preloaderAndAlert.setMode(PreloaderAndAlert.NORMAL_MODE);
	}

	private void updateItem(NDAdvancedAdapter<NDConversationItem> adapter, String username, Message message) {
		List<NDConversationItem> list = adapter.getList();
		for (NDConversationItem item : list) {
			// Every item with this username is updated, not only the first.
			if (item.getUsername().equals(username)) {
				item.newMessage(message);
			}
		}
	}

	public static boolean itemInList(List<NDConversationItem> list,
			String from) {
		boolean phoneInList = false;
		for (NDConversationItem item : list) {
			if (item.getUsername().equals(from)) {
				phoneInList = true;
				break;
			}
		}
		return phoneInList;
	}
	/**
	 * Updates the stored and displayed online status of the friend.
	 */
	@Override
	public void notifyPresenceReceived(MTTPhoneCore lc, final MTTPhoneFriend lf) {
		// Presence that arrives before the first load is ignored.
		if (adapter == null)
			return;
		final String username = lf.getAddress().getUserName();
		final OnlineStatus status = lf.getStatus();
		adapter.modifyItems(new Filter<NDConversationItem>() {
			@Override
			public boolean isOk(NDConversationItem item) {
				return item.getUsername().equals(username);
			}
		}, new ItemTransformer<NDConversationItem>() {
			@Override
			public void modifyItem(List<NDConversationItem> list, NDConversationItem item) {
				item.setStatus(status);
			}
		});
		// Only the visible row is redrawn; off-screen rows pick up the stored status when bound.
		View element = getListView().findViewWithTag(lf.getAddress().getUserName());
		if (element != null)
			setElementStatus(element, lf.getStatus());
	}
	
	private static void setElementStatus(View element, OnlineStatus onlineStatus) {
		ImageView status = (ImageView) element.findViewById(R.id.status_bird);

		// Unlike setUnreadMessagesAndBird, this ignores isConnected.
		int calcLevel = onlineStatus == OnlineStatus.Online ||
				onlineStatus == OnlineStatus.Away ? 2 : 1;
		if (status.getDrawable().getLevel() != calcLevel) {
			status.setImageLevel(calcLevel);
		}
		return;
	}

	
	
	@Override
	public void onWrongDestinationAddress() {
		
	}
	@Override
	public void onCannotGetCallParameters() {
		
	}
	@Override
	public void onAlreadyInCall() {
		
	}
	@Override
	public void onAudioStateChanged(AudioState state) {
		
	}
	
	
	
	public static String getDateReadable(long date, String[] months) {
		Calendar c = Calendar.getInstance();
		// Millisecond time is converted in the default time zone.
		c.setTimeInMillis(date);
		return IMMessage.getDateReadable(c, months);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In normal state, returning false leaves the back key to default handling. In delete
		// state the key is consumed and the activity leaves delete mode.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (state) {
			case NORMAL_STATE: return false;
			case DELETE_STATE:
				setState(NORMAL_STATE);
				if (MTTPhoneActivity.isInstanciated()) {
					MTTPhoneActivity phoneActivity = MTTPhoneActivity.instance();
					phoneActivity.resetHeader();
				}
				setMessagesToDelete(0, false);
				adapter.notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only NDHeader.NEW_MESSAGE_BUTTON is handled; other ids do nothing.
	 */
	public void onContextMenuButtonPressed(int id) {
		switch (id) {
			// new message button
			case NDHeader.NEW_MESSAGE_BUTTON: openNewChat(); break;
		}
		
	}
	
	/**
	 * NORMAL_STATE zeroes the counter and deselects selected items. DELETE_STATE only sets the
	 * field. Both redraw, and an empty list shows ALERT_MODE.
	 */
	private void setState(int state) {
		this.state = state;
		switch(state) {
		case NORMAL_STATE:
			setMessagesToDelete(0, false);
			if (adapter != null) {
				adapter.modifyItems(new Filter<NDConversationItem>() {
					@Override
					public boolean isOk(NDConversationItem e) {
						return e.isSelected();
					}
				},
				new ItemTransformer<NDConversationItem>() {
					@Override
					public void modifyItem(List<NDConversationItem> list, NDConversationItem e) {
						e.changeSelection();
					}
				});
			}
			break;
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			if (adapter.getCount() == 0) {
				preloaderAndAlert.setMode(PreloaderAndAlert.ALERT_MODE);
			}
		}
	}
	
	@Override
	public void initiateRemoveOperation() {
		// Shows the counter at 0 before rows become selectable.
		setMessagesToDelete(0, true);
		setState(DELETE_STATE);
	}
	@Override
	public void removeSelectedElements(){

		adapter.modifyItems(new Filter<NDConversationItem>() {

			@Override
			public boolean isOk(NDConversationItem e) {
				return e.isSelected();
			}
		}, new ItemTransformer<NDConversationItem>() {

			@Override
			public void modifyItem(List<NDConversationItem> list, NDConversationItem e) {
				// Clears history by friend id when a friend object exists, otherwise the SIP
				// history or the SMS of its uri.
				MTTPhoneCore lc = MTTPhoneManager.getLc();
				final MTTPhoneFriend mttFriend = e.getMTTPhoneFriend();
				if (mttFriend != null) {
					lc.clearMessages(mttFriend.getId());
				} else {
					MessageManager.removeMessages(NDMessagesActivity.this, Arrays.asList(e.getUri()));
				}
				// Removal goes through the list handed to the transformer.
				list.remove(e);
			}

		});
		
		// The message counter is zeroed only when nothing is left.
		if (adapter.getCount() == 0 && MTTPhoneActivity.isInstanciated())
			MTTPhoneActivity.instance().setMessageCounter(0);

		setState(NORMAL_STATE);
	}

	/**
	 * "sip:100@host" gives start 4 and end 7, so the result is "100". An empty string gives "". A
	 * non-empty URI without '@' makes end -1, and substring throws.
	 */
	public static String uriToUsername(String uri) {
		int start = 0;
		int end = 0;
		if (uri.length() > 0) {
			start = uri.indexOf(":") + 1;
			end = uri.indexOf("@");
		}
		
		return uri.substring(start, end);
		
	}
	@Override
	public void removeAllElements() {
		ItemTransformer<NDConversationItem> transformer = new ItemTransformer<NDConversationItem>() {

			@Override
			public void modifyItem(List<NDConversationItem> list, NDConversationItem e) {
				e.setSelected(true);
			}
		};
		// Sums every item, but only non-empty ones are selected; empty items add 0, so the total
		// matches.
		int totalMessages = 0;
		List<NDConversationItem> list = adapter.getList();
		for(NDConversationItem e : list) {
			totalMessages += e.getTotalMessages();
		}
		setMessagesToDelete(totalMessages, true);
		adapter.modifyItems(onlyNonEmptyFilter, transformer);
	}
	
	

	/**
	 * Matches Online only, not Away.
	 */
	public final Filter<MTTPhoneFriend> onlyOnlineFilter = new Filter<MTTPhoneFriend>() {

		@Override
		public boolean isOk(MTTPhoneFriend e) {
			return e.getStatus() == OnlineStatus.Online;
		}
	};
	
	public final Filter<NDConversationItem> onlyNonEmptyFilter = new Filter<NDConversationItem>() {

		@Override
		public boolean isOk(NDConversationItem e) {
			return e.getTotalMessages() != 0;
		}
	};
	
	
	
	public static LastOnTopComparator lastOnTop;
	class LastOnTopComparator implements Comparator<EitherSelectable<MTTPhoneFriend, String>> {

		private String userUri;

		LastOnTopComparator(String userUri) {
			this.userUri = userUri;
		}

		public void setUserUri(String userUri) {
			this.userUri = userUri;
		}
		
		@Override
		public int compare(EitherSelectable<MTTPhoneFriend, String> lhs, EitherSelectable<MTTPhoneFriend, String> rhs) {
			MTTPhoneMessage lMsg;
			if (lhs.isA())
				lMsg = lhs.getA().getLastChatMessage(userUri);
			else lMsg = MTTPhoneFriendImpl.getLastChatMessage(lhs.getB(), userUri);
			
			MTTPhoneMessage rMsg;
			if (rhs.isA())
				rMsg = rhs.getA().getLastChatMessage(userUri);
			else rMsg = MTTPhoneFriendImpl.getLastChatMessage(rhs.getB(), userUri);
			
			Date lDate = lMsg == null ? null : new Date(lMsg.getTime());
			Date rDate = rMsg == null ? null : new Date(rMsg.getTime());
			
			// Newest first. With times 200 and 100 the 200 item returns -1 and goes ahead. An
			// entry without a last message sorts before any entry that has one.
			int result = 1;
			if (lDate == null && rDate == null)
				result = 0;
			else if (lDate == null) 
				result = -1;
			else if (rDate == null)
				result = 1;
			else {
				Long lTime = lDate.getTime();
				Long rTime = rDate.getTime();
				if (lTime < rTime) {
					result = 1;
				} else if (lTime > rTime) {
					result = -1;
				} else {
					result = 0;
				}
			}
			
			return result;
		}
		
		
	}
	

	




}
