/*
 * Callback that receives the list of conversations once loading finishes.
 */
package ru.tellevan.android.mttphone.chat;

import java.util.List;

public interface ConversationsLoadedListener {
	void onConversationsLoaded(List<Conversation> conversations);
}
