/*
 * A TextView that reports a validation error through ErrorCheckable and treats a selected state as
 * valid.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewCheckable extends TextView implements ErrorCheckable {
	private String errorMessage;
	
	public TextViewCheckable(Context context) {
		super(context);
	}
	
	public TextViewCheckable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TextViewCheckable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setErrorMessage(String msg) {
		errorMessage = msg;
	}

	public String getError() {
		// A selected view gives an empty string; otherwise the stored message is returned, which
		// is null until setErrorMessage is called.
		if (isSelected()) return "";
		else return errorMessage;
	}
}
