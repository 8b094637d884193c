/*
 * Holds one row of a conversation list: contact identity, picture, online status, last message
 * text and time, unread and total counts, and a selection flag. Four constructors fill it from
 * different sources: a phone number with values the caller has already counted, a friend object
 * queried for picture, status and counts, a bare address queried through static friend helpers, or
 * an address plus one message. After construction, the newMessage overloads raise the unread count
 * and replace the last message, and lastOnTop sorts items by that time.
 */
package ru.tellevan.android.mttphone.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Calendar;
import java.util.Comparator;

import ru.tellevan.android.mttphone.MTTContact;
import ru.tellevan.android.mttphone.Message;
import ru.tellevan.android.mttphone.Selectable;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneFriendImpl;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.OnlineStatus;

public class NDConversationItem implements Selectable {
	private String username;
	private String displayName;
    private String uri;
    /**
     * Null when no contact picture was found or the constructor does not load one.
     */
    private Drawable userpic;
    private int unreadMessages = 0;
    private int totalMessages = 0;
    /**
     * Null for every item not built from a friend until newOnlineStatus or setStatus is called.
     */
    private OnlineStatus status;
    private String lastMessageText;
    /**
     * When there is no last message, this falls back to the current time in milliseconds, so an
     * empty conversation sorts near the top under lastOnTop.
     */
    private long lastMessageDate;
    private boolean selected = false;
    /**
     * Set only by the friend constructor; it is null for items built any other way.
     */
    private MTTPhoneFriend friend;
    
    /**
     * The URI is built as "tel:" plus the number, for example "12345" gives "tel:12345"; status
     * starts null and no friend is attached.
     */
    public NDConversationItem(String phone, String displayname, String lastMessage, long lastMessageDate, Drawable userpic,
    			int totalMessages, int unreadMessages) {
    	this.username = phone;
    	this.displayName = displayname;
    	this.uri = "tel:" + phone;
    	this.lastMessageText = lastMessage;
    	this.lastMessageDate = lastMessageDate;
    	this.userpic = userpic;
    	this.status = null;
    	this.totalMessages = totalMessages;
    	this.unreadMessages = unreadMessages;
    }
 

	public NDConversationItem(MTTPhoneFriend friend, Context acontext, String currentUserURI) {
		this.username = friend.getAddress().getUserName();
		this.displayName = friend.getAddress().getDisplayName();
		this.uri = friend.getAddress().asStringUriOnly();
		Bitmap photo = MTTContact.getPicture(acontext, friend.getAddress().getUserName());
		// The bitmap is wrapped with the context's resources only when a picture exists.
		this.userpic = photo == null ? null : new BitmapDrawable(acontext.getResources(),photo);
		this.unreadMessages = friend.getUnreadMessages(currentUserURI);
		this.status = friend.getStatus();
		MTTPhoneMessage lastMessage = friend.getLastChatMessage(currentUserURI);
		if(lastMessage != null) {
			this.lastMessageText = lastMessage.getMessage();
			this.lastMessageDate = lastMessage.getTime();
		} else {
			this.lastMessageText = "";
			 this.lastMessageDate = Calendar.getInstance().getTimeInMillis();
		}
		this.selected = false;
		// The total is looked up by the full address string, while the unread count and last
		// message come from the friend object.
		this.totalMessages = MTTPhoneFriendImpl.getTotalMessages(this.uri, currentUserURI);
		this.friend = friend;
	}



	
	/**
	 * Describes a conversation that has just received its first message: unread and total are
	 * fixed at 1 with no lookup.
	 */
	public NDConversationItem(String AdditemURI, String userName, String currentUserURI, String lastMsg, long date) {
    	this.username = MTTContact.getLogin(AdditemURI);
    	this.displayName = userName;
    	this.uri = AdditemURI;
    	this.userpic = null;
    	this.unreadMessages = 1;
    	this.status = null;
    	this.lastMessageText = lastMsg;
    	this.lastMessageDate = date;
    	this.selected = false;
    	this.totalMessages = 1;
    	this.friend = null;
    }
    
    /**
     * The display name is the login taken from the address, and the counts and last message are
     * queried through static helpers.
     */
    public NDConversationItem(String AdditemURI, String currentUserURI) {
    	this.username = MTTContact.getLogin(AdditemURI);
    	this.displayName = this.username;
    	this.uri = AdditemURI;
    	this.userpic = null;
    	this.unreadMessages = MTTPhoneFriendImpl.getUnreadMessages(AdditemURI, currentUserURI);
    	this.status = null;

    	MTTPhoneMessage lastMessage = MTTPhoneFriendImpl.getLastChatMessage(AdditemURI, currentUserURI);
    	if(lastMessage != null) {
			this.lastMessageText = lastMessage.getMessage();
			this.lastMessageDate = lastMessage.getTime();
		} else {
			this.lastMessageText = "";
			 this.lastMessageDate = Calendar.getInstance().getTimeInMillis();
		}
    	this.selected = false;
    	this.totalMessages = MTTPhoneFriendImpl.getTotalMessages(AdditemURI, currentUserURI);
    	this.friend = null;
    }
    
	/**
	 * The unread count is fixed at 1 for the given message, while the total is queried from
	 * history.
	 */
	public NDConversationItem(String additemURI, String currentUserURI, Message m) {
		this.username = MTTContact.getLogin(additemURI);
		this.displayName = username;
		this.uri = additemURI;
		this.userpic = null;
		this.unreadMessages = 1;
		this.status = null;
		this.lastMessageText = m.getText();
		this.lastMessageDate = m.getDate();
		this.selected = false;
		this.totalMessages = MTTPhoneFriendImpl.getTotalMessages(additemURI, currentUserURI);
		this.friend = null;
	} 

	 
    /**
     * Null unless the item was built from a friend.
     */
    public MTTPhoneFriend getMTTPhoneFriend() {
    	return friend;
    }
    
	public String 		   getUsername() 		   { return   this.username;       }
	public String 		   getDisplayname() 	   { return this.displayName;       }
	public String 		   getUri() 			   { return   this.uri;            }
	public Drawable        getUserpic() 		   { return   this.userpic;        }
	public int    		   getUnreadMessages() 	   { return   this.unreadMessages; }
	public OnlineStatus    getOnlineStatus() 	   { return   this.status;         }
	public String    	   getLastMessageText()    { return   this.lastMessageText;}
	public long            getLastMessageDate()    { return   this.lastMessageDate;}
	
	public void newMessage(String text, long date) {
		// Only the unread count grows; totalMessages is not updated by any newMessage overload.
		this.unreadMessages++;
		this.lastMessageText = text;
		this.lastMessageDate = date; 
	}

	public void newMessage(MTTPhoneMessage msg) {
		// A null message leaves the item unchanged.
		if(msg != null) {
			this.unreadMessages++;
			this.lastMessageText = msg.getMessage();
			this.lastMessageDate = msg.getTime();
		}
	}
	
	public void newMessage(Message msg) {
		if(msg != null) {
			this.unreadMessages++;
			this.lastMessageText = msg.getText();
			this.lastMessageDate = msg.getDate();
		}
	}
	
	public void newOnlineStatus(OnlineStatus status) {
		this.status = status;
	}
	
	@Override
	public void setSelected(boolean state) {
		this.selected = state;
	}
	
	@Override
	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public void changeSelection() {
		// Flips the flag, so two calls restore the original state.
		this.selected = !this.selected;		
	}

	public int getTotalMessages() {
		return totalMessages;
	}


	public void setStatus(OnlineStatus status) {
		this.status = status;		
	}

	/**
	 * Orders by last message date, newest first, with explicit comparisons instead of subtracting
	 * the longs, since a difference cast to int could overflow and flip the sign.
	 */
	public static Comparator<NDConversationItem> lastOnTop = new Comparator<NDConversationItem>() {
	    @Override
	    public int compare(NDConversationItem lhs, NDConversationItem rhs) {
	        long lt = lhs.getLastMessageDate();
	        long rt = rhs.getLastMessageDate();
	        // For lt=200 and rt=100 this returns -1, so lhs comes before rhs; equal dates give 0.
	        return lt < rt ? 1 : (lt == rt ? 0 : -1);
	    }
	};
}
