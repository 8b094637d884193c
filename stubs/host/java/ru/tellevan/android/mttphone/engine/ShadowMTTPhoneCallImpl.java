/*
 * Stands in for the native methods of core.MTTPhoneCallImpl (the native SIP engine's calls), over Engine.
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ru.tellevan.android.mttphone.core.MTTPhoneCallImpl", isInAndroidSdk = false)
public class ShadowMTTPhoneCallImpl {

	@Implementation
	protected long getRemoteAddress(long ptr) {
		return Engine.get().getRemoteAddress(ptr);
	}

	@Implementation
	protected boolean isIncoming(long ptr) {
		return Engine.get().isIncomingCall(ptr);
	}

	@Implementation
	protected int getDuration(long ptr) {
		return Engine.get().getCallDuration(ptr);
	}

	@Implementation
	protected String[] getStreamDescription(long ptr) {
		return Engine.get().getStreamDescription(ptr);
	}

	@Implementation
	protected void setRecordStatus(long ptr, boolean record) {
		Engine.get().setRecordStatus(ptr, record);
	}
}
