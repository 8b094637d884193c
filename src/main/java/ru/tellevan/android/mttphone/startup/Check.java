package ru.tellevan.android.mttphone.startup;

/**
 * This interface declares the check function
 * 
 * This interface is implemented by classes that needs to provide their status
 * to the delegating class
 * 
 */
public interface Check {
	/**
	 * Check whether everything is fine
	 * 
	 * @return If the check passed or not
	 */
	public boolean isOk();
}
