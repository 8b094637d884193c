/*
 * Stands in for the native methods of core.MTTPhoneCallLogImpl (the native SIP engine's call logs), over Engine.
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.tellevan.android.mttphone.core.MTTPhoneCallLogImpl;

@Implements(value = MTTPhoneCallLogImpl.class, isInAndroidSdk = false)
public class ShadowMTTPhoneCallLogImpl {

	@Implementation
	protected long getFrom(long ptr) {
		return Engine.get().getLogFrom(ptr);
	}

	@Implementation
	protected long getTo(long ptr) {
		return Engine.get().getLogTo(ptr);
	}

	@Implementation
	protected boolean isIncoming(long ptr) {
		return Engine.get().isLogIncoming(ptr);
	}

	@Implementation
	protected int getStatus(long ptr) {
		return Engine.get().getLogStatus(ptr);
	}

	@Implementation
	protected long getStartDate(long ptr) {
		return Engine.get().getLogStartDate(ptr);
	}

	@Implementation
	protected String getDtmf(long ptr) {
		return Engine.get().getLogDtmf(ptr);
	}

	@Implementation
	protected int getId(long ptr) {
		return Engine.get().getLogId(ptr);
	}

	@Implementation
	protected int getDuration(long ptr) {
		return Engine.get().getLogDuration(ptr);
	}
}
