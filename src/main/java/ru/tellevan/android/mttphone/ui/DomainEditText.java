/*
 * Text field for a domain. It reports an error while the text is under five characters. While the
 * user types, it drops disallowed characters and rejects any insertion that would take the text
 * past thirty characters. Every constructor runs setup to install the check and the filter.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import ru.tellevan.android.mttphone.R;

public class DomainEditText extends EditTextCheckable {

    private String domainLengthError;
    private int MAX_DOMAIN_LENGTH = 30;

    public DomainEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public DomainEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public DomainEditText(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        domainLengthError = context.getString(R.string.domain_error_length);
        setEditTextChecks(new EditTextCheck[]{
                new EditTextCheck() {
                    @Override
                    public String getError(String domain) {
                        // An empty string means valid, so "abcde" passes and "abcd" yields
                        // domainLengthError.
                        return domain.length() >= 5 ? "" : domainLengthError;
                    }
                }
        });
        setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start,
                                               int end, Spanned dest, int dstart, int dend) {
                        // Keeps ASCII letters, digits, brackets, braces, backslash, plus, minus,
                        // parentheses, #, !, . and _, and removes everything else from the
                        // inserted text.
                        String result = source.toString().replaceAll("[^a-zA-Z0-9\\[\\]\\{\\}\\\\+\\-\\\\(\\\\)#!._]", "");
                        // Example: with 28 characters, replacing a 3-character selection by 6
                        // characters gives 28 - 3 + 6 = 31 > 30, so the whole insertion is
                        // refused.
                        if (dest.length() - (dend - dstart) + result.length() > MAX_DOMAIN_LENGTH) {
                            return "";
                        }
                        return result;

                    }
                }
        });
    }
}
