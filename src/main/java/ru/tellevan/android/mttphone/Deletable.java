/*
 * Contract for an object that removes itself through a no-argument delete call.
 */
package ru.tellevan.android.mttphone;

public interface Deletable {
	public void delete();
}
