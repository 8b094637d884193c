/*
 * Supplies DropDown's element and divider layouts, the container lookup, text binding and styling
 * for the top, middle, bottom or single element.
 */
package ru.tellevan.android.mttphone.ui.dropdown;

import android.view.View;
import android.view.ViewGroup;

public interface DropDownElementManager {
	public int getElementLayout();
	public int getDividerLayout();
	public void setElementText( View v, String text );
	public ViewGroup getElementsLayout( View v );
	public void setupTopElement( View v );
	public void setupMidElement( View v );
	public void setupBottomElement( View v );
	public void setupSingleElement( View v);
}
