/*
 * Signals configuration errors as a subtype of MTTPhoneException, passing each constructor's
 * arguments unchanged to the matching superclass constructor.
 */
package ru.tellevan.android.mttphone;

public class MTTPhoneConfigException extends MTTPhoneException{

	public MTTPhoneConfigException() {
		super();
	}

	public MTTPhoneConfigException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MTTPhoneConfigException(String detailMessage) {
		super(detailMessage);
	}

	public MTTPhoneConfigException(Throwable throwable) {
		super(throwable);
	}	

}
