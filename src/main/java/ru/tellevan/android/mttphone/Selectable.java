/*
 * Contract for items whose selected flag can be set, read or toggled.
 */
package ru.tellevan.android.mttphone;

public interface Selectable {
	void setSelected(boolean isSelected);
	boolean isSelected();
	void changeSelection();
}
