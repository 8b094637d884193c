/*
 * A country-code field with one check: the trimmed text must contain "+" and be at least 2
 * characters long, otherwise the country-code error is returned. setCodeView stores another
 * EditText.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import ru.tellevan.android.mttphone.R;

public class PhoneEditTextCheckableWithCode extends EditTextCheckable
{

    String phoneError;
    private final static int MINIMUM_PHONE_CODE = 2;
    EditText codeView = null;

    public PhoneEditTextCheckableWithCode(Context context)
    {
        super(context);
        setup(context);

    }

    public PhoneEditTextCheckableWithCode(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup(context);
    }

    public PhoneEditTextCheckableWithCode(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup(context);
    }
    
    public void setCodeView(EditText code)
    {
        codeView = code;
    }

    private void setup(Context context)
    {
        phoneError = context.getString(R.string.registration_error_wrong_country_code);

        setEditTextChecks(new EditTextCheck[] { new EditTextCheck() {

            @Override
            public String getError(String code)
            {
                String codeNumber = code.trim();
                // The "+" may be anywhere in the text. For example, "+7" passes, "+" alone fails
                // on length, and "44" fails for lacking the plus.
                if ( !codeNumber.contains("+"))
                {
                    return phoneError;
                }
                else
                {
                    // The length count includes the "+", so "+" plus one digit is enough.
                    Boolean phoneLengthOk = (codeNumber.length() >= MINIMUM_PHONE_CODE );
                    return phoneLengthOk ? "" : phoneError;
                }

            }
        } });
    }
}
