/*
 * Wraps registration settings kept by native code, with each public method forwarding to a private
 * native method that takes nativePtr. The first constructor creates a new native config, then
 * applies identity, proxy, an optional route and the register flag in that order. The second
 * constructor only wraps a pointer that already exists. Setters with an int native result throw
 * MTTPhoneCoreException when that result is non-zero.
 */
package ru.tellevan.android.mttphone.core;

/**
 * Registration settings held by native code. Every wrapper of the same nativePtr sees the same
 * settings, so a config can be fetched again and edited in place.
 */
class MTTPhoneProxyConfigImpl implements MTTPhoneProxyConfig {

	protected final long nativePtr;

	protected MTTPhoneProxyConfigImpl(String identity, String proxy, String route, boolean enableRegister) throws MTTPhoneCoreException {
		// The native object has to exist before the setters below run, since each of them passes
		// nativePtr.
		nativePtr = newMTTPhoneProxyConfig();
		setIdentity(identity);
		setProxy(proxy);
		// A null route leaves the native route as it is, while identity and proxy get no null
		// check and throw if native code rejects them.
		if (route != null) {
			setRoute(nativePtr, route);
		}
		enableRegister(enableRegister);
	}

	protected MTTPhoneProxyConfigImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}

	private native long newMTTPhoneProxyConfig();
	private native void setRoute(long ptr, String route);

	public void edit() {
		edit(nativePtr);
	}
	private native void edit(long ptr);

	public void done() {
		done(nativePtr);
	}
	private native void done(long ptr);

	public void setIdentity(String identity) throws MTTPhoneCoreException {
		// Non-zero means the identity is not a SIP address.
		if (setIdentity(nativePtr, identity) != 0) {
			throw new MTTPhoneCoreException("Invalid identity [" + identity + "]");
		}
	}
	private native int setIdentity(long ptr, String identity);

	public String getIdentity() {
		return getIdentity(nativePtr);
	}
	private native String getIdentity(long ptr);

	public void setProxy(String proxyUri) throws MTTPhoneCoreException {
		// As with setIdentity, a non-zero native result means the proxy string was not accepted.
		if (setProxy(nativePtr, proxyUri) != 0) {
			throw new MTTPhoneCoreException("Invalid proxy [" + proxyUri + "]");
		}
	}
	private native int setProxy(long ptr, String proxy);

	public String getDomain() {
		return getDomain(nativePtr);
	}
	private native String getDomain(long ptr);

	public void setExpires(int delay) {
		setExpires(nativePtr, delay);
	}
	private native void setExpires(long ptr, int delay);

	public void enableRegister(boolean value) throws MTTPhoneCoreException {
		enableRegister(nativePtr, value);
	}
	private native void enableRegister(long ptr, boolean value);

	public boolean isRegistered() {
		return isRegistered(nativePtr);
	}
	private native boolean isRegistered(long ptr);
}
