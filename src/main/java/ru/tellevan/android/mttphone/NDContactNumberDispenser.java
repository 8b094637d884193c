/*
 * Hands out one contact number through a single getter.
 */
package ru.tellevan.android.mttphone;

public interface NDContactNumberDispenser {

	public String getContactNumber();
	
}
