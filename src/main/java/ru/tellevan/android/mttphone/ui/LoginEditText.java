/*
 * A login input that adds one length rule and one input filter on top of EditTextCheckable. All
 * three constructors run the same setup, so the rule and filter apply however the view is created.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import ru.tellevan.android.mttphone.R;

/**
 * EditText with additional strings ( like login length error string )
 */
public class LoginEditText extends EditTextCheckable
{
    /**
     * Maximum total text length the filter allows, in characters.
     */
    private int MAX_PASSWORD_LENGTH = 16;
    private String loginLengthError;
    
    public LoginEditText(Context context)
    {
        super(context);
        setup(context);
    }

    public LoginEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup(context);
    }

    public LoginEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context)
    {
        loginLengthError = context.getString(R.string.login_error_length);
        // Add check rules
        setEditTextChecks(new EditTextCheck[]{
            /* Checks if the length of the login is >= 8 */
            new EditTextCheck()
            {
                @Override
                public String getError(String data)
                {
                    // The empty string means no error; for example 7 characters return the length
                    // error, while 8 or more pass.
                    return data.length() >= 8 ? "" : loginLengthError;
                }
            }
        });
        // Add filter
        setFilters(new InputFilter[]{
            new InputFilter()
            {
                public CharSequence filter(CharSequence source, int start, int end,
                        Spanned dest, int dstart, int dend)
                {
                    // Strips every character except letters, digits and [ ] { } \ + - ( ) # ! . _
                    // from the inserted text.
                    String filterText = source.toString().replaceAll("[^a-zA-Z0-9\\[\\]\\{\\}\\\\+\\-\\\\(\\\\)#!._]", "");
                    // An insertion that would exceed the limit is dropped whole, not truncated.
                    // For example, with 14 characters present, a 3-character paste inserts
                    // nothing.
                    if (dest.length() + filterText.length() > MAX_PASSWORD_LENGTH)
                    {
                        filterText = "";
                    }
                    return filterText;
                }
            }
        });
    }

}
