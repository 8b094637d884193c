/*
 * Either of two strings in which the A side is the registered phone number and the B side is an
 * error message; its four methods just rename isA, isB, getA and getB.
 */
package ru.tellevan.android.mttphone.json.registration;

import ru.tellevan.android.mttphone.Either;

public class RegistrationResponse extends Either<String, String> {

	public RegistrationResponse(String number, String error) {
		super(number, error);
	}
	
	public boolean isError() {
		return isB();
	}
	
	public boolean isNumber() {
		return isA();
	}
	
	public String getError() {
		return getB();
	}
	
	public String getNumber() {
		return getA();
	}
}
