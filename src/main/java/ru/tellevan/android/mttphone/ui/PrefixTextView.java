/*
 * A TextView that puts a fixed prefix, read from the PrefixTextView styleable at construction, in
 * front of text passed to setPrefixText. Null or empty text clears the view instead of showing the
 * prefix alone.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.tellevan.android.mttphone.library.R;
import ru.tellevan.android.system.Log;

public class PrefixTextView extends TextView {
	String prefix = "";
	Boolean invisibleWhenEmpty = false;
		
	
	public PrefixTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
		setup(context,attrs);
	}

	public PrefixTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context,attrs);
	}
	
	private void setup( Context context, AttributeSet attrs)
	{
        TypedArray a =
            context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.PrefixTextView,
                    0, 0
            );
        try {
    		// Index 0 is the first attribute of the PrefixTextView styleable. A missing value is
    		// replaced by "" below.
    		prefix = a.getString ( 0 );
        	Log.d("CRI","prefix:"+prefix);
    		if (prefix == null) prefix = "";
        } finally {
            // The TypedArray is recycled even if reading it throws.
            a.recycle();
        }
		
	}
	
	public void setPrefixText ( String text) {
		// For example, prefix "+" with "123" shows "+123", while "" or null shows nothing.
		if ( text == null || text.length() == 0 )
				setText ( "" );
		else
		{
			setText ( prefix + text );
		}
	}
}
