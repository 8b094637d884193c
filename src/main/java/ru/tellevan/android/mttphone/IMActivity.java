/*
 * Hosts instant-messaging screens as child activities of an activity group: a presence child
 * started on create, and chat children opened with a friend's URI and display name as extras. One
 * presence callback is created in onCreate and handed to the presence child again whenever it
 * becomes the current child. Across a configuration change the open chat's URI, name and input
 * text are retained, and the chat is reopened in onCreate. savedState is cleared in onPause, so an
 * ordinary resume finishes any chat still current, while the resume right after recreation keeps
 * it.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;

public class IMActivity extends MTTActivityGroup {
	
	public static final String FRIEND_URI_KEY = "friend_uri";
	
	public static final String FRIEND_NAME_KEY = "friend_display_name";
	
	public static final String CHAT_TEXT_KEY = "chat_text_input";
	
	private static final String TAB_CHAT = "Chat";
	
	private static final String TAB_PRESENCE = "Presence";

	private final int presenceTabIndex = 0;
	private final int chatTabIndex = 1;
	private final int thirdTabIndex = 2;
	
	private static IMActivity instance;

	private PresenceListener presenceCallback;
	
	String[] savedState;
	
	private void openChat(String friendUri, String friendDisplayName) {
		Intent chatIntent = new Intent().setClass(this, IMChatActivity.class);
		chatIntent.putExtra(FRIEND_URI_KEY, friendUri);
		chatIntent.putExtra(FRIEND_NAME_KEY, friendDisplayName);
		startChildActivity(TAB_CHAT, chatIntent);
	}
	
	private Boolean isChatActive() {
		Activity activeActivity = getCurrentActivity();
		Boolean isChatActive = Boolean.valueOf(false);
		
		if (activeActivity != null) {
			// Exact class comparison: subclasses of IMChatActivity do not count as an active chat.
			isChatActive = Boolean.valueOf(activeActivity.getClass() == IMChatActivity.class);
		}
		
		return isChatActive;
	}
	
	private void dispatchMessage(MTTPhoneCore core, MTTPhoneChatRoom chatRoom, MTTPhoneAddress from, String message) {
		// Messages go only to the current child, chosen by exact class; any other child, or none,
		// drops them.
		Activity activeActivity = getCurrentActivity();
		
		if (activeActivity != null) {
		
			Class activeActivityClass = activeActivity.getClass();
			
			if (activeActivityClass == IMChatActivity.class) {
				((IMChatActivity)activeActivity).onMessageReceived(core, chatRoom, from, message);
			} else if (activeActivityClass == IMPresenceActivity.class) {
				((IMPresenceActivity)activeActivity).onMessageReceived(core, chatRoom, from, message);
			}
		}
	}
	
	private static void refreshServiceIfRunning() {
		if (MTTPhoneService.isRunning()) {
			MTTPhoneService service = MTTPhoneService.getInstance();
			service.refresh();
		}
	}
	
	private static IMActivity getInstance() {
		return instance;
	}

	private void refreshPresence() {
		Activity currentActivity = getCurrentActivity();
		if (currentActivity.getClass() == IMPresenceActivity.class) {
			((IMPresenceActivity) currentActivity).setPresenceCallback(presenceCallback);
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		super.finishFromChild(child);
		// When a child finishes and the presence child is current again, the callback is
		// reattached to it.
		Activity current = getCurrentActivity();
		if (current.getClass() == IMPresenceActivity.class) {
			((IMPresenceActivity) current).setPresenceCallback(presenceCallback);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // The presence child must be started first, since getActivity then looks it up by
        // TAB_PRESENCE to receive the callback.
        startChildActivity(TAB_PRESENCE, new Intent().setClass(this, IMPresenceActivity.class));
		
        presenceCallback = new PresenceCallback(this);
        ((IMPresenceActivity) getLocalActivityManager().getActivity(TAB_PRESENCE))
            	.setPresenceCallback(presenceCallback);

        instance = this;
        
        // Non-null only when the previous instance returned chat state; elements 0 and 1 hold the
        // friend URI and name.
        savedState = (String[]) getLastNonConfigurationInstance();
        
        if (savedState != null) {
        	openChat(savedState[0], savedState[1]);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		savedState = null;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (savedState == null) {
			if (isChatActive()) {
				IMChatActivity chatActivity = (IMChatActivity) getCurrentActivity();
				chatActivity.finish();
			}
		}
		
		refreshServiceIfRunning();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		String[] state = null;
		// Null when no chat is current, so the recreated activity then opens no chat.
		if (isChatActive()) {
			IMChatActivity chatActivity = (IMChatActivity) getCurrentActivity();
			state = new String[]{
					chatActivity.getFriendUri(),
					chatActivity.getFriendName(),
					chatActivity.getInputText()};
		}
		return state;
	}
}
