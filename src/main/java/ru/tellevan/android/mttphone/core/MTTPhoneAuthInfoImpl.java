/*
 * Wraps credentials held by native code. Unlike the address and call wrappers, the constructor
 * allocates the native object itself instead of adopting a handle. Each getter and setter passes
 * nativePtr to a native method, and the core registers the credentials by reading nativePtr in
 * addAuthInfo.
 */
package ru.tellevan.android.mttphone.core;

/**
 * Credentials held by native code; the core uses them when it registers.
 */
class MTTPhoneAuthInfoImpl implements MTTPhoneAuthInfo {

	protected final long nativePtr;

	/**
	 * The new native handle is kept for the object's life; realm may be null, as the factory
	 * allows.
	 */
	protected MTTPhoneAuthInfoImpl(String username, String password, String realm) {
		nativePtr = newMTTPhoneAuthInfo(username, password, realm);
	}

	private native long newMTTPhoneAuthInfo(String username, String password, String realm);

	public String getUsername() {
		return getUsername(nativePtr);
	}
	private native String getUsername(long ptr);

	public void setUsername(String username) {
		setUsername(nativePtr, username);
	}
	private native void setUsername(long ptr, String username);

	public String getPassword() {
		return getPassword(nativePtr);
	}
	private native String getPassword(long ptr);

	public void setPassword(String password) {
		setPassword(nativePtr, password);
	}
	private native void setPassword(long ptr, String password);

	public String getRealm() {
		return getRealm(nativePtr);
	}
	private native String getRealm(long ptr);

	public void setRealm(String realm) {
		setRealm(nativePtr, realm);
	}
	private native void setRealm(long ptr, String realm);
}
