/*
 * Stands in for the native methods of core.MTTPhoneAddressImpl (the native SIP engine's addresses), over Engine.
 */
package ru.tellevan.android.mttphone.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.tellevan.android.mttphone.core.MTTPhoneAddressImpl;

@Implements(value = MTTPhoneAddressImpl.class, isInAndroidSdk = false)
public class ShadowMTTPhoneAddressImpl {

	@Implementation
	protected String asStringUriOnly(long ptr) {
		return Engine.get().addressUriOnly(ptr);
	}

	@Implementation
	protected String getDisplayName(long ptr) {
		return Engine.get().getDisplayName(ptr);
	}

	@Implementation
	protected String getDomain(long ptr) {
		return Engine.get().getAddressDomain(ptr);
	}

	@Implementation
	protected String getDTMF(long ptr) {
		return Engine.get().getDtmf(ptr);
	}

	@Implementation
	protected String getUserName(long ptr) {
		return Engine.get().getUserName(ptr);
	}

	@Implementation
	protected void setDisplayName(long ptr, String value) {
		Engine.get().setDisplayName(ptr, value);
	}

	@Implementation
	protected void setDomain(long ptr, String value) {
		Engine.get().setAddressDomain(ptr, value);
	}

	@Implementation
	protected void setDTMF(long ptr, String value) {
		Engine.get().setDtmf(ptr, value);
	}

	@Implementation
	protected void setUserName(long ptr, String value) {
		Engine.get().setUserName(ptr, value);
	}

	/** A port that is not a number leaves the address without a port. */
	@Implementation
	protected void setPort(long ptr, String port) {
		int value = 0;
		try {
			value = Integer.parseInt(port.trim());
		} catch (RuntimeException e) {
			value = 0;
		}
		Engine.get().setPort(ptr, value);
	}

	@Implementation
	protected void setPortInt(long ptr, int port) {
		Engine.get().setPort(ptr, port);
	}

	@Implementation
	protected void clean(long ptr) {
		Engine.get().clean(ptr);
	}

	@Implementation
	protected String toString(long ptr) {
		return Engine.get().addressToString(ptr);
	}
}
