package ru.tellevan.android.mttphone.startup;

/** This interface declares the CheckPassed function
 * 
 * This interface is implemented by classes that are interested
 * in receiving notification of successful check
 */
public interface CheckListener {
	/**
	 * This function gets called when check succeeds
	 */
	public void CheckPassed();
}
