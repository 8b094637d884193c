/*
 * Callback reporting a clicked position, or that a dismissal happened.
 */
package ru.tellevan.android.mttphone;

public interface OnItemClickedCallback {
	void itemClicked(int pos);
	void dismissed();
}
