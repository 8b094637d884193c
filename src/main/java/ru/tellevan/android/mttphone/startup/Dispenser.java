package ru.tellevan.android.mttphone.startup;

/**
 * This interface declares the dispense function
 * 
 * This interface is implemented by classes that need to provide their contents
 * to the delegating class
 * 
 * @param <A>
 *            The content the dispenser provides
 */
public interface Dispenser<A> {
	/**
	 * This function dispenses the container
	 * 
	 * @return The container to be dispensed
	 */
	public A dispense();
}
