/*
 * Wraps a handle to an address that native code owns: every getter and setter passes nativePtr to
 * a private native method of the same name, so no field value is cached in Java. MTTPhoneCoreImpl
 * and MTTPhoneCallImpl create these objects from handles that native calls return, and
 * MTTPhoneCoreImpl reads nativePtr to hand an address back to native code. The static getUri
 * builds a URI string without any native call.
 */
package ru.tellevan.android.mttphone.core;

import ru.tellevan.android.mttphone.TelephoneNumber;

/**
 * A SIP address held by native code, e.g. "\"Name\" &lt;sip:user@domain&gt;". Every getter reads
 * through nativePtr.
 */
public class MTTPhoneAddressImpl implements MTTPhoneAddress {

	/**
	 * Handle of the native address, fixed for the object's life; MTTPhoneCoreImpl reads it
	 * directly when it starts a call to this address.
	 */
	protected final long nativePtr;

	/**
	 * Adopts a handle that native code already made; nothing is allocated here.
	 */
	protected MTTPhoneAddressImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

	/**
	 * A sip: or tel: URI is returned as is, "user@domain" gets the sip: scheme, and a number
	 * becomes "sip:&lt;number&gt;@defaultDomain" (digits only, without the leading +).
	 */
	public static String getUri(String numberOrUri, String defaultDomain) {
		// This test runs first, so a sip: URI that contains '@' is returned unchanged rather than
		// prefixed a second time by the '@' branch below.
		if (MTTUri.uriIsSip(numberOrUri) || MTTUri.uriIsTelephone(numberOrUri)) {
			return numberOrUri;
		}
		// The index must be above 0, so text that starts with '@' has no user part and falls
		// through to the number branch.
		if (numberOrUri.indexOf('@') > 0) {
			return MTTUri.SIP_URI + numberOrUri;
		}
		return MTTUri.SIP_URI + TelephoneNumber.uniformNoPlus(numberOrUri) + "@" + defaultDomain;
	}

	/**
	 * Delegates to toString, so it gives the full native text rather than the URI-only text of
	 * asStringUriOnly.
	 */
	public String asString() {
		return toString();
	}

	public String asStringUriOnly() {
		return asStringUriOnly(nativePtr);
	}
	private native String asStringUriOnly(long ptr);

	public String getDisplayName() {
		return getDisplayName(nativePtr);
	}
	private native String getDisplayName(long ptr);

	public String getDomain() {
		return getDomain(nativePtr);
	}
	private native String getDomain(long ptr);

	public String getDTMF() {
		return getDTMF(nativePtr);
	}
	private native String getDTMF(long ptr);

	public String getUserName() {
		return getUserName(nativePtr);
	}
	private native String getUserName(long ptr);

	public void setDisplayName(String disname) {
		setDisplayName(nativePtr, disname);
	}
	private native void setDisplayName(long ptr, String disname);

	public void setDomain(String domain) {
		setDomain(nativePtr, domain);
	}
	private native void setDomain(long ptr, String domain);

	public void setDTMF(String dtmf) {
		setDTMF(nativePtr, dtmf);
	}
	private native void setDTMF(long ptr, String dtmf);

	public void setUserName(String username) {
		setUserName(nativePtr, username);
	}
	private native void setUserName(long ptr, String username);

	public void setPort(String text) {
		setPort(nativePtr, text);
	}
	private native void setPort(long ptr, String port);

	public void setPortInt(int port) {
		setPortInt(nativePtr, port);
	}
	private native void setPortInt(long ptr, int port);

	public void clean() {
		clean(nativePtr);
	}
	private native void clean(long ptr);

	/**
	 * Overrides Object.toString with the native text, so concatenating or logging an address shows
	 * its content instead of an object id.
	 */
	public String toString() {
		return toString(nativePtr);
	}
	private native String toString(long ptr);
}
