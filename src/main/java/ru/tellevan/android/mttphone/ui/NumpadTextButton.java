/*
 * Key text for a numpad button, where a big main part is followed by smaller secondary characters.
 * The android:text attribute can contain "[[" marking where the small part starts, plus "]]". Both
 * markers are located, then stripped, and the text is set as a Spannable. Everything from the "[["
 * position to the end is scaled to half size, or from index 2 when there is no marker. If nothing
 * follows the big part, the whole text is made bold instead.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class NumpadTextButton extends TextButton {
	/**
	 * Secondary characters are drawn at half the button's text size.
	 */
	private static final float smallLettersScale = (float)0.5F;

	public NumpadTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		formatAndColorTextInTwoRows(attrs,context);
	}
	
	/**
	 * Takes text from padding button, parses special symbols [[ and ]], applies style formatting to text according to padding guidelines
	 */
	private void formatAndColorTextInTwoRows(AttributeSet attrs, Context context)
	{
		// The raw attribute string is used, so the markers must appear literally in the layout
		// XML.
		String lettersText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		String[] tokens = { "[[", "]]" };

		int color = getTextColors().getDefaultColor();
		// Same RGB as the default text color, with alpha 100 out of 255.
		int letterColor = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color));

		// Positions are taken before stripping, and each one is relative to the text with earlier
		// tokens removed. For example, "2[[ABC]]" gives [1, 4] and the stripped text "2ABC", so
		// "ABC" from 1 to 4 is scaled.
		final int[] tokenPositions = findSpecialSymbols(lettersText, tokens);
		lettersText = removeSpecialSymbols(lettersText, tokens);
		// pad single-character text to two characters
		if (lettersText.length()<2)
			lettersText+=" ";
		lettersText = lettersText.substring(0,1)+lettersText.substring(1);
		
		setText(lettersText, TextView.BufferType.SPANNABLE);
		final Spannable spannable  = (Spannable)getText();
		// With no marker, for example "1" padded to "1 ", the length 2 is not past 2, so the whole
		// text goes bold.
		setFatBigAndColored ( spannable, tokenPositions[0]==-1?2:tokenPositions[0], letterColor);
		return;
	}
	
    /**
     * Applies the scale span when text extends past textBigUntil. Otherwise it bolds the whole
     * text.
     */
    public static void setFatBigAndColored(Spannable spannable, int textBigUntil, int smallTextColor)
    {
	    int bigTextEnd = textBigUntil;
		int smallTextEnd = spannable.length();
		if (smallTextEnd > bigTextEnd) 
		    setTextScaleSpan(spannable,smallLettersScale,bigTextEnd, smallTextEnd);
		else 
			setBoldTextSpan( spannable, 0, smallTextEnd );
    }

    public static void setTextScaleSpan (Spannable s, float size, int start, int end) {
    	RelativeSizeSpan span = new RelativeSizeSpan(size);
    	s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    		   
    }

    public static void setBoldTextSpan ( Spannable s, int start, int end )
    {
    	StyleSpan span = new  StyleSpan(android.graphics.Typeface.BOLD);
    	s.setSpan( span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
    }

    public static void setTextColorSpan ( Spannable s, int color, int start, int end )
    {
    	ForegroundColorSpan span = new ForegroundColorSpan (color);
    	s.setSpan( span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

	/**
	 * Finds position of substrings of string and returns array of their positions in string.
	 */
	public int[] findSpecialSymbols(String string, String[] tokens) {
		// returns positions of special symbols defined in tokens, or -1 if not
		// found
		int tokenCount = tokens.length;
		int[] positions = new int[tokenCount];

		// Only the first occurrence of each token is found. It is cut out before the next token is
		// searched, so later positions match the stripped string.
		for (int i = 0; i < tokenCount; ++i) {
			positions[i] = string.indexOf(tokens[i]);
			if (positions[i] != -1)
				string = string.substring(0, positions[i])
						+ string.substring(positions[i] + tokens[i].length());
		}
		return positions;

	}
	
	/**
	 * @return string without substrings described in token array
	 */
	public static String removeSpecialSymbols(String string, String[] tokens) {
		String newString = new String ( string );
		int tokenCount = tokens.length;
		
		// Removes only the first occurrence of each token, in token order, matching how
		// findSpecialSymbols computes positions.
		for (int i = 0; i < tokenCount; ++i) {
			int index = newString.indexOf(tokens[i]);
			if ( index != -1 ) {
				newString = newString.substring(0, index)
						+ newString.substring(index + tokens[i].length());
			}
		}
		return newString;

	}
	
}
