/*
 * Checked exception for the phone package; every constructor hands its message and cause straight
 * to Exception.
 */
package ru.tellevan.android.mttphone;

public class MTTPhoneException extends Exception {

	public MTTPhoneException() {
		super();
	}

	public MTTPhoneException(String detailMessage) {
		super(detailMessage);
	}

	public MTTPhoneException(Throwable throwable) {
		super(throwable);
	}

	public MTTPhoneException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
