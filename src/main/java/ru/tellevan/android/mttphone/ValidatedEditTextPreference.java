package ru.tellevan.android.mttphone;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

/**
 * An {@link EditTextPreference} descendant with user input validation.
 */
public class ValidatedEditTextPreference extends EditTextPreference {

  /** Regular expression for verification of user input. */
  private static final String FORBIDDEN_CHARS_PATTERN =
      "[^!\"#$%&'()*+,;<=>?@\\[\\]\\^`{|}~\\p{Blank}]+";

  /**
   * Creates new validating preference.
   * @param context a Context to access preferences.
   * @param attrs attributes from the preference XML definition.
   */
  public ValidatedEditTextPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Both constructors install the filter, so either inflation path gets it.
    installFilter();
  }

  /**
   * Creates new validating preference.
   * @param context a Context to access preferences.
   * @param attrs attributes from the preference XML definition.
   * @param defStyle a numeric style code.
   */
  public ValidatedEditTextPreference(Context context,
      AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    installFilter();
  }

  /** Creates and installs new input filter. */
  private void installFilter() {
    // setFilters replaces every filter already on the field.
    getEditText().setFilters(new InputFilter[] {
      new ForbiddenCharFilter(this)
    });
  }

  /** Drops typed characters that FORBIDDEN_CHARS_PATTERN does not allow. */
  private static final class ForbiddenCharFilter implements InputFilter {

    ForbiddenCharFilter(ValidatedEditTextPreference preference) { }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
        Spanned dest, int dstart, int dend) {
      StringBuilder allowed = new StringBuilder();
      for (int i = start; i < end; i++) {
        String c = String.valueOf(source.charAt(i));
        if (c.matches(FORBIDDEN_CHARS_PATTERN)) allowed.append(c);
      }
      // null keeps the input as typed.
      return allowed.length() == end - start ? null : allowed;
    }
  }
}
