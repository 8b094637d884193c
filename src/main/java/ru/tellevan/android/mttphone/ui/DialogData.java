/*
 * Immutable bundle of what a dialog shows: title, styled text, button labels, a click listener and
 * whether a button click dismisses it.
 */
package ru.tellevan.android.mttphone.ui;

import android.text.Spannable;
import android.text.SpannableString;

public class DialogData {

    private final String title;
    private final Spannable text;
    private final String[] buttons;
    private final MTTDialogClickListener listener;
    private final boolean dismissOnButtonClick;


    public DialogData(String title, Spannable text,String [] buttons, MTTDialogClickListener listener, boolean dissmissOnButtonClick) {
        this.title = title;
        this.text = text;
        // The array is stored as passed, not copied, so later changes to it show through
        // getButtons.
        this.buttons = buttons;
        this.listener = listener;
        this.dismissOnButtonClick = dissmissOnButtonClick;
    }

    public DialogData(String title, String text, String[] buttons, MTTDialogClickListener listener, boolean dismissOnButtonClick) {
        this.title = title;
        // Wrapping plain text means getText returns a Spannable whichever constructor was used.
        this.text = new SpannableString(text);
        this.buttons = buttons;
        this.listener = listener;
        this.dismissOnButtonClick = dismissOnButtonClick;
    }

    public String getTitle() {
        return title;
    }

    public Spannable getText() {
        return text;
    }

    public String[] getButtons() {
        return buttons;
    }

    public MTTDialogClickListener getListener() {
        return listener;
    }

    public boolean getDismissOnButtonClick() {
        return dismissOnButtonClick;
    }
}
