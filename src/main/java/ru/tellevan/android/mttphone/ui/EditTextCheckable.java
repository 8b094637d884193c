/*
 * Edit text that validates itself against a list of EditTextCheck rules. getError can be called at
 * any time and joins the messages of every failing rule. Each constructor installs a focus
 * listener that calls getError when focus leaves a non-empty field and passes any message to the
 * error listener.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class EditTextCheckable extends EditText implements ErrorCheckable {
    
    private EditTextCheckErrorListener listener;
    private EditTextCheck[] checks;
    
    public EditTextCheckable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }
    
    public EditTextCheckable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }
    
    public EditTextCheckable(Context context) {
        super(context);
        setup();
    }
    
    public void setEditTextChecks(EditTextCheck[] checks) {
        this.checks = checks;
    }
    
    public String getError() {
        String res = "";
        // A null or empty check array counts as no rules, so the result is an empty string.
        final int l = checks == null ? 0 : checks.length;
        final String currentText = getText().toString();
        if (l > 0) {
            for (int i = 0; i < l;i++) {
                final String error = checks[i].getError(currentText);
                if (error != null && error.length() > 0) {
                    // Messages are joined with newlines, and null or empty results are skipped.
                    // For example, failures "A" and "B" give "A\nB".
                    res += (res.length() == 0 ? "" : "\n") + error;
                }
            }    
        }
        return res;
    }
    
    public void setEditTextCheckErrorListener(EditTextCheckErrorListener listener) {
        this.listener = listener;
    }
    
    private void setup() {
        // A later setOnFocusChangeListener call on this view replaces this listener and stops the
        // automatic reporting.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reports nothing on gaining focus, for empty text, or when no listener or rule is
                // set.
                if (listener != null && checks != null && checks.length > 0 && !hasFocus && getText().toString().length() > 0) {
                    final String error = getError();
                    if (error.length() > 0)
                        listener.onEditTextCheckError(error);
                }  
            }
        });
    }

}
