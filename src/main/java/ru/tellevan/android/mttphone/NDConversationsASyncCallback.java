/*
 * Gives the loader an Activity, then receives the loaded conversation items and the result of
 * synchronization.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;

import java.util.List;

public interface NDConversationsASyncCallback {
	public Activity getActivityContext();
	public void onFriendsLoaded(List<NDConversationItem> items);
	public void onFriendsSynchronized(Boolean result);
}
