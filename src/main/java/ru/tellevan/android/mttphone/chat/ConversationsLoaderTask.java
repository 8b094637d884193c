/*
 * Builds the conversation list as a one-off SimpleAsyncTask, using the same steps as
 * ConversationsLoader but without caching or listeners. It combines friends with non-friend
 * history peers, loads their messages, skips empty conversations, appends SMS conversations and
 * sorts each by date.
 */
package ru.tellevan.android.mttphone.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.Operation;
import ru.tellevan.android.mttphone.SimpleAsyncTask;
import ru.tellevan.android.mttphone.SimpleAsyncTaskCallback;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.OnlineStatus;
import ru.tellevan.android.mttphone.sms.SMSManager;

public class ConversationsLoaderTask extends SimpleAsyncTask<List<Conversation>, ConversationsRequestData> {

	public ConversationsLoaderTask(SimpleAsyncTaskCallback<List<Conversation>> callback, ConversationsRequestData input) {
		super(callback, getConversationsOperation(), input);
	}
	
	private static Operation<List<Conversation>, ConversationsRequestData> getConversationsOperation() {
		return new Operation<List<Conversation>, ConversationsRequestData>() {
			
			@Override
			public List<Conversation> calculate(ConversationsRequestData data) {
				List<Conversation> conversations = new ArrayList<Conversation>();
				MTTPhoneCore core = MTTPhoneManager.getLc();
				Context context = data.getContext();
				if (core != null) {
					String login = data.getUri();
					List<String> friendUris = ChatUtil.getMTTPhoneFriendUris(core);
					List<String> notYetFriendsUris = ChatUtil.getNotYetFriendsUris(core);
					// The history list loses every entry equal to a friend URI, so each peer is
					// queried once.
					notYetFriendsUris.removeAll(friendUris);
					List<String> allUris = new ArrayList<String>();
					allUris.addAll(friendUris);
					allUris.addAll(notYetFriendsUris);
					for (String peerUri : allUris) {
						// getAllChatMessages puts the user and peer inside angle brackets and asks
						// for up to 1000000 messages from offset 0. It returns an empty list if
						// the core has gone away.
						List<MTTPhoneMessage> messages = ChatUtil.getAllChatMessages(login, peerUri, context);
						if (messages != null && messages.size() > 0) {
							Conversation conversation = new Conversation(peerUri, messages, context, OnlineStatus.Offline);
							conversations.add(conversation);
						}
					}
				}
				// SMS conversations are added even when the core is null, so the result may hold
				// only SMS threads.
				List<Conversation> smsConversations = SMSManager.getConversations(context);
				conversations.addAll(smsConversations);
				for (Conversation conv : conversations) {
					conv.sortMessagesByDate();
				}
				return conversations;
			}
		};
	}
}
