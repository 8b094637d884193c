/*
 * A confirmation field whose one check passes only when the checked text equals, exactly, the
 * current text of another EditText. It uses the same allowed characters as PasswordEditText.
 * setPasswordText must be called before the check runs, because the check reads that field
 * directly.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import ru.tellevan.android.mttphone.R;

/**
 * EditTextCheckable derivative that compares its value with value of another EditText
 * 
 */
public class PasswordRepeatedEditTextCheckable extends EditTextCheckable {

	private String passwordRepeatedError;
	private int MAX_PASSWORD_LENGTH = 16;
	private EditText passwordText;

	public PasswordRepeatedEditTextCheckable(Context context) {
		super(context);
		setup(context);

	}

	public PasswordRepeatedEditTextCheckable(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public PasswordRepeatedEditTextCheckable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	/**
	 * Set up filters and checks registered in validation engine 
	 * 
	 * @param context
	 */
	private void setup(Context context) {
		passwordRepeatedError = context.getString(R.string.registration_error_wrong_passwords);

		setEditTextChecks(new EditTextCheck[] { new EditTextCheck() {

			@Override
			public String getError(String passwordOriginal) {
				// Reads the other field at check time, so later edits there are taken into
				// account.
				String passwordCopy = passwordText.getText().toString();
				return passwordCopy.equals(passwordOriginal) ? "" : passwordRepeatedError;
			}
		} });

		setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// This filter only refuses input once the existing text is already longer than 16.
				// It does not count the incoming text or the replaced range, so 16 characters plus
				// a 5-character paste gives 21.
				String str = dest.length() > MAX_PASSWORD_LENGTH ? "" : source.toString().replaceAll(
						"[^a-zA-Z0-9\\[\\]\\{\\}\\\\+\\-\\\\(\\\\)#!._]", "");
				return str;
			}
		} });

	}

	/**
	 * Assign the other EditText this one should be compared to
	 * 
	 * @param passwordText
	 */
	public void setPasswordText(EditText passwordText) {
		// The other field is stored only as a reference, and nothing here watches it for changes.
		this.passwordText = passwordText;

	}
}
