/*
 * Generic callback that performs an action on one item of type A.
 */
package ru.tellevan.android.mttphone;

public interface NDAction<A> {
	public void performAction(A item);
}
