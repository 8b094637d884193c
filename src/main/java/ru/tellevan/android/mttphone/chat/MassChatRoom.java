/*
 * Chat room that sends one text to a list of recipients. SIP URIs get the text through a chat room
 * from the core, and telephone URIs get it as an SMS. It keeps no message history.
 */
package ru.tellevan.android.mttphone.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.MTTUri;
import ru.tellevan.android.mttphone.sms.SMSManager;

public class MassChatRoom implements MTTPhoneChatRoom {

	private List<String> friendUris;
	private Context context;

	public MassChatRoom(List<String> friendUris, Context context) {
		this.friendUris = friendUris;
		this.context = context;
	}

	public void setFriendUris(List<String> friendUris) {
		this.friendUris = friendUris;
	}

	@Override
	public void sendMessage(String opponent, String msg) {

		MTTPhoneCore core = MTTPhoneManager.getLc();
		for (String uri : friendUris) {
			if (core != null && MTTUri.uriIsSip(uri)) {
				MTTPhoneChatRoom room = core.createChatRoom(uri, context);
				room.sendMessage(uri, msg);
			}
			if (MTTUri.uriIsTelephone(uri)) {
				// SMS needs the login part of the URI as the destination number.
				String to = MTTUri.getLogin(uri);
				SMSManager.sendSms(context, to, msg);
			}
		}
	}
	
	@Override
	public List<MTTPhoneMessage> getChatMessages(Context context, String from, int messagesToLoad, int messagesOffset) {
		// Always an empty list, since nothing sent from here is stored.
		return new ArrayList<MTTPhoneMessage>();
	}
}
