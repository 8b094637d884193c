/*
 * A validation rule; getError returns a message, or null or empty when the text passes.
 */
package ru.tellevan.android.mttphone.ui;

public interface EditTextCheck {
    
    public String getError(String text);
    
}
