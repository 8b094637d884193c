package ru.tellevan.android.mttphone.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;

/**
 * Static helpers that ask the core for chat history and peer URIs; the message loaders return an
 * empty list when the core is not available.
 */
public class ChatUtil {

    /**
     * Loads all ALL chat messages between these two contacts.
     * May consume a lot of time.
     * NOT UI-thread friendly
     * 
     * @param username - user SIP login
     * @param peer - chat peer SIP URI
     * @param context - Android Application Context - may be null;
     * @return list of chat messages
     */
    public static List<MTTPhoneMessage> getAllChatMessages(String username, String peer, Context context) {
        // Returned unchanged when there is no core, so callers get an empty list, never null.
        List<MTTPhoneMessage> messages = new ArrayList<MTTPhoneMessage>();
        String localUser = username;
        // Both addresses are wrapped in angle brackets before reaching the core, e.g. "user@host"
        // becomes "<user@host>".
        localUser = "<" + localUser + ">";
        String peerString = peer;
        peerString = "<" + peerString + ">";
        MTTPhoneCore core = MTTPhoneManager.getLc();
        if (core != null) {
            // Asking for 1000000 messages from offset 0 serves as an upper bound, so the whole
            // history comes back in one call.
            messages = core.getListMessageOffset(localUser, peerString, 1000000, 0);
        }
        return messages;
    }

    /**
     * Loads a number of chat messages between these two contacts starting with offset.
     * May consume a lot of time.
     * NOT UI-thread friendly
     *
     * @param username - user SIP login
     * @param peer - chat peer SIP URI
     * @param howMany - how many messages to return
     * @param startingWithOffset - start loading from message #N
     * @param context - Android Application Context - may be null;
     * @return list of chat messages
     */
    public static List<MTTPhoneMessage> getChatMessages(String username, String peer, int howMany, int startingWithOffset, Context context) {
        List<MTTPhoneMessage> messages = new ArrayList<MTTPhoneMessage>();
        String localUser = username;
        localUser = "<" + localUser + ">";
        String peerString = peer;
        peerString = "<" + peerString + ">";
        MTTPhoneCore core = MTTPhoneManager.getLc();
        if (core != null) {
            // Same bracket wrapping as getAllChatMessages, but only howMany messages from
            // startingWithOffset are requested.
            messages = core.getListMessageOffset(localUser, peerString, howMany, startingWithOffset);
        }
        return messages;
    }

    /**
     * Returns the list of friends SIP URIs
     * @param core to operate with
     * @return list of Uris of friends from Friendlist
     */
    public static List<String> getMTTPhoneFriendUris(MTTPhoneCore core) {
        List<String> names = new ArrayList<String>();
        // A null core yields an empty list.
        if (core != null) {
            List<MTTPhoneFriend> friends = core.getFriends();
            for(MTTPhoneFriend friend : friends){
                names.add(friend.getAddress().asStringUriOnly());
            }
        }
        return names;
    }

    /**
     * Returns the list of addresses, which are not your friends,
     * but which have some call history entries
     * @param core to operate with
     * @return list of Uris of non-friends
     */
    public static List<String> getNotYetFriendsUris(MTTPhoneCore core) {
        String[] history = core.getHistoryAddresses(1);
        List<String> notYetFriends = new ArrayList<String>();
        // A null history array yields an empty list.
        if (history != null) {
            for (String uri : history) notYetFriends.add(uri);
        }
        return notYetFriends;
    }
}
