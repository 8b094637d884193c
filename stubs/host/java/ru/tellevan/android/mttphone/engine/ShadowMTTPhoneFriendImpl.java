/*
 * Stands in for the native methods of core.MTTPhoneFriendImpl (the native SIP engine's friends), over Engine.
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.tellevan.android.mttphone.core.MTTPhoneFriendImpl;

@Implements(value = MTTPhoneFriendImpl.class, isInAndroidSdk = false)
public class ShadowMTTPhoneFriendImpl {

	@Implementation
	protected long newMTTPhoneFriend(String uri) {
		return Engine.get().newFriend(uri);
	}

	@Implementation
	protected void delete(long ptr) {
		Engine.get().deleteFriend(ptr);
	}

	@Implementation
	protected void setAddress(long ptr, long addressPtr) {
		Engine.get().setFriendAddress(ptr, addressPtr);
	}

	@Implementation
	protected long getAddress(long ptr) {
		return Engine.get().getFriendAddress(ptr);
	}

	@Implementation
	protected void setIncSubscribePolicy(long ptr, int policy) {
		Engine.get().setIncSubscribePolicy(ptr, policy);
	}

	@Implementation
	protected int getIncSubscribePolicy(long ptr) {
		return Engine.get().getIncSubscribePolicy(ptr);
	}

	@Implementation
	protected void enableSubscribes(long ptr, boolean enable) {
		Engine.get().enableSubscribes(ptr, enable);
	}

	@Implementation
	protected boolean isSubscribesEnabled(long ptr) {
		return Engine.get().isSubscribesEnabled(ptr);
	}

	@Implementation
	protected int getStatus(long ptr) {
		return Engine.get().getFriendStatus(ptr);
	}

	@Implementation
	protected void edit(long ptr) {
		Engine.get().editFriend(ptr);
	}

	@Implementation
	protected void done(long ptr) {
		Engine.get().doneFriend(ptr);
	}

	@Implementation
	protected int getId(long ptr) {
		return Engine.get().getFriendId(ptr);
	}
}
