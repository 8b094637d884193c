/*
 * Text field for an account login. It reports an error while the text is under eight characters.
 * While the user types, it removes disallowed characters and rejects any insertion that would take
 * the text past sixteen characters. Every constructor runs setup, which installs one check, read
 * by EditTextCheckable when focus leaves, and one input filter.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import ru.tellevan.android.mttphone.R;

public class AccountEditText extends EditTextCheckable {

    private String loginLengthError;
    private int MAX_PASSWORD_LENGTH = 16;
    
    public AccountEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }
    
    public AccountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }
    
    public AccountEditText(Context context) {
        super(context);
        setup(context);
    }
    
    private void setup(Context context) {
        loginLengthError = context.getString(R.string.login_error_length);
        setEditTextChecks(new EditTextCheck[] {
            new EditTextCheck() {
                @Override
                public String getError(String login) {
                    // An empty string means no error, so exactly 8 characters passes and 7
                    // produces loginLengthError.
                    return login.length() >= 8 ? "" : loginLengthError;
                }
            }
        });
        setFilters(new InputFilter[] {
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start,
                        int end, Spanned dest, int dstart, int dend) {
                    // Removes every inserted character other than word characters and the listed
                    // brackets, braces, backslash, plus, minus, parentheses, #, !, . and _.
                    String result = source.toString().replaceAll("[^\\w\\[\\]\\{\\}\\\\+\\-\\\\(\\\\)#!._]", "");
                    // Works out the length after the edit: the current text, minus the replaced
                    // selection, plus the cleaned insertion. For example, 15 characters plus 2
                    // inserted gives 17 > 16, so the whole insertion is dropped rather than cut
                    // short.
                    if (dest.length() - (dend - dstart) + result.length() > MAX_PASSWORD_LENGTH) {
                        return "";
                    }
                    return result;

                }
            }
        });
    }
}
