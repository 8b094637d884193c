package ru.tellevan.android.mttphone;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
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
}
