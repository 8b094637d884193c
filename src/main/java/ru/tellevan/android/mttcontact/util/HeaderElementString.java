/*
 * Supplies the header text used for alphabetic grouping.
 */
package ru.tellevan.android.mttcontact.util;

public interface HeaderElementString {
	public String getHeaderString();
}
