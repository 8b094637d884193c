/*
 * A password field that registers two checks and an input filter. Each check returns "" when the
 * text passes, or a message from resources.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import ru.tellevan.android.mttphone.R;

public class PasswordEditText extends EditTextCheckable {

	private String passwordNoNumbersOrLettersError, passwordLengthError;

	/**
	 * Enforced only by the input filter below.
	 */
	private int MAX_PASSWORD_LENGTH = 16;

	public PasswordEditText(Context context) {
		super(context);
		setup(context);

	}

	public PasswordEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public PasswordEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	private void setup(Context context) {
		passwordLengthError = context.getString(R.string.password_error_length);
		passwordNoNumbersOrLettersError = context.getString(R.string.password_error_letter_or_number);

		setEditTextChecks(new EditTextCheck[] { new EditTextCheck() {

			@Override
			public String getError(String text) {
				// At least 8 characters.
				Boolean minimumLengthOk = (text.length() >= 8);
				return minimumLengthOk ? "" : passwordLengthError;
			}
		}, new EditTextCheck() {

			@Override
			public String getError(String text) {
				String result;
				// Needs at least one digit and at least one ASCII letter, and both failures give
				// the same message. For example, "abcdefgh" fails the digit test and "12345678"
				// fails the letter test.
				Boolean hasNumbers = text.matches(".*\\d.*");
				result = hasNumbers ? "" : passwordNoNumbersOrLettersError; 
				if (result.equals("")){
				Boolean hasLetters = text.matches(".*[a-zA-Z].*");
				result = hasLetters ? "" : passwordNoNumbersOrLettersError;
				}
				return result;
			}
		} });

		setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Characters outside the allowed set are dropped. If the rest would take the text
				// past 16, the whole insertion is rejected rather than cut. A range being replaced
				// does not count.
				String str = source.toString().replaceAll("[^a-zA-Z0-9\\[\\]\\{\\}\\\\+\\-\\\\(\\\\)#!._]", "");
				// The kept set is ASCII letters, digits, [ ] { } \ + - ( ) # ! . and _. For
				// example, with 14 characters and 3 pasted, 14 + 3 = 17 > 16, so nothing is
				// inserted.
				if (dest.length() - (dend - dstart) + str.length() > MAX_PASSWORD_LENGTH)
					str = "";
				return str;
			}
		} });

	}
}
