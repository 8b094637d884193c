/*
 * Checked exception for phone core failures that carries an optional message and cause through the
 * standard Exception constructors.
 */
package ru.tellevan.android.mttphone.core;

public class MTTPhoneCoreException extends Exception {

	public MTTPhoneCoreException() {
		super();
	}
	
	public MTTPhoneCoreException(String detailMessage) {
		super(detailMessage);
	}
	
	public MTTPhoneCoreException(Throwable throwable) {
		super(throwable);
	}
	
	public MTTPhoneCoreException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
