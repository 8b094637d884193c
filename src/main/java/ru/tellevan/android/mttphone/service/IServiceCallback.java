/*
 * Events MTTPhoneService sends to the UI side: registration, connectivity and global state, call
 * state, status text, incoming text, call errors, audio route and presence. CallbackManager
 * implements it to relay each event to every registered callback.
 */
package ru.tellevan.android.mttphone.service;

import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;

public interface IServiceCallback {
    void changeRegistrationState(boolean isReg);
    
    /**
     * type is a NetworkManager TYPE_* code.
     */
    void onConnectionTypeReceived(int type);
	
	void onGlobalStateChanged(MTTPhoneCore.GlobalState state);

    void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state, String message);
	
	void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message);

	void onDisplayStatus(String message);

	void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom cr, MTTPhoneAddress from, String message);

	void onWrongDestinationAddress();

	void onCannotGetCallParameters();

	void onAlreadyInCall();
	
	void onAudioStateChanged(AudioState state);
	
	void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend lf);
}
