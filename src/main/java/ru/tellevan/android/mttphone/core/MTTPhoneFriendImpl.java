package ru.tellevan.android.mttphone.core;

import java.util.List;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.Selectable;

/**
 * Wraps a native friend object reached through nativePtr. The selection flag lives only on the
 * Java side and never reaches native code.
 */
public class MTTPhoneFriendImpl implements MTTPhoneFriend, Selectable {

	private boolean selected = false;

	/**
	 * finalize deletes the native object only when this is true. The pointer-taking constructor
	 * leaves it false.
	 */
	boolean ownPtr=false;
	protected final long nativePtr;

	protected MTTPhoneFriendImpl() {
		nativePtr = newMTTPhoneFriend(null);
	}
	
	/**
	 * Wraps an existing native friend without taking ownership, so finalize will not delete it.
	 */
	protected MTTPhoneFriendImpl(long aNativePtr) {
		nativePtr=aNativePtr;
		ownPtr=false;
	}

	public MTTPhoneFriendImpl(String friendUri) {
		super();
		nativePtr=newMTTPhoneFriend(friendUri);
	}

	private native long newMTTPhoneFriend(String uri);

	protected void finalize()
	throws Throwable {
		if (ownPtr) {
			delete(nativePtr);
		}
	}

	private native void delete(long aCorePtr);

	@Override
	public void setAddress(MTTPhoneAddress anAddress) {
		// anAddress must be an MTTPhoneAddressImpl, or the cast throws ClassCastException. Null
		// throws NullPointerException.
		setAddress(nativePtr, ((MTTPhoneAddressImpl)anAddress).nativePtr);

	}

	private native void setAddress(long aNativePtr, long anAddressNativePtr);

	@Override
	public MTTPhoneAddress getAddress() {
		// Every call builds a new wrapper around the pointer that native code returns.
		return new MTTPhoneAddressImpl(getAddress(nativePtr));
	}

	private native long getAddress(long aNativePtr);

	@Override
	public void setIncSubscribePolicy(SubscribePolicy policy) {
		setIncSubscribePolicy(nativePtr, policy.mValue);
	}

	private native void setIncSubscribePolicy(long aNativePtr, int aPolicy);

	@Override
	public SubscribePolicy getIncSubscribePolicy() {
		return SubscribePolicy.fromInt(getIncSubscribePolicy(nativePtr));
	}

	private native int getIncSubscribePolicy(long aNativePtr);

	@Override
	public void enableSubscribes(boolean enable) {
		enableSubscribes(nativePtr, enable);

	}

	private native void enableSubscribes(long aNativePtr, boolean enable);

	@Override
	public boolean isSubscribesEnabled() {
		return isSubscribesEnabled(nativePtr);
	}

	private native boolean isSubscribesEnabled(long aNativePtr);

	@Override
	public OnlineStatus getStatus() {
		return OnlineStatus.fromInt(getStatus(nativePtr));
	}

	private native int getStatus(long aNativePtr);

	@Override
	public void edit() {
		edit(nativePtr);
	}

	private native void edit(long aNativePtr);

	@Override
	public void done() {
		done(nativePtr);
	}

	private native void done(long aNativePtr);

	@Override
	public int getId() {
		return getId(nativePtr);
	}

    private native int getId(long nativePtr);
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getLoginFromAddress(String sipUri) {
        // Example: "sip:100@host" gives "100". With no "@" the result is an empty string.
        int sip_index    = sipUri.indexOf("sip:") + 4;
        int domain_index = sipUri.indexOf("@");
        if (!(sip_index > 0 && domain_index > 0) ) {
            return "";
        }
        return sipUri.substring(sip_index, domain_index);
    }

	public static String getNameFromUri(String sipUri) {
        int sip_index    = sipUri.indexOf("sip:") + 4;
        int domain_index = sipUri.indexOf("@");
        boolean show_domain = !sipUri.substring(domain_index + 1).equals("voip.carrier.example");

        String name = "";

        if (show_domain) {
            if (sip_index > 0) {
                name = sipUri.substring(sip_index);
            }
        }
        else {
            if (sip_index > 0 && domain_index > 0) {
                name = sipUri.substring(sip_index, domain_index);
            }
        }

        return name;
	}

    @Override
    public MTTPhoneMessage getLastChatMessage(String userUri) {
        return getLastChatMessage(getAddress().asStringUriOnly(), userUri);
    }

    static public MTTPhoneMessage getLastChatMessage(String friendSIPuri, String userSIPuri) {
        // The user argument is a bare login and gets "sip:" added here. The friend URI already
        // carries its scheme and only gets angle brackets.
        String currentUserSipUri = "<sip:" + userSIPuri + ">";
        String friendUri = "<" + friendSIPuri + ">";

        List<MTTPhoneMessage> lastMessage = MTTPhoneManager.getLc().getListMessageOffset(currentUserSipUri, friendUri, 1, 0);
        // Returns null when there is no message with this friend.
        if (lastMessage.size() == 0) {
            return null;
        }
        else {
            return lastMessage.get(0);
        }
    }

    static public int getTotalMessages(String friendSIPuri, String userSIPuri) {
        String userUri = "<sip:" + userSIPuri + ">";
        String friendUri = "<" + friendSIPuri + ">";

        int total = 0;

        // total stays 0 when the core is unavailable.
        MTTPhoneCore core = MTTPhoneManager.getLc();
        if (core != null) {
            total += core.getHistoryCount(1, 2, userUri, friendUri);
            total += core.getHistoryCount(1, 0, userUri, friendUri);
        }

        return total;
    }

    @Override
    public void renameFriend(String newDisplayName) {
        MTTPhoneCore core = MTTPhoneManager.getLc();
        if (core != null) {
            // If the core is unavailable, the rename does nothing.
            core.setDisplaynameFriend(this, newDisplayName);
        }
    }

    @Override
    public int getUnreadMessages(String userUri) {
        String friendUri = getAddress().asStringUriOnly();
        return getUnreadMessages(friendUri, userUri);
    }


    static public int getUnreadMessages(String friendUri, String userUri) {
        // Only the user URI is wrapped here; friendUri is passed on as given.
        userUri = "<sip:" + userUri + ">";
        MTTPhoneCore core = MTTPhoneManager.getLc();
        if (core == null) {
            // -1 means the core is unavailable, as opposed to 0 unread.
            return -1;
        }

        return core.getMessageNotreadedCount(userUri, friendUri);
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void changeSelection() {
        selected = !selected;
    }
}
