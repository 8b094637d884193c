/*
 * Contract for lists that can delete selected or all items, or start removal.
 */
package ru.tellevan.android.mttphone;

public interface RemoveableElements {
	void removeSelectedElements();
	void removeAllElements();
	void initiateRemoveOperation();
}
