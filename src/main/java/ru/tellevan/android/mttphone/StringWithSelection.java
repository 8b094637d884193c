/*
 * Holds a snapshot of text together with a selection range, and counts digits or characters on
 * either side of that range. Both static counters strip non-digits from a substring and return the
 * length that is left.
 */
package ru.tellevan.android.mttphone;

import android.widget.EditText;

public class StringWithSelection {
	String string;
	int selectionStart;
	int selectionEnd;

	StringWithSelection(String string, int selectionStart, int selectionEnd) {
		this.string = string;
		this.selectionStart = selectionStart;
		this.selectionEnd = selectionEnd;
	}

	/**
	 * Copies the widget's text and selection once, so later edits to the widget are not reflected
	 * here.
	 */
	StringWithSelection(EditText et) {
		this.string = et.getText().toString();
		this.selectionStart = et.getSelectionStart();
		this.selectionEnd = et.getSelectionEnd();
	}

	public String getString() {
		return this.string;
	}

	public void setSelectionStart(int start) {
		this.selectionStart = start;
	}

	public void setSelectionEnd(int end) {
		this.selectionEnd = end;
	}

	public int getSelectionStart() {
		return this.selectionStart;
	}

	public int getSelectionEnd() {
		return this.selectionEnd;
	}

	/**
	 * Reads the character just before selectionEnd, so selectionEnd must be at least 1 and no more
	 * than the string length.
	 */
	public boolean lastSymbolOfSelectionIsNumber() {
		return this.symbolIsNumber(string, selectionEnd - 1);
	}

	public boolean symbolIsNumber(String s, int i) {
		return Character.isDigit(s.charAt(i));
	}

	public int howManyNumbersBeforeSelectionStart() {
		return howManyNumbersBeforeSelectionStart(this);
	}

	public int howManyNumbersAfterSelectionEnd() {
		return howManyNumbersAfterSelectionEnd(this);
	}

	public int howManySymbolsBeforeSelectionStart() {
		return this.selectionStart;
	}

	/**
	 * Counts characters, not digits, from selectionEnd to the end of the text.
	 */
	public int howManySymbolsAfterSelectionEnd() {
		return this.string.length() - this.selectionEnd;
	}

	/**
	 * When selectionStart exceeds the length, the whole text is counted instead. Example: "+7(49"
	 * with start 4 keeps "+7(4", which gives "74", so 2.
	 */
	public static int howManyNumbersBeforeSelectionStart(StringWithSelection s) {
		String r = "";
		int l = s.getString().length();
		if (l > 0) {
			if (l >= s.getSelectionStart()) {
				r = s.getString().substring(0, s.getSelectionStart()).replaceAll("[^0-9]", "");
			} else {
				r = s.getString().substring(0, l).replaceAll("[^0-9]", ""); // remove
																			// non-digits
			}
		}
		return r.length();
	}

	public static int howManyNumbersAfterSelectionEnd(StringWithSelection s) {
		String r = "";
		int l = s.getString().length();
		// An end at or past the length leaves r empty, so the result is 0.
		if (l > 0 && s.getSelectionEnd() < l) {
			r = s.getString().substring(s.getSelectionEnd(), l).replaceAll("[^0-9]", "");
		}
		return r.length();
	}

	public boolean endEqualsStart() {
		return this.selectionStart == this.selectionEnd;
	}

}
