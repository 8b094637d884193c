/*
 * Stands in for the native methods of core.PayloadTypeImpl (the native SIP engine's payload types), over Engine.
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ru.tellevan.android.mttphone.core.PayloadTypeImpl", isInAndroidSdk = false)
public class ShadowPayloadTypeImpl {

	@Implementation
	protected int getRate(long ptr) {
		return Engine.get().getRate(ptr);
	}

	@Implementation
	protected String getMime(long ptr) {
		return Engine.get().getMime(ptr);
	}

	@Implementation
	protected String toString(long ptr) {
		return Engine.get().payloadToString(ptr);
	}
}
