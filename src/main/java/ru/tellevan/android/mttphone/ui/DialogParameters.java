/*
 * Value holder for DialogFactory: the layout resource, the view ids inside it for the title, text
 * and two buttons, and the strings placed into those views. Every field is final and set once.
 */
package ru.tellevan.android.mttphone.ui;

public class DialogParameters {
    private final String title, text, leftButton, rightButton;
    private final int layout, titleId, textId, leftButtonId, rightButtonId;

    /**
     * Arguments interleave each string with its view id after the layout, in the order title,
     * text, left button, right button. Swapping two int ids still compiles.
     */
    public DialogParameters(int layout, String title, int titleId, String text, int textId, String leftButton, int leftButtonId,  String rightButton, int rightButtonId) {
        this.layout = layout;
        this.title = title;
        this.text = text;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        this.titleId = titleId;
        this.textId = textId;
        this.leftButtonId = leftButtonId;
        this.rightButtonId = rightButtonId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLeftButton() {
        return leftButton;
    }

    public String getRightButton() {
        return rightButton;
    }

    public int getLayout() {
        return layout;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getTextId() {
        return textId;
    }

    public int getLeftButtonId() {
        return leftButtonId;
    }

    public int getRightButtonId() {
        return rightButtonId;
    }
}
