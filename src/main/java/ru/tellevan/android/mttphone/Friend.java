/*
 * Display snapshot of one core friend entry. At construction it copies the display name, user
 * name, URI, online status and id from the core object, looks up a contact id and picture by user
 * name, and asks the core for the count of unread messages between the current user's SIP address
 * and the friend's URI. Afterwards the status and unread count change only locally, while
 * renaming, removing and status refresh go back to the core through the kept core object.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.graphics.Bitmap;

import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.OnlineStatus;

public class Friend {


	private String userName;
	private String friendName;
	private String friendId;
	private Bitmap userpic;
	private String friendUri;
	private Context mContext;
	private OnlineStatus status;
	private int unreadMessages;
	
	private MTTPhoneFriend mttFriend;
	
	private int id;

	/**
	 * This constructor leaves mttFriend null, so the methods that reach the core through it need
	 * an instance built by one of the other two constructors.
	 */
	public Friend(Context context, MTTPhoneFriend ofriend) {

		String dName = ofriend.getAddress().getDisplayName();
        // A missing display name becomes an empty string, so the stored name is not null after
        // construction.
        if (dName == null) {
            dName = "";
        }
		friendName = dName;
		userName = ofriend.getAddress().getUserName();
		friendId = MTTContact.getId(context,ofriend.getAddress().getUserName());
		userpic = MTTContact.getPicture(context, userName);
		friendUri = ofriend.getAddress().asStringUriOnly();
		mContext = context;
		status = ofriend.getStatus();
		// Needs MTTPhoneManager.getLc() to be non-null; the local address is the current user's
		// SIP URI prefixed with sip: and wrapped in angle brackets.
		unreadMessages = MTTPhoneManager.getLc().getMessageNotreadedCount("<sip:"+PhonePreferenceManager.getCurrentUserSipUri(mContext)  +">", friendUri );
		id = ofriend.getId();

	}
	public Friend(Context context, MTTPhoneFriend ofriend, int unreadMessages) {

		String dName = ofriend.getAddress().getDisplayName();
		if (dName == null) {
			dName = "";
		}
		friendName = dName;
		userName = ofriend.getAddress().getUserName();
		friendId = MTTContact.getId(context,ofriend.getAddress().getUserName());
		userpic = MTTContact.getPicture(context, userName);
		friendUri = ofriend.getAddress().asStringUriOnly();
		mContext = context;
		status = ofriend.getStatus();
		this.unreadMessages = MTTPhoneManager.getLc().getMessageNotreadedCount("<sip:"+PhonePreferenceManager.getCurrentUserSipUri(mContext)  +">", friendUri );
		id = ofriend.getId();
        // Kept for renaming, removing and status updates in the core
        mttFriend = ofriend;
	}
	public Friend(Context context, MTTPhoneFriend ofriend, int unreadMessages, MTTContact lazyContact) {

		String dName = ofriend.getAddress().getDisplayName();
		if (dName == null) {
			dName = "";
		}
		friendName = dName;
		userName = ofriend.getAddress().getUserName();
		friendId = MTTContact.getId(context,ofriend.getAddress().getUserName());
		userpic = MTTContact.getPicture(context, userName);
		friendUri = ofriend.getAddress().asStringUriOnly();
		mContext = context;
		status = ofriend.getStatus();
		this.unreadMessages = MTTPhoneManager.getLc().getMessageNotreadedCount("<sip:"+PhonePreferenceManager.getCurrentUserSipUri(mContext)  +">", friendUri );
		id = ofriend.getId();
        // Kept for renaming, removing and status updates in the core
        mttFriend = ofriend;
	}


	public int getUnreadMessages() {
		return unreadMessages;
	}
	
	/**
	 * Only the local counter changes; nothing is written to the core.
	 */
	public void newUnreadMessage() {
		unreadMessages++;
	}
	
	public void dropUnreadMessages() {
		unreadMessages = 0;
	}
	
	public String getFriendUri() {
		return friendUri;
	}
	
	public OnlineStatus getStatus() {
		return status;
	}

    /**
     * Re-reads the status from the kept core friend, replacing any value set through setStatus.
     */
    public void updateStatusFromCore() {
        status = mttFriend.getStatus();
    }

	public String getDisplayName() {
		return friendName;
	}

	public String getUserName() {
		return userName;
	}

	public String getFriendId() {
		return friendId;
	}

	public Bitmap getUserpic() {
		return userpic;
	}

	public void setStatus(OnlineStatus oonlineStatus) {
		this.status = oonlineStatus;
	}
	
	public int getId() {
		return this.id;
	}
	
	/**
	 * The core is updated only when it exists, but the local name changes either way.
	 */
	public void renameFriendInDB(String strFriendDisplayName){
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		if(lc != null)
			lc.setDisplaynameFriend(mttFriend, strFriendDisplayName);
		friendName = strFriendDisplayName;
	}
	
	/**
	 * A core failure is printed and swallowed, so the caller cannot tell whether the removal
	 * happened; local fields are left unchanged.
	 */
	public void removeFriend(){
		try {
			MTTPhoneManager.getLc().removeFriend(mttFriend);
		} catch (MTTPhoneCoreException e) {
            e.printStackTrace();
		}
	}
    
}
