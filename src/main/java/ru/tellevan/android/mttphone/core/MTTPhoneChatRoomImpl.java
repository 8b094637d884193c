/*
 * Wraps a native chat room pointer. Sending passes the text to native code, then a timer reports a
 * locally built outgoing message to the running service. History reads go through the core with
 * paging. The context from the constructor goes with the delayed report and may be null.
 */
package ru.tellevan.android.mttphone.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.MTTPhoneService;
import ru.tellevan.android.mttphone.PhonePreferenceManager;

public class MTTPhoneChatRoomImpl implements MTTPhoneChatRoom {

	protected final long nativePtr;
	private Timer delayTimer = new Timer();
    private TimerTask delayTimerTask;
    private Context context;
    

	protected MTTPhoneChatRoomImpl(long aNativePtr) {
		nativePtr = aNativePtr;
		context = null;
	}
	
	protected MTTPhoneChatRoomImpl(long aNativePtr, Context context) {
		nativePtr = aNativePtr;
		this.context = context;
	}
	
	public MTTPhoneAddress getPeerAddress() {
		return new MTTPhoneAddressImpl(getPeerAddress(nativePtr));
	}
	
	public void sendMessage(final String opponent, final String message) {
		sendMessage(nativePtr,message);
		// The report runs 500 ms after the native send, and only if the service is ready by then.
		// Each call replaces this field, but tasks scheduled earlier still run on the shared
		// timer.
		this.delayTimerTask = new TimerTask() {
	        @Override
	        public void run() {
	        	if (MTTPhoneService.isReady()) {
	        		MTTPhoneService.instance().onMTTPhoneMessage(getSentMessage(opponent, message), context);
	        	}
	        }
	    };
	    
		this.delayTimer.schedule(delayTimerTask, 500);
	}
	
	private MTTPhoneMessage getSentMessage(String uri, String text) {
		// Uses the default id, Sent status and the local clock rather than data from the native
		// send.
		return new MTTPhoneMessageItem(uri, MTTPhoneMessage.DEFAULT_ID, MTTPhoneMessage.OUTGOING, MessageStatus.Sent, System.currentTimeMillis(), text);
	}
	
	public List<MTTPhoneMessage> getChatMessages(Context context, String uri, int max, int offset) {
		List<MTTPhoneMessage> histList = new ArrayList<MTTPhoneMessage>();
		// Both addresses are wrapped in angle brackets, and the user's is also prefixed with sip:.
		// With no core, an empty list is returned.
		String selectedUser = "<sip:" + PhonePreferenceManager.getCurrentUserSipUri(context) + ">";
		String sipUri = "<" + uri + ">";
		MTTPhoneCore core = MTTPhoneManager.getLc();
		if (core != null) {
            histList = core.getListMessageOffset(selectedUser, sipUri, max, offset);
        } 
        return histList;
    }
	
	private native long getPeerAddress(long ptr);
	private native String sendMessage(long nativePtr, String message);
}
