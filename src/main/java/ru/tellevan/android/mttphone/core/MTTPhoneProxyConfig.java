package ru.tellevan.android.mttphone.core;

/**
 * Registration settings of one account. Changes made between edit() and done() are applied at
 * done(), which (re)registers or unregisters.
 */
public interface MTTPhoneProxyConfig {

	void edit();

	void done();

	/**
	 * @param identity "sip:user@domain", optionally with a display name.
	 */
	void setIdentity(String identity) throws MTTPhoneCoreException;

	/**
	 * @return "sip:user@domain".
	 */
	String getIdentity();

	/**
	 * @param proxyUri "sip:host[:port]", optionally with ";transport=tcp|tls".
	 */
	void setProxy(String proxyUri) throws MTTPhoneCoreException;

	String getDomain();

	/**
	 * @param delay seconds; 0 unregisters at done().
	 */
	void setExpires(int delay);

	void enableRegister(boolean value) throws MTTPhoneCoreException;

	boolean isRegistered();
}
