package ru.tellevan.android.mttphone;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/** A simple settings entry with seekbar-based value selection. */
public final class SeekbarPreference extends DialogPreference
    implements SeekBar.OnSeekBarChangeListener {

  /** Custom attribute namespace. */
  private static final String MTT_NAMESPACE = "http://android.tellevan.ru";

  /** Android namespace. */
  private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

  /** A text constant for reading default attribute value. */
  private static final String ATTR_DEFAULT_VALUE = "defaultValue";

  /** A text constant for reading minimal value attribute. */
  private static final String ATTR_MIN_VALUE = "minValue";

  /** A text constant for reading maximal value attribute. */
  private static final String ATTR_MAX_VALUE = "maxValue";

  /** A text constant for reading units attribute. */
  private static final String ATTR_UNITS = "units";

  /** A default value of numeric parameter. */
  private static final int DEFAULT_VALUE = 20;

  /** A default minimal value of numeric parameter. */
  private static final int DEFAULT_MIN_VALUE = 0;

  /** A default maximal value of numeric parameter. */
  private static final int DEFAULT_MAX_VALUE = 100;

  /** A minimal numeric value allowed by this controller. */
  private final int minValue;

  /** A maximal numeric value allowed by this controller. */
  private final int maxValue;

  /** A default value of numeric parameter controlled by this widget. */
  private final int defaultValue;

  /** A visual seek bar used for value change. */
  private SeekBar seekBar;

  /** A numeric value of the numeric parameter. */
  private int currentValue;

  /** Numeric parameter physical units. */
  private String units;

  /** A textual value representation. */
  private TextView valueView;

  /** Reads XML widget description. */
  public SeekbarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Range bounds come from the custom namespace, while the default value comes from the Android
    // namespace.
    minValue = attrs.getAttributeIntValue(
        MTT_NAMESPACE, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
    maxValue = attrs.getAttributeIntValue(
        MTT_NAMESPACE, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
    defaultValue = attrs.getAttributeIntValue(
        ANDROID_NAMESPACE, ATTR_DEFAULT_VALUE, DEFAULT_VALUE);
    // Null when the attribute is absent.
    units = attrs.getAttributeValue(MTT_NAMESPACE, ATTR_UNITS);
  }

  /**
   * Returns summary text.
   * @return current value formatted in summary message.
   */
  @Override
  public final CharSequence getSummary() {
    // The summary text is used as a format pattern for one integer, so "%d sec" with 20 shows "20
    // sec".
    return String.format(super.getSummary().toString(), getPersistedInt(defaultValue));
  }

  /** Creates visual widget controlling the numeric parameter. */
  @Override
  protected final View onCreateDialogView() {
    // Reads current values or uses defaults if settings are empty.
    currentValue = getPersistedInt(defaultValue);
    // Assembles visual widget from XML elements.
    LayoutInflater inflater = (LayoutInflater)
        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View dialogLayout = inflater.inflate(R.layout.seek_bar, null);
    TextView minView = (TextView) dialogLayout.findViewById(R.id.min_value);
    minView.setText(Integer.toString(minValue) + ' ' + units);
    TextView maxView = (TextView) dialogLayout.findViewById(R.id.max_value);
    maxView.setText(Integer.toString(maxValue) + ' ' + units);
    seekBar = (SeekBar) dialogLayout.findViewById(R.id.seek_bar);
    // The bar runs from 0 to the width of the range: min 5 and max 30 give 0 to 25.
    seekBar.setMax(maxValue - minValue);
    // Offset by the minimum: value 12 with min 5 gives progress 7.
    seekBar.setProgress(currentValue - minValue);
    seekBar.setOnSeekBarChangeListener(this);
    // Adds value display.
    valueView = (TextView) dialogLayout.findViewById(R.id.selected_value);
    valueView.setText(Integer.toString(currentValue) + ' ' + units);
    return dialogLayout;
  }

  /** Persists user choice of a new value. */
  @Override
  protected final void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      // Only OK persists; cancelling leaves the stored value, and the next dialog rereads it.
      if (shouldPersist()) persistInt(currentValue);
      // Lets listeners refresh the summary with the new value.
      notifyChanged();
    }
  }

  /**
   * Updates parameter value on user request.
   *
   * @param seekBar an UI element of the change request.
   * @param progress a number between 0 and maximal value.
   */
  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    // Reverses the offset: progress 7 with min 5 gives 12.
    currentValue = minValue + progress;
    valueView.setText(Integer.toString(currentValue) + ' ' + units);
  }

  /**
   * This method solely for interface compliance.
   * @param seekBar an affected UI element.
   */
  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) { }

  /* This method solely for interface compliance.
   * @param seekBar an affected UI element. */
  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) { }
}
