package ru.tellevan.android.mttphone.core;

/**
 * Address properties.
 *
 */
public interface MTTPhoneAddress {
	/**
	 * Returns the URI as a string.
	 * @return the URI as a string
	 */
	String asString();
	/**
	 * Returns the URI as a string, without parameters.
	 * @return the URI as a string, without parameters
	 */
	String asStringUriOnly();
	/**
	 * Getters and setters for the address parts. asString and toString give whole-address forms.
	 */
	String getDisplayName();
	String getDomain();
	String getDTMF();
	String getUserName();
	void setDisplayName(String disname);
	void setDomain(String domain);
	void setDTMF(String dtmf);
	void setUserName(String username);
	/**
	 * The port can be set from text or from an int.
	 */
	void setPort(String text);
	void setPortInt(int port);
	void clean();
	/**
	 * Creates a string representation of the address.
	 * @return a string representation of the address
	 */
	String toString();
}
