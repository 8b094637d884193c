package ru.tellevan.android.mttphone.core;

/**
 * Represents authentication information for a SIP REGISTER operation.
 * 
 */
public interface MTTPhoneAuthInfo {
	/**
	 * @return Get the username.
	 */
	String getUsername();

	/**
	 * @param username Set the username.
	 */
	void setUsername(String username);

	/**
	 * @return Get the password.
	 */
	String getPassword();

	/**
	 * @param password Set the password.
	 */
	void setPassword(String password);

	/**
	 * @return Get the realm of the credentials for which this MTTPhoneAuthInfo can be used.
	 */
	public String getRealm();

	/**
	 * @param realm Set the realm.
	 */
	public void setRealm(String realm);

}
