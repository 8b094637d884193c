/*
 * Builds the list of chat conversations off the UI thread and keeps it current. The constructor
 * watches the contacts provider, and any change there reloads the list through onContactsChanged.
 * onStartLoading sends back the cached list at once and listens for service messages and presence.
 * It starts a load only when nothing is cached yet. New messages and presence updates change the
 * cached list in place, and onReset drops the cache and removes every listener.
 */
package ru.tellevan.android.mttphone.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.MTTPhoneService;
import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.contacts.ContactsChangedListener;
import ru.tellevan.android.mttphone.contacts.ContactsChangedObserver;
import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneMessage;
import ru.tellevan.android.mttphone.core.MTTPhoneMessageListener;
import ru.tellevan.android.mttphone.core.OnlineStatus;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.sms.SMSManager;

public class ConversationsLoader extends AsyncTaskLoader<List<Conversation>> implements MTTPhoneMessageListener, IServiceCallback, ContactsChangedListener {

	/**
	 * Key for this loader's entry in CallbackManager. The same key must be used to register and to
	 * unregister it.
	 */
	private static final String CALLBACK_KEY ="!!Z";
	private ConversationsRequestData data;
	/**
	 * Last loaded result. It is set by loadInBackground, changed in place by the message and
	 * presence callbacks, and cleared by onReset.
	 */
	private List<Conversation> conversations;
	private ContactsChangedObserver observer;
	private ContentResolver resolver;

	public ConversationsLoader(Context context) {
		super(context);
		String uri = PhonePreferenceManager.getCurrentUserUri(context);
		data = new ConversationsRequestData(context, uri);
		observer = new ContactsChangedObserver(this);
		resolver = context.getContentResolver();
		// Passing true also reports changes under child contact URIs. After onReset removes this
		// observer, contact edits no longer cause a reload.
		resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
	}

	@Override
	public List<Conversation> loadInBackground() {
		conversations = getConversations(data);
		return conversations;
	}

	@Override
	public void deliverResult(List<Conversation> data) {
		// A result that arrives while the loader is stopped is not delivered. It still stays in
		// conversations and is sent on the next onStartLoading.
		if (isStarted()) {
			super.deliverResult(data);
			Log.d("CRI", "loader delivered result");
		}

	}

	@Override
	protected void onStartLoading() {
		if (conversations != null) {
			deliverResult(conversations);
		}
		// If the service is not ready, the loader only prints a stack trace. Loading still goes
		// on, but incoming messages and presence are not tracked until a later start.
		if (MTTPhoneService.isReady()) {
			MTTPhoneService.instance().addMTTPhoneMessageListener(this);
			CallbackManager.registerCallback(CALLBACK_KEY , this);
		} else {
			try {
				throw new Exception("ConversationLoader can't load because Service is not ready");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (conversations == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (conversations != null) {
			conversations = null;
		}
		if (MTTPhoneService.isReady()) {
			MTTPhoneService.instance().removeMTTPhoneMessageListener(this);
			CallbackManager.unregisterCallback(CALLBACK_KEY);
		}
		resolver.unregisterContentObserver(observer);
	}

	/**
	 * Friends come first, then history peers that are not friends. For example, friends [a, b] and
	 * history [b, c] give [a, b, c]. Peers with no messages are left out. SMS conversations are
	 * added after the core ones even when the core is null, and each conversation is then sorted
	 * by date.
	 */
	private static List<Conversation> getConversations(ConversationsRequestData data) {
		List<Conversation> conversations = new ArrayList<Conversation>();
		MTTPhoneCore core = MTTPhoneManager.getLc();
		Context context = data.getContext();
		if (core != null) {
			String login = data.getUri();
			Log.d("CRI", "user uri:" + login);
			List<String> friendUris = ChatUtil.getMTTPhoneFriendUris(core);
			List<String> notYetFriendsUris = ChatUtil.getNotYetFriendsUris(core);
			// removeAll drops every history entry equal to a friend URI, so a peer who is in both
			// lists appears only once.
			notYetFriendsUris.removeAll(friendUris);
			List<String> allUris = new ArrayList<String>();
			allUris.addAll(friendUris);
			allUris.addAll(notYetFriendsUris);
			MessageLoader loader = new MessageLoader(context);
			for (String peerUri : allUris) {
				List<MTTPhoneMessage> messages = loader.getMessages(peerUri);
				if (messages != null && messages.size() > 0) {
					Conversation conversation = new Conversation(peerUri, messages, context, OnlineStatus.Offline);
					conversations.add(conversation);
				}
			}
		}
		List<Conversation> smsConversations = SMSManager.getConversations(context);
		conversations.addAll(smsConversations);
		for (Conversation conv : conversations) {
			conv.sortMessagesByDate();
		}
		return conversations;
	}

	@Override
	public boolean isNotificationNeeded() {
		return true;
	}

	/**
	 * Registration, connection, call, audio and status events don't affect the list, so these
	 * handlers do nothing.
	 */
	@Override
	public void changeRegistrationState(boolean isRegistergin) {

	}

	@Override
	public void onConnectionTypeReceived(int type) {
		
	}

	@Override
	public void onGlobalStateChanged(MTTPhoneCore.GlobalState globalState) {
		
	}

	@Override
	public void onAudioStateChanged(AudioState state) {
		
	}

	@Override
	public void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state, String message) {
		
	}

	@Override
	public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State cState, String message) {
		
	}

	@Override
	public void onDisplayStatus(String message) 
	{

	}

	@Override
	public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr,
			MTTPhoneAddress from, String message) 
	{

	}

	@Override
	public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf) {
		// Matches the sender's user name against each conversation without regard to case. Only
		// the first match gets the new status, and nothing happens before the first load.
		if (conversations != null) {
			String login = lf.getAddress().getUserName();
			OnlineStatus status = lf.getStatus();
			for (Conversation conv : conversations) {
				if (conv.getUsername().equalsIgnoreCase(login)) {
					conv.setStatus(status);
					break;
				}
			}
		}
	}

	@Override
	public void onWrongDestinationAddress() {
	}

	@Override
	public void onCannotGetCallParameters() {
	}

	@Override
	public void onAlreadyInCall() {
	}

	@Override
	public void onMTTPhoneMessage(MTTPhoneMessage message, Context context) {
		Log.d("CRI", "loader received message with status:" + message.getStatus());
		if (conversations != null) {
			String messageUri = message.getUri();
			boolean newConversation = true;
			for (Conversation conversation : conversations) {
				// A message goes to the first conversation whose URI matches it ignoring case.
				// Otherwise a new conversation is appended. The list is changed in place, and this
				// method does not deliver a new result itself.
				if (conversation.getUri().equalsIgnoreCase(messageUri)) {
					conversation.onMTTPhoneMessage(message);
					newConversation = false;
					break;
				}
			}
			if (newConversation) {
				Conversation conversation = Conversation.makeNewConversation(message, context);
				conversations.add(conversation);
			}
		}
	}

	@Override
	public void onContactsChanged() {
		// A reload runs even while the loader is stopped. Its result is held back by deliverResult
		// until the loader starts again.
		forceLoad();
	}
}
