/*
 * Stands in for the native methods of core.MTTPhoneCallParamsImpl (the native SIP engine's call parameters), over
 * Engine.
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ru.tellevan.android.mttphone.core.MTTPhoneCallParamsImpl", isInAndroidSdk = false)
public class ShadowMTTPhoneCallParamsImpl {

	@Implementation
	protected boolean getVideoEnabled(long ptr) {
		return Engine.get().getVideoEnabled(ptr);
	}

	@Implementation
	protected void setVideoEnabled(long ptr, boolean enable) {
		Engine.get().setVideoEnabled(ptr, enable);
	}

	@Implementation
	protected void setAudioBandwidth(long ptr, int bandwidth) {
		Engine.get().setAudioBandwidth(ptr, bandwidth);
	}
}
