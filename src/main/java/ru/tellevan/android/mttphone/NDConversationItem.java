/*
 * Holds what a conversation-list row shows for one chat partner: names, uri, picture, online
 * status, last message text and time, unread and total counts, and a selection flag. Constructors
 * fill these either from an MTTPhoneFriend, from a single message, or by looking up counts and the
 * last message through MTTPhoneFriendImpl for a uri and the current user. The newMessage overloads
 * replace the last message and raise the unread count, and lastOnTop sorts rows newest first.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Calendar;
import java.util.Comparator;

import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneFriendImpl;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.OnlineStatus;

public class NDConversationItem implements Selectable {
	
	private String username;
	private String displayName;
	private String uri;
	private Drawable userpic;
	private OnlineStatus status;
	private String lastMessageText;
	private long lastMessageDate;
	private int unreadMessages;
	private boolean selected;
	private int totalMessages;
	
	private MTTPhoneFriend friend;
	
    /**
     * Sorts by last message date, newest first: it returns 1 when c1 is older, so with dates 100
     * and 200 the item at 200 comes first; equal dates return 0.
     */
    public static Comparator<NDConversationItem> lastOnTop = new Comparator<NDConversationItem>() {
		
		public int compare(NDConversationItem c1, NDConversationItem c2) {
			long t1 = c1.getLastMessageDate();
			long t2 = c2.getLastMessageDate();
			return (t1 < t2) ? 1 : ((t1 == t2) ? 0 : -1); 
		}
	};

	public NDConversationItem(String username, String displayName, String lastMessageText, long lastMessageDate, Drawable userpic, int totalMessages, int unreadMessages) {
		this.username = username;
		this.displayName = displayName;
		// This constructor builds the uri by prefixing "tel:" to the username; every other
		// constructor takes the uri as given.
		this.uri = "tel:" + username;
		this.lastMessageText = lastMessageText;
		this.lastMessageDate = lastMessageDate;
		this.userpic = userpic;
		status = null;
		this.totalMessages = totalMessages;
		this.unreadMessages = unreadMessages;
	}

	NDConversationItem(MTTPhoneFriend friend, Context c, String currentUserURI) {
		username = friend.getAddress().getUserName();
		displayName = friend.getAddress().getDisplayName();
		uri = friend.getAddress().asStringUriOnly();
		// The picture is looked up by user name; when none is found, userpic stays null.
		Bitmap userpic = MTTContact.getPicture(c, friend.getAddress().getUserName());
		this.userpic = (userpic == null) ? null : new BitmapDrawable(c.getResources(), userpic);
		unreadMessages = friend.getUnreadMessages(currentUserURI);
		status = friend.getStatus();
		MTTPhoneMessage lastMsg = friend.getLastChatMessage(currentUserURI);
		if(lastMsg !=null){
			lastMessageText = lastMsg.getMessage();
			lastMessageDate = lastMsg.getTime();
		}else{
			lastMessageText = "";
			// With no last message the date is set to the current time, so lastOnTop sorts this
			// conversation as the most recent.
			lastMessageDate = Calendar.getInstance().getTimeInMillis();
		}
		selected = false;
		totalMessages = MTTPhoneFriendImpl.getTotalMessages(uri, currentUserURI);
		this.friend = friend;
	}

	/**
	 * Built from one message, so the unread count starts at 1 while the total count comes from the
	 * message store.
	 */
	NDConversationItem(String uri, String currentUserURI, Message msg) {
		username = MTTContact.getLogin(uri);
		displayName = username;
		this.uri = uri;
		userpic = null;
		unreadMessages = 1;
		status = null;
		lastMessageText = msg.getText();
		lastMessageDate = msg.getDate();
		selected = false;
		totalMessages = MTTPhoneFriendImpl.getTotalMessages(uri, currentUserURI);
		this.friend = null;
	}

	/**
	 * Both counts are set to 1 directly, with no store lookup.
	 */
	NDConversationItem(String uri, String displayName, String currentUserURI, String msg, long date) {
		username = MTTContact.getLogin(uri);
		this.displayName = displayName;
		this.uri = uri;
		userpic = null;
		unreadMessages = 1;
		status = null;
		lastMessageText = msg;
		lastMessageDate = date;
		selected = false;
		totalMessages = 1;
		this.friend = null;
	}

	/**
	 * The login is derived from the uri and also used as the display name; the counts and last
	 * message come from MTTPhoneFriendImpl.
	 */
	NDConversationItem(String uri, String currentUserURI) {
		username = MTTContact.getLogin(uri);
		displayName = username;
		this.uri = uri;
		userpic = null;
		unreadMessages = MTTPhoneFriendImpl.getUnreadMessages(uri, currentUserURI);
		status = null;
		MTTPhoneMessage lastMsg = MTTPhoneFriendImpl.getLastChatMessage(uri, currentUserURI);
		if(lastMsg !=null){
		lastMessageText = lastMsg.getMessage();
		lastMessageDate = lastMsg.getTime();
		}else{
			lastMessageText = "";
			lastMessageDate = Calendar.getInstance().getTimeInMillis();
		}
		selected = false;
		totalMessages = MTTPhoneFriendImpl.getTotalMessages(uri, currentUserURI);
		this.friend = null;
	}
	
	/**
	 * Same as the uri-only constructor, except that the username is given instead of being derived
	 * from the uri.
	 */
	NDConversationItem(String uri, String currentUserURI, String username) {
		this.username = username;
		displayName = username;
		this.uri = uri;
		userpic = null;
		unreadMessages = MTTPhoneFriendImpl.getUnreadMessages(uri, currentUserURI);
		status = null;
		MTTPhoneMessage lastMsg = MTTPhoneFriendImpl.getLastChatMessage(uri, currentUserURI);
		if(lastMsg !=null){
		lastMessageText = lastMsg.getMessage();
		lastMessageDate = lastMsg.getTime();
		}else{
			lastMessageText = "";
			lastMessageDate = Calendar.getInstance().getTimeInMillis();
		}
		selected = false;
		totalMessages = MTTPhoneFriendImpl.getTotalMessages(uri, currentUserURI);
		this.friend = null;
	}
	
	NDConversationItem(String uri, String currentUserURI, String username, String displayName) {
		this.username = username;
		this.displayName = displayName;
		this.uri = uri;
		userpic = null;
		unreadMessages = MTTPhoneFriendImpl.getUnreadMessages(uri, currentUserURI);
		status = null;
		MTTPhoneMessage lastMsg = MTTPhoneFriendImpl.getLastChatMessage(uri, currentUserURI);
		if(lastMsg !=null){
		lastMessageText = lastMsg.getMessage();
		lastMessageDate = lastMsg.getTime();
		}else{
			lastMessageText = "";
			lastMessageDate = Calendar.getInstance().getTimeInMillis();
		}
		selected = false;
		totalMessages = MTTPhoneFriendImpl.getTotalMessages(uri, currentUserURI);
		this.friend = null;
	}

	/**
	 * Non-null only for items built from an MTTPhoneFriend.
	 */
	public MTTPhoneFriend getMTTPhoneFriend()
	{
		return friend;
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
	
	public int getUnreadMessages() {
		return unreadMessages;
	}

	public OnlineStatus getOnlineStatus() {
		return status;
	}
	
	public String getLastMessageText() {
		return lastMessageText;
	}
	
	public long getLastMessageDate() {
		return lastMessageDate;
	}
	
	/**
	 * Each call raises the unread count by one, so two calls starting from 0 give 2; the total
	 * count is left unchanged.
	 */
	public void newMessage(String msg, long date) {
		unreadMessages++;
		lastMessageText = msg;
		lastMessageDate = date;
	}
	
	/**
	 * A null message is ignored and leaves every field unchanged.
	 */
	public void newMessage(MTTPhoneMessage msg) {
		if (msg != null) {
			unreadMessages++;
			lastMessageText = msg.getMessage();
			lastMessageDate = msg.getTime();
		}
	}

	/**
	 * Like the MTTPhoneMessage overload, but reads getText and getDate.
	 */
	public void newMessage(Message msg) {
		if (msg != null) {
			unreadMessages++;
			lastMessageText = msg.getText();
			lastMessageDate = msg.getDate();
		}
	}
	
	public void newOnlineStatus(OnlineStatus status) {
		this.status = status;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Flips the selection flag used for multi-select.
	 */
	public void changeSelection() {
		selected = !selected;
	}

	public int getTotalMessages() {
		return totalMessages;
	}

	public void setStatus(OnlineStatus status) {
		this.status = status;
	}
}
