/*
 * Phone-number entry field that keeps its text formatted and fits the font to the available width.
 * Each text change runs the beautifier, alerts the telephone listener, refits the font, shows the
 * cursor and reports the new text to the address listener. The view's own selection events are
 * passed on to the beautifier. onMeasure records the width from which refitText works out the
 * usable space and the upper font size. The number, a picture URI and a displayed name are exposed
 * through getTo/setTo and the name accessors of MTTPhoneManager.AddressType.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.NDAddressChangedListener;
import ru.tellevan.android.mttphone.SelectionChangedEvent;
import ru.tellevan.android.mttphone.SelectionChangedListener;
import ru.tellevan.android.mttphone.TelephoneChangedEvent;
import ru.tellevan.android.mttphone.TelephoneChangedListener;
import ru.tellevan.android.mttphone.TelephoneNumberBeautifier;

public class AddressText extends EditText implements MTTPhoneManager.AddressType {

    private Uri pictureUri;
    private String displayedName;
    private final boolean oldAndroid;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // API levels below 11 count as old. On those levels the field gets TYPE_NULL input and
        // clicks skip hiding the soft keyboard.
        oldAndroid = Build.VERSION.SDK_INT < 11;
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!oldAndroid) {
                    InputMethodManager imm = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }

                /*
                 * Если курсор не виден, то показываем не редактируемый курсор
                 */
                if (!isMyCursorVisible()) {
                    setCursorVisibility(true);
                }
            }
        });
        // Keeps the beautifier's selection in step with the cursor by listening to this view's own
        // selection events.
        setOnSelectionChangedListener(new SelectionChangedListener() {

            @Override
            public void alert(SelectionChangedEvent e) {
                onSelection();
            }
        });

        setInputType(oldAndroid ? InputType.TYPE_NULL : InputType.TYPE_CLASS_PHONE);

        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs first, so every following step works on whatever text the beautifier
                // leaves.
                onBeautify();
                if (telephoneChangedListener != null) {
                    telephoneChangedListener.alert(new TelephoneChangedEvent(AddressText.this));
                }
                refitText();

                /*
                 * Если курсор не виден, то показываем его
                 */
                if (!isMyCursorVisible()) {
                    setCursorVisibility(true);
                }
                if (addressChangedListener != null) {
                    addressChangedListener.onAddressChanged(s.toString());
                }
            }
        });

        // Zero means the view has not been measured yet; refitText only recalculates until
        // onMeasure supplies a width.
        availableWidth = 0;
    }

    @Override
    public String getTo() {
        return getText().toString();
    }

    @Override
    public void setTo(String numbB) {
        setText(numbB);
        // Puts the cursor after the last character of the new number; displayedName is left
        // unchanged.
        setSelection(getText().length());
    }

    public void setPictureUri(Uri uri) {
        pictureUri = uri;
    }

    public Uri getPictureUri() {
        return pictureUri;
    }


    private void onSelection() {
        beautifier.updateSelection(getSelectionStart(), getSelectionEnd());
    }

    private void onBeautify() {
        beautifier.beautiyAndUpdateSelection(this);
    }

    public void setOnAddressChangedListener(NDAddressChangedListener listener) {
        addressChangedListener = listener;
    }

    /*
     * Видимость мигающего курсора
     */

    public void setCursorVisibility(boolean visible) {
        // The field tracks the last requested state. It starts false, so the first click or text
        // change turns the cursor on.
        cursorVisible = visible;
        setCursorVisible(cursorVisible);
    }

    public boolean isMyCursorVisible() {
        return cursorVisible;
    }

    private NDAddressChangedListener addressChangedListener;
    private Context mContext;
    private int availableWidth;
    private int lastMeasuredWidth;
    private float maximumTextSize;
    private TelephoneNumberBeautifier beautifier = new TelephoneNumberBeautifier();
    private boolean cursorVisible;
    private final int MINIMUM_TEXT_LENGTH_FOR_RESIZE = 6;
    private final int MAXIMUM_TEXT_LENGTH = 24;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the width from the spec for calculateAvailableWidthAndMaximumTextSize;
        // super.onMeasure still does the normal measuring afterwards.
        lastMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(lastMeasuredWidth, heightSize);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Recomputed on every measure, so a width change updates the space refitText fits text
        // into.
        calculateAvailableWidthAndMaximumTextSize();

        /*
         * Если вдруг потеряли размер то вствим его
         */
        refitText();
    }

    private void calculateAvailableWidthAndMaximumTextSize() {
        // Leaves ten percent of the width as margin and then removes the padding. For example,
        // width 400 with 10 px padding on each side gives 360 - 20 = 340.
        availableWidth = (int) ((float) (lastMeasuredWidth) * 0.9f) - getPaddingLeft() - getPaddingRight();
        // Captured once, on the first call, from the paint's current size. It becomes the ceiling
        // refitText never exceeds and the size it restores.
        if (maximumTextSize == 0.0f) {
            maximumTextSize = getPaint().getTextSize();
        }
    }

    /**
     * Подгоняет размер шрифта под доступную ширину.
     */
    public void refitText() {
        // Before onMeasure, availableWidth is not positive, so this branch only captures
        // maximumTextSize.
        if (availableWidth > 0) {
            String content = getText().toString();
            int textLength = content.length();
            // Only lengths 7 to 24 are fitted. A 10-digit number is resized, while a 5-digit or
            // 30-character text is set back to maximumTextSize.
            if (textLength <= MAXIMUM_TEXT_LENGTH && textLength > MINIMUM_TEXT_LENGTH_FOR_RESIZE) {
                float resizeTextSize = 0.0f;
                resizeTextSize = refitTextSize(getPaint(), content, availableWidth);

                // A fitted size above maximumTextSize is ignored, so short numbers never grow past
                // the starting font.
                if (maximumTextSize >= resizeTextSize) {
                    this.getPaint().setTextSize(resizeTextSize);
                }
            } else {
                if (this.getPaint().getTextSize() != maximumTextSize) {
                    this.getPaint().setTextSize(maximumTextSize);
                }
            }
        } else {
            calculateAvailableWidthAndMaximumTextSize();
        }
    }

    /**
     * Steps the size by 0.5 on a paint copy until the text width crosses the available width. It
     * grows when the text already fits and shrinks when it does not.
     */
    private static float refitTextSize(final Paint textPaint, final String resizeText, final int availableTextWidth) {

        // Trying sizes on a copy leaves the view's own paint untouched.
        Paint paintForMeasurement = new Paint(textPaint);

        float actualWidth = getTextWidth(paintForMeasurement, resizeText);
        float textSize = paintForMeasurement.getTextSize();
        float step = 0.5f;

        if (availableTextWidth >= actualWidth) {
            // Example: size 20 fits and 21.5 is the first size too wide. Before each step the loop
            // records 20, then 20.5, then 21, so it returns 21.
            while (availableTextWidth >= actualWidth) {
                textSize = paintForMeasurement.getTextSize();
                paintForMeasurement.setTextSize(textSize + step);
                actualWidth = getTextWidth(paintForMeasurement, resizeText);
            }
        } else {
            while (availableTextWidth < actualWidth) {
                textSize = paintForMeasurement.getTextSize();
                paintForMeasurement.setTextSize(textSize - step);
                actualWidth = getTextWidth(paintForMeasurement, resizeText);
            }
        }

        // Each branch returns the size recorded just before its final 0.5 step.
        return textSize;
    }

    private static float getTextWidth(final Paint paint, final String text) {
        return paint.measureText(text);
    }

    /*
     * Change selection listener
     *
     */
    private SelectionChangedListener selectionChangedListener;

    /**
     * Replaces the listener installed in the constructor; after that, selection changes no longer
     * reach the beautifier.
     */
    public void setOnSelectionChangedListener(SelectionChangedListener l) {
        this.selectionChangedListener = l;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selectionChangedListener != null)
            selectionChangedListener.alert(new SelectionChangedEvent(this, selStart, selEnd));
    }

    /*
     * Listener for telephone number changed.
     */
    private TelephoneChangedListener telephoneChangedListener;

    public void setOnTelephoneChandedListener(TelephoneChangedListener l) {
        this.telephoneChangedListener = l;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The result of super is ignored and true is always returned. Paste and cut alert the
        // telephone listener here in addition to any alert afterTextChanged sends when the text
        // changes.
        super.onTextContextMenuItem(id);

        /*
         * Alert telephone changed
         */
        if ((id == android.R.id.paste || id == android.R.id.cut) && telephoneChangedListener != null)
            telephoneChangedListener.alert(new TelephoneChangedEvent(this));

        return true;
    }

    public void clearDisplayedName() {
        // Sets an empty string, whereas the field is null until a name is first set.
        displayedName = "";
    }

    @Override
    public String getDisplayedName() {
        return displayedName;
    }

    public void setContactAddress(String address, String displayedName) {
        // setText runs the text-change handlers before displayedName is updated, so those
        // listeners still see the previous name.
        setText(address);
        this.displayedName = displayedName;
    }

    @Override
    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }
}
