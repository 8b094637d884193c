/*
 * Listener with one method that receives a boolean registration flag.
 */
package ru.tellevan.android.mttphone.service;

public interface RegistrationListener {
	void onRegistration(boolean isRegistered);
}
