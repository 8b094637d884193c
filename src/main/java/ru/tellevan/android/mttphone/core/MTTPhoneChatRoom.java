package ru.tellevan.android.mttphone.core;

import android.content.Context;

import java.util.List;

/**
 * Text message functionalities definition.
 * 
 */
public interface MTTPhoneChatRoom {
	
	
	/**
	 * Sends a message to the peer address contained within the ChatRoom.
	 * @param message
	 */
	void sendMessage(String opponent, String message);
	
	/**
	 * Retrieves messages exchanged with the given uri.
	 * @param context
	 * @param uri
	 * @return A list of MTTPhoneMessages
	 */
	public List<MTTPhoneMessage> getChatMessages(Context context, String uri, int max, int offset);
}
