package ru.tellevan.android.mttphone.startup;

/**
 * This interface declares the setMode function
 * 
 * This interface is implemented by classes that need to receive a signal from
 * the delegating class
 */
public interface StateMachine {
	/**
	 * This function receives the mode and switches its internal state
	 * accordingly
	 * 
	 * @param _mode
	 *            the new mode
	 */
	public void setMode(int _mode);

}
