/*
 * Receives the results of background conversation loading, reports whether synchronization
 * succeeded, and supplies the Activity to work with.
 */
package ru.tellevan.android.mttphone.chat;

import android.app.Activity;

import java.util.List;

public interface NDConversationsASyncCallback {
	void onFriendsLoaded(List<NDConversationItem> loadedFriends);

	void onFriendsSynchronized(Boolean success);

    Activity getActivityContext();
}
