/*
 * Generic single-method function turning a B input into an A result.
 */
package ru.tellevan.android.mttphone;

	public interface Operation<A, B> {
		A calculate(B obj); 
	}
