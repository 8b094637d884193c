/*
 * A phone field with one check: the trimmed text, normalized by TelephoneNumber.uniform, must be
 * at least 6 characters long, or the registration phone error is returned.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;

import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.TelephoneNumber;

public class PhoneEditTextCheckable extends EditTextCheckable
{

    String phoneError;
    /**
     * Compared against the normalized length minus one.
     */
    private final static int MINIMUM_PHONE_NUMBERS = 5;

    public PhoneEditTextCheckable(Context context)
    {
        super(context);
        setup(context);

    }

    public PhoneEditTextCheckable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup(context);
    }

    public PhoneEditTextCheckable(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context)
    {
        phoneError = context.getString(R.string.registration_error_wrong_phone);

        setEditTextChecks(new EditTextCheck[] { new EditTextCheck() {

            @Override
            public String getError(String email)
            {
                String phoneNumbers = TelephoneNumber.uniform(email.trim());
                // length - 1 >= 5 means the normalized string needs 6 or more characters: a
                // 6-character result passes and a 5-character one fails.
                Boolean phoneLengthOk = (phoneNumbers.length() - 1 >= MINIMUM_PHONE_NUMBERS);
                return phoneLengthOk ? "" : phoneError;
            }
        } });
    }
}
