/*
 * Stands in for the native methods of core.MTTPhoneAuthInfoImpl (the native SIP engine's credentials), over Engine.
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ru.tellevan.android.mttphone.core.MTTPhoneAuthInfoImpl", isInAndroidSdk = false)
public class ShadowMTTPhoneAuthInfoImpl {

	@Implementation
	protected long newMTTPhoneAuthInfo(String username, String password, String realm) {
		return Engine.get().newAuthInfo(username, password, realm);
	}

	@Implementation
	protected String getUsername(long ptr) {
		return Engine.get().getAuthUsername(ptr);
	}

	@Implementation
	protected void setUsername(long ptr, String value) {
		Engine.get().setAuthUsername(ptr, value);
	}

	@Implementation
	protected String getPassword(long ptr) {
		return Engine.get().getAuthPassword(ptr);
	}

	@Implementation
	protected void setPassword(long ptr, String value) {
		Engine.get().setAuthPassword(ptr, value);
	}

	@Implementation
	protected String getRealm(long ptr) {
		return Engine.get().getAuthRealm(ptr);
	}

	@Implementation
	protected void setRealm(long ptr, String value) {
		Engine.get().setAuthRealm(ptr, value);
	}
}
