/*
 * Receives combined check errors when an EditTextCheckable loses focus.
 */
package ru.tellevan.android.mttphone.ui;

public interface EditTextCheckErrorListener {
	
	public void onEditTextCheckError(String error);
	
}
