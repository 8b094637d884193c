/*
 * Stands in for the native methods of core.MTTPhoneProxyConfigImpl (the native SIP engine's registration settings),
 * over Engine.
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ru.tellevan.android.mttphone.core.MTTPhoneProxyConfigImpl", isInAndroidSdk = false)
public class ShadowMTTPhoneProxyConfigImpl {

	@Implementation
	protected long newMTTPhoneProxyConfig() {
		return Engine.get().newProxyConfig();
	}

	@Implementation
	protected void setRoute(long ptr, String route) {
		Engine.get().setRoute(ptr, route);
	}

	@Implementation
	protected void edit(long ptr) {
		Engine.get().editProxyConfig(ptr);
	}

	@Implementation
	protected void done(long ptr) {
		Engine.get().doneProxyConfig(ptr);
	}

	@Implementation
	protected int setIdentity(long ptr, String identity) {
		return Engine.get().setIdentity(ptr, identity);
	}

	@Implementation
	protected String getIdentity(long ptr) {
		return Engine.get().getIdentity(ptr);
	}

	@Implementation
	protected int setProxy(long ptr, String proxy) {
		return Engine.get().setProxy(ptr, proxy);
	}

	@Implementation
	protected String getDomain(long ptr) {
		return Engine.get().getDomain(ptr);
	}

	@Implementation
	protected void setExpires(long ptr, int delay) {
		Engine.get().setExpires(ptr, delay);
	}

	@Implementation
	protected void enableRegister(long ptr, boolean value) {
		Engine.get().enableRegister(ptr, value);
	}

	@Implementation
	protected boolean isRegistered(long ptr) {
		return Engine.get().isRegistered(ptr);
	}
}
