/*
 * Stands in for the native methods of core.MTTPhoneChatRoomImpl (the native SIP engine's chat rooms), over Engine.
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.tellevan.android.mttphone.core.MTTPhoneChatRoomImpl;

@Implements(value = MTTPhoneChatRoomImpl.class, isInAndroidSdk = false)
public class ShadowMTTPhoneChatRoomImpl {

	@Implementation
	protected long getPeerAddress(long ptr) {
		return Engine.get().getPeerAddress(ptr);
	}

	@Implementation
	protected String sendMessage(long ptr, String message) {
		return Engine.get().sendMessage(ptr, message);
	}
}
