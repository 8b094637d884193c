/*
 * Predicate over elements, plus the request text it was built from.
 */
package ru.tellevan.android.mttcontact.util;

public interface Filter <A extends Object> {
	public boolean isOk(A element);
	public String getRequestStr();
}
