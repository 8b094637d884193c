/*
 * Generic lookup that returns a B result for a given A item.
 */
package ru.tellevan.android.mttphone;

public interface Searchable<A,B> {
	B search(A item);
}
