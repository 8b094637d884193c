/*
 * Immutable holder of a list position, a selection start and a mode; the three constants give the
 * mode values 0, 1 and 2.
 */
package ru.tellevan.android.mttphone;

public class FilterResult {
	final static int
		NO_RESULT_MODE    = 0,
		NAME_RESULT_MODE  = 1,
		PHONE_RESULT_MODE = 2;
	
	final int
		position,
		selectionStart,
		mode;
	
	FilterResult(int position, int selectionStart, int mode) {
		this.position       = position;
		this.selectionStart = selectionStart;
		this.mode           = mode;
	}
	
	public int getPosition() { return position; }
	public int getSelectionStart() { return selectionStart; }
	public int getMode() { return mode; }
}
