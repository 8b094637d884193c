package ru.tellevan.android.mttphone;

/**
 * Callback pair for switching a caller's buttons on or off.
 */
public interface ButtonDisabler {
	
	public void enableButtons();

	public void disableButtons();
	
}
