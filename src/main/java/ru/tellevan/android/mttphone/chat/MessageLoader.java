/*
 * Loads the messages of one conversation. Telephone addresses are read from the SMS store and SIP
 * addresses from the core's message list. The constructor reads the current user's SIP address
 * once, and both public loaders use it for SIP lookups. An address that matches neither scheme
 * gives an empty list from getMessages and null from getLastMessage. A static helper adds two
 * history counts for a pair of addresses.
 */
package ru.tellevan.android.mttphone.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.MTTUri;
import ru.tellevan.android.mttphone.sms.SMSManager;

public class MessageLoader {
	private String currentUserUri;
	private Context context;

	public MessageLoader(Context context) {
		super();
		this.context = context;
		// Read once at construction, so a later change of the current user's preference is not
		// seen by this instance.
		currentUserUri = PhonePreferenceManager.getCurrentUserSipUri(context);
	}

	public List<MTTPhoneMessage> getMessages(String uri) {
		List<MTTPhoneMessage> messages = new ArrayList<MTTPhoneMessage>();
		// The SIP test runs second, so if both tests matched, the SIP result would replace the SMS
		// list.
		if (MTTUri.uriIsTelephone(uri)) {
			// The SMS lookup gets the number with a leading "+", for example "tel:79001234567"
			// becomes "+79001234567" if uriFromPhone strips the scheme.
			messages = SMSManager.getAllMTTPhoneMessages("+" + MTTUri.uriFromPhone(uri), context);
        }
		if(MTTUri.uriIsSip(uri)) {
			messages = getChatMessages(uri, currentUserUri,
					1000000,// максимальное количество загружаемых сообщений
					0 // количнство сообщений, котрое сдвигается назад
					);
		}

		return messages;
	} // public List<MTTPhoneMessage> getMessages(String uri)

	private List<MTTPhoneMessage> getChatMessages(String friendUri, String currentUserUri,
			int limit,// максимальное количество загружаемых сообщений
			int offset) {// количнство сообщений, котрое сдвигается назад
		List<MTTPhoneMessage> r = new ArrayList<MTTPhoneMessage>();
		// The user's bare URI gets both the "sip:" scheme and angle brackets, while the friend URI
		// already carries its scheme and is only bracketed; "alice@host" becomes
		// "<sip:alice@host>".
		String CurrentUserSipUri = "<sip:" + currentUserUri + ">";
		String FriendUri = "<" + friendUri + ">";

		MTTPhoneCore mLc = MTTPhoneManager.getLc();
		// With no core available, the empty list from the line above is returned.
		if (mLc != null) {
			r = mLc.getListMessageOffset(CurrentUserSipUri, FriendUri, limit, offset);
		}

		return r;
	}

	public MTTPhoneMessage getLastMessage(String uri) {
		List<MTTPhoneMessage> mList = new ArrayList<MTTPhoneMessage>();
		if (MTTUri.uriIsTelephone(uri)) {
			mList = SMSManager.getMTTphoneMessages(context, "+" + MTTUri.uriFromPhone(uri), 1, 0);
		}
		if (MTTUri.uriIsSip(uri)) {
			mList = getChatMessages(uri, currentUserUri, 1, 0);
		}

		// The first element of a one-item query is the last message; an empty result gives null.
		return mList.size() > 0 ? mList.get(0) : null;
	} // public MTTPhoneMessage getLastMessage(String uri)

	/**
	 * Получает общее количество сообщений между пользователем и собеседником.
	 */
	public static int getTotalMessages(String friendSIPuri, String userSIPuri) {
		// Unlike getChatMessages, no "sip:" is added here, so the caller must pass a full URI.
		String currentUserUri = "<" + userSIPuri + ">";
		String url = "<" + friendSIPuri + ">";
		int r = 0;
		MTTPhoneCore mLc = MTTPhoneManager.getLc();
		if (mLc != null) {
			// складываем количество сообщений двух видов из истории
			r += mLc.getHistoryCount(
					1,
					2,
					currentUserUri, url);
			r += mLc.getHistoryCount(
					1,
					0,
					currentUserUri, url);
		}

		// Stays 0 when the core is unavailable.
		return r;
	}

}
