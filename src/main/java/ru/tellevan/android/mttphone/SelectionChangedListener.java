/*
 * Callback that receives a SelectionChangedEvent when a selection changes.
 */
package ru.tellevan.android.mttphone;

public interface SelectionChangedListener {
	public void alert( SelectionChangedEvent evt );
}
