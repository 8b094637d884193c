/*
 * Sends a text to one or more addresses. SIP URIs go through a chat room that the core creates on
 * each send, and telephone URIs go through one SMS chat room built in the constructor. The list
 * overload calls the single-address overload in list order, with debug logging around each call.
 * An address that matches neither scheme is not sent.
 */
package ru.tellevan.android.mttphone.chat;

import android.content.Context;
import android.util.Log;

import java.util.List;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTUri;
import ru.tellevan.android.mttphone.sms.SMSChatRoom;

public class MessageSender {
	private Context context;

	private MTTPhoneChatRoom sipChatRoom;
	private MTTPhoneChatRoom smsChatRoom;

	public MessageSender(Context context) {
		super();
		smsChatRoom = new SMSChatRoom(context);

		this.context = context;
	}

	public void sendMessage(List<String>to, String text) {
        for (String uri: to) {
            Log.d("CRI", "===== sending message, uri:" + uri);
            Log.d("CRI", "===== sending message, message:" + text);
            sendMessage(uri, text);
            Log.d("CRI", "===== sending message, SENT");
		}
	}

	public void sendMessage(String to, String text) {
		if(MTTUri.uriIsSip(to))             {
            MTTPhoneCore mLc = MTTPhoneManager.getLc();
            Log.d("CRI", "=Start===================================== sending message via phone, uri:" + to);
            Log.d("CRI", "=Start===================================== sending message via phone, message:" + text);

			// A new room is created for every SIP send and replaces the one kept from the previous
			// call.
			sipChatRoom = mLc.createChatRoom(to, context);
			sipChatRoom.sendMessage(to, text);
			Log.d("CRI", "=End======================================= sending message via sip is ok");
		}
		// This test is independent of the SIP branch above, so an address that passed both tests
		// would be sent twice.
		if(MTTUri.uriIsTelephone(to))       smsChatRoom.sendMessage(to, text);
	} // public void sendMessage(String to, String text)

}
