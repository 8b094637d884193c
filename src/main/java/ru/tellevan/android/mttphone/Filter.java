/*
 * Test deciding whether one value of type A passes.
 */
package ru.tellevan.android.mttphone;

public interface Filter<A> {
	public boolean isOk(A data);
}
