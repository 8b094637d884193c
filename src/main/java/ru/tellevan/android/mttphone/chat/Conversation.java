package ru.tellevan.android.mttphone.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.tellevan.android.mttphone.Deletable;
import ru.tellevan.android.mttphone.MTTContact;
import ru.tellevan.android.mttphone.Searchable;
import ru.tellevan.android.mttphone.Selectable;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.MTTUri;
import ru.tellevan.android.mttphone.core.MessageStatus;
import ru.tellevan.android.mttphone.core.OnlineStatus;

/**
 * One chat thread with a single peer. The message list is kept by reference, so addMessage appends
 * to the caller's list, and the last element is taken as the last message.
 */
public class Conversation implements Selectable, Deletable, Searchable<String, ConversationSearchResult> {
	/**
	 * More unread messages first; on a tie, the newer last message first. When only one side has
	 * messages, the empty one sorts first.
	 */
	public static final Comparator<Conversation> lastOnTop = new Comparator<Conversation>() {
		public int compare(Conversation lhs, Conversation rhs) {
			int lUnreadMessages = lhs.getUnreadMessages();
			int rUnreadMessages = rhs.getUnreadMessages();
			int result = 0;
			if (lUnreadMessages > rUnreadMessages)
				result = -1;
			else if (lUnreadMessages < rUnreadMessages)
				result = 1;
			else {
				int lTotalMessages = lhs.getTotalMessages();
				int rTotalMessages = rhs.getTotalMessages();
				if (lTotalMessages > 0 && rTotalMessages > 0) {
					// getLastMessage takes the last list element, so this assumes the list is in
					// time order.
					long lLastMessageDate = lhs.getLastMessage().getTime();
					long rLastMessageDate = rhs.getLastMessage().getTime();
					if (lLastMessageDate > rLastMessageDate)
						result = -1;
					else if (lLastMessageDate < rLastMessageDate)
						result = 1;
				} else if (lTotalMessages > 0 && rTotalMessages == 0) {
					result = 1;
				} else if (lTotalMessages == 0 && rTotalMessages > 0) {
					result = -1;
				}
			}
			return result;
		};
	};

	/**
	 * Conversations with a search result come first, newest result date first; those with none go
	 * last and are equal to each other.
	 */
	public static final Comparator<Conversation> searchResultComparator = new Comparator<Conversation>() {
		@Override
		public int compare(Conversation lhs, Conversation rhs) {
			ConversationSearchResult lResult = lhs.getSearchResult();
			ConversationSearchResult rResult = rhs.getSearchResult();
			int result = 0;
			if (lResult == null && rResult == null) {
				result = 0;
			} else if (lResult == null && rResult != null) {
				result = 1;
			} else if (lResult != null && rResult == null) {
				result = -1;
			} else if (lResult != null && rResult != null) {
				long lDate = lResult.getDate();
				long rDate = rResult.getDate();
				if (lDate < rDate)
					result = 1;
				else if (lDate > rDate)
					result = -1;
				else
					result = 0;
			}
			return result;
		};
	};

	private OnlineStatus status;

	private String uri;
	private Drawable userpic;
	private boolean selected;
	private List<MTTPhoneMessage> messages;
	private String displayName;
	private String username;

	private ConversationSearchResult searchResult;
	private String lastSearch;

	public Conversation(String uri, List<MTTPhoneMessage> messages,
			Context context, OnlineStatus status) {
		username = MTTUri.getLogin(uri);
		displayName = MTTContact.getDisplayName(username, context);
		// Falls back to the login when no contact display name is found.
		if (displayName == null)
			displayName = username;
		this.uri = uri;
		this.userpic = MTTContact.getDrawable(username, context);
		this.messages = messages;
		selected = false;

		this.status = status;
	}

	/**
	 * Create new conversation with only one message
	 *
	 * @param message
	 *            MTTPhoneMessage between user and someone, who don't have this
	 *            conversation in conversation list
	 * @param context
	 *            AppContext
	 * @return Conversation instance with only one message referenced
	 */
	public static Conversation makeNewConversation(MTTPhoneMessage message,
			Context context) {
		String uri = message.getUri();
		List<MTTPhoneMessage> newConversationMessages = new ArrayList<MTTPhoneMessage>();
		newConversationMessages.add(message);
		return new Conversation(uri, newConversationMessages, context,
				MTTUri.uriIsSip(uri) ? OnlineStatus.Offline : null);
	}

	public String getUsername() {
		return username;
	}

	public String getDisplayname() {
		return displayName;
	}

	public String getUri() {
		return uri;
	}

	public Drawable getUserpic() {
		return userpic;
	}

	/**
	 * Scans the whole list on every call; lastOnTop calls this twice per comparison.
	 */
	public int getUnreadMessages() {
		int unreadMessages = 0;
		for (MTTPhoneMessage msg : messages) {
			if (msg.isReaded() == false)
				unreadMessages++;
		}
		return unreadMessages;
	}

	public OnlineStatus getOnlineStatus() {
		return status;
	}

	public String getLastMessageText() {
		MTTPhoneMessage last = getLastMessage();
		// A conversation with no messages gives "" and date 0.
		return last == null ? "" : last.getMessage();
	}

	public long getLastMessageDate() {
		MTTPhoneMessage last = getLastMessage();
		return last == null ? 0 : last.getTime();
	}

	private MTTPhoneMessage getLastMessage() {
		MTTPhoneMessage last = null;
		if (messages != null && messages.size() != 0) {
			int lastNum = messages.size();
			last = messages.get(lastNum - 1);
		}
		return last;
	}

	@Override
	public void setSelected(boolean isSelected) {
		selected = isSelected;

	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void changeSelection() {
		selected = (selected) ? false : true;
	}

	@Override
	public void delete() {
	}

	/**
	 * Sent, Missed and Received are appended as new entries; any other status is applied to an
	 * existing entry. Messages for another login are only logged.
	 */
	public void onMTTPhoneMessage(MTTPhoneMessage msg) {
		Log.d("CRI", "conversation updated with message:" + msg.getMessage()
				+ " with status:" + msg.getStatus());
		if (sameLogin(msg)) {
			MessageStatus status = msg.getStatus();
			if (status == MessageStatus.Sent
					|| status == MessageStatus.Missed
					|| status == MessageStatus.Received) 
			{
				addMessage(msg);
				Log.d("CRI", "message added:" + msg.getMessage());
			} else {
				updateMessage(msg);
				Log.d("CRI", "message updated:" + msg.getMessage());
			}
		} else {
			Log.d("CRI",
					"conversations wasn't updated, because message uri:"
							+ msg.getUri() + " & convo uri:" + uri);
		}
	}

	/**
	 * Compares only the login part, case-insensitively, so URIs that differ elsewhere but share a
	 * login match.
	 */
	private boolean sameLogin(MTTPhoneMessage msg) {
		String eventlogin = MTTContact.getLogin(msg.getUri());
		String conversationLogin = MTTContact.getLogin(uri);
		return eventlogin.equalsIgnoreCase(conversationLogin);
	}

	public void addMessage(MTTPhoneMessage msg) {
		messages.add(msg);
	}

	/**
	 * Matches on text, case-insensitively, plus a different status. Only the first such entry in
	 * list order is updated, even if several messages share the text.
	 */
	private void updateMessage(MTTPhoneMessage msg) {
		for (MTTPhoneMessage m : messages) {
			if (m.getMessage().equalsIgnoreCase(msg.getMessage())
					&& m.getStatus().toInt() != msg.getStatus().toInt()) {
				m.update(msg);
				break;
			}
		}
	}

	public int getTotalMessages() {
		return messages == null ? 0 : messages.size();
	}

	public void setStatus(OnlineStatus status) {
		this.status = status;
	}

	public void sortMessagesByDate() {
		if (messages != null && messages.size() > 0) {
			Collections.sort(messages, MTTPhoneMessage.lastOnTop);
		}
	}

	/**
	 * Results are cached per query. Repeating the same string, in any case, returns the stored
	 * result without rescanning, even if messages changed since.
	 */
	@Override
	public ConversationSearchResult search(String stringToFind) {
		if (!stringToFind.equalsIgnoreCase(lastSearch)) {
			String sampleLowerCase = stringToFind.toLowerCase();
			Integer userNameSearchResult = displayName.toLowerCase().indexOf(
					sampleLowerCase);
			Integer userNameSearchStart = userNameSearchResult;
			Integer userMessageSearchStart = -1;
			Integer userMessageSearchEnd = -1;
			long dateToShow = 0;
			String stringToShow = "";
			int mpos = messages == null ? 0 : messages.size();
			// Scans from the end of the list, so the last matching message wins.
			for (--mpos; mpos >= 0; mpos--) {
				MTTPhoneMessage message = messages.get(mpos);
				stringToShow = message.getMessage();
				userMessageSearchStart = stringToShow.toLowerCase().indexOf(
						sampleLowerCase);
				if (userMessageSearchStart >= 0) {
					// The end is exclusive: "hello world" searched for "wor" gives start 6 and end
					// 9.
					userMessageSearchEnd = userMessageSearchStart
							+ stringToFind.length();
					dateToShow = message.getTime();
					break;
				}
			}
			// No result when neither the display name nor any message contains the query.
			if (userNameSearchResult < 0 && userMessageSearchStart < 0) {
				searchResult = null;
			} else {
				Integer userNameSearchEnd = userNameSearchResult < 0 ? -1
						: userNameSearchResult + stringToFind.length();
				// Without a message match, the date falls back to the last message. The text stays
				// as the message at index 0 and is replaced by the last message's text only when
				// it is empty.
				if (dateToShow == 0)
					dateToShow = getLastMessageDate();
				if (stringToShow.equalsIgnoreCase(""))
					stringToShow = getLastMessage().getMessage();
				searchResult = new ConversationSearchResult(userNameSearchStart,
						userNameSearchEnd, userMessageSearchStart,
						userMessageSearchEnd, stringToShow, dateToShow);
			}
			lastSearch = stringToFind;
		}
		return searchResult;
	}

	public ConversationSearchResult getSearchResult() {
		return searchResult;
	}

}
