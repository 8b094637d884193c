/*
 * Callback interface with one method, alert, that receives a TelephoneChangedEvent.
 */
package ru.tellevan.android.mttphone;

public interface TelephoneChangedListener {
	public void alert(TelephoneChangedEvent event);
}
