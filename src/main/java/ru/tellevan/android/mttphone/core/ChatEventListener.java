package ru.tellevan.android.mttphone.core;

/**
 * Слушалка чат событий
 * 
 */
public interface ChatEventListener {
	/**
	 * Receives each dispatched event; getType tells its kind.
	 */
	public void onChatEvent(ChatEvent event);
}
