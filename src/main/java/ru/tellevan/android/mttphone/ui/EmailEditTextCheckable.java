/*
 * Text field for an email address. Its single check needs non-empty text with exactly one '@' and
 * at least one '.'. Its filter strips disallowed characters while typing. Every constructor runs
 * setup to install both.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import ru.tellevan.android.mttphone.R;

public class EmailEditTextCheckable extends EditTextCheckable {

    private String emailError;

    public EmailEditTextCheckable(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public EmailEditTextCheckable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public EmailEditTextCheckable(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        emailError = context
                .getString(R.string.registration_error_wrong_email);
        setEditTextChecks(new EditTextCheck[] { new EditTextCheck() {
            @Override
            public String getError(String email) {
                boolean valid = true;
                if (email == null || !(email.length() > 0))
                    valid = false;
                else {
                    if (email.replaceAll("[^@]", "").length() != 1)
                        valid = false;
                    else if (!(email.replaceAll("[^.]", "").length() > 0))
                        valid = false;
                }
                return valid ? "" : emailError;
            }
        } });
        setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                // Keeps ASCII letters, digits, @, brackets, braces, backslash, plus, minus,
                // parentheses, . and _. No length limit is applied here.
                String res = source
                        .toString()
                        .replaceAll(
                                "[^a-zA-Z0-9@\\[\\]\\{\\}\\\\+\\-\\\\(\\\\)._]",
                                "");

                return res;
            }
        } });
    }
}
