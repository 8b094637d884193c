/*
 * Lets ChatEventListener objects subscribe to and unsubscribe from chat events.
 */
package ru.tellevan.android.mttphone.core;

/**
 * Диспетчер чат событий
 * 
 */
public interface ChatEventDispatcher {
	public void addChatEventListener(ChatEventListener listener);

	public void removeChatEventListener(ChatEventListener listener);
}
