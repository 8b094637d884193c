package ru.tellevan.android.mttphone.sync;

/**
 * Constants for contact SyncAdapter
 */
public class Constants {
	/**
	 * Account type string.
	 */
	public static final String ACCOUNT_TYPE = "ru.tellevan.android.mttphone";
	/**
	 * Authtoken type string.
	 */
	public static final String AUTHTOKEN_TYPE = "ru.tellevan.android.mttphone";
}
